package com.ixbevan.lms.mobile;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.ixbevan.lms.mobile.helper.CommonUtil;
import com.ixbevan.lms.mobile.model.UserProfile;
import com.ixbevan.lms.mobile.services.DataResult;
import com.ixbevan.lms.mobile.services.QueryService;
import com.ixbevan.lms.mobile.ui.general.ApplicationClass;
import com.ixbevan.lms.mobile.ui.general.MainActivity;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;

public class HomeJobsTest extends AppTest {

    private static final String PASSWORD = "Passw0rd!";

    /** Signs in through module 1 and stores what LoginActivity stores from its reply. */
    private static ApplicationClass signIn(String id) {
        ApplicationClass app = (ApplicationClass) RuntimeEnvironment.getApplication();
        Bundle request = new Bundle();
        request.putString("EnData", id + "|" + PASSWORD + "||1|||");
        request.putInt("command", 1);
        ArrayList<String> reply = CommonUtil.tokenize(DataResult.create(
                QueryService.processRequest(request, app).getString("result")).values.get(0), "`");
        app.setLoginRegisterSource(1);
        app.setUserProfile(new UserProfile(reply.get(0), PASSWORD, reply.get(2), ""));
        app.setLoginStatus(true);
        return app;
    }

    private static String text(MainActivity main, int id) {
        return ((TextView) main.findViewById(id)).getText().toString();
    }

    @Test
    public void startUpShowsCardsAndTabsSwitch() {
        signIn("demo@example.com");
        MainActivity main = start(MainActivity.class, new Intent());
        waitUntil("the cards", () -> text(main, R.id.mCount).equals("1/2"));
        System.out.println("PROBE name=" + text(main, R.id.mCardName) + " no=" + text(main, R.id.mCardNo)
                + " dialog=" + latestDialogText());
    }
}
