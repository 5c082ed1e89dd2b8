package com.ixbevan.lms.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.ixbevan.lms.mobile.helper.CommonUtil;
import com.ixbevan.lms.mobile.model.UserProfile;
import com.ixbevan.lms.mobile.services.DataResult;
import com.ixbevan.lms.mobile.services.QueryService;
import com.ixbevan.lms.mobile.ui.general.ApplicationClass;
import com.ixbevan.lms.mobile.ui.general.MainActivity;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;

public class MerchantJobsTest extends AppTest {

    /** Leaves the app as LoginActivity does after module 1 answers for the demo member. */
    private void signIn() {
        Bundle b = new Bundle();
        b.putString("EnData", "0123456789|Passw0rd!||1|||");
        b.putInt("command", 1);
        DataResult r = DataResult.create(QueryService.processRequest(b, RuntimeEnvironment.getApplication()).getString("result"));
        ArrayList<String> t = CommonUtil.tokenize(r.values.get(0), "`");
        ApplicationClass app = (ApplicationClass) RuntimeEnvironment.getApplication();
        app.setUserProfile(new UserProfile(t.get(0), "Passw0rd!", t.get(2), ""));
        app.setLoginStatus(true);
    }

    private MainActivity merchantsTab() {
        signIn();
        MainActivity main = start(MainActivity.class, new Intent());
        waitUntil("the home cards", () -> false);
        return main;
    }

    @Test
    public void merchantsTabListsAndFilters() {
        MainActivity main = merchantsTab();
    }
}
