package com.ixbevan.lms.mobile;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;

import com.ixbevan.lms.mobile.model.UserProfile;
import com.ixbevan.lms.mobile.services.DataResult;
import com.ixbevan.lms.mobile.services.QueryService;
import com.ixbevan.lms.mobile.ui.general.ApplicationClass;
import com.ixbevan.lms.mobile.ui.general.HomeFragment;
import com.ixbevan.lms.mobile.ui.general.MainActivity;
import com.ixbevan.lms.mobile.helper.CommonUtil;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;

public class PromotionJobsTest extends AppTest {

    private void signIn() {
        Bundle b = new Bundle();
        b.putString("EnData", "0123456789|Passw0rd!||1|||");
        b.putInt("command", 1);
        DataResult r = DataResult.create(QueryService.processRequest(b, null).getString("result"));
        ArrayList<String> f = CommonUtil.tokenize(r.values.get(0), "`");
        ApplicationClass app = (ApplicationClass) RuntimeEnvironment.getApplication();
        app.setUserProfile(new UserProfile(f.get(0), "Passw0rd!", f.get(2), ""));
        app.setLoginStatus(true);
    }

    @Test
    public void explore() {
        signIn();
        MainActivity main = start(MainActivity.class, new Intent());
        waitUntil("cards", () -> HomeFragment.cardList.size() > 0);
        System.out.println("CARDS " + HomeFragment.cardList.size() + " next " + shadowOf(main).peekNextStartedActivity());
    }
}
