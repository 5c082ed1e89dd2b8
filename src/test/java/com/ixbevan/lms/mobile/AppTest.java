package com.ixbevan.lms.mobile;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.pm.Signature;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import com.ixbevan.lms.mobile.helper.CommonUtil;
import com.ixbevan.lms.mobile.model.UserProfile;
import com.ixbevan.lms.mobile.services.DataResult;
import com.ixbevan.lms.mobile.services.QueryService;
import com.ixbevan.lms.mobile.services.RestAPI;
import com.ixbevan.lms.mobile.ui.general.ApplicationClass;
import com.ixbevan.lms.mobile.ui.general.HomeFragment;
import com.ixbevan.lms.mobile.ui.general.MainActivity;
import com.ixbevan.lms.mobile.ui.general.MerchantCardFragment;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import memberapi.MemberApiServer;

/** Runs each test against a fresh member-API stand-in on 127.0.0.1, the app pointed at it. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    protected static final String PASSWORD = "Passw0rd!";

    protected MemberApiServer server;

    @Before
    public void startServer() throws Exception {
        server = MemberApiServer.start(0);
        System.setProperty("lms.api.base", server.baseUrl());
        // A device always has the signing certificate that LoginActivity reads; Robolectric has none.
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName())
                .signatures = new Signature[] {new Signature("0102")};
        // The member answered the notification permission request earlier.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        freshProcess();
    }

    /** HomeFragment and MainActivity keep their state in statics: start each test as a new process would. */
    private static void freshProcess() throws Exception {
        MainActivity.refreshApp = false;
        HomeFragment.mainCall = true;
        HomeFragment.isFirstLoad = true;
        HomeFragment.showingUpdateDialog = false;
        HomeFragment.firstItemReferral = true;
        HomeFragment.popupWindow = null;
        MerchantCardFragment.firstLoad = true;
        Object[][] initial = {{"hasShownPromotionDialog", false}, {"isAppLaunch", true}, {"isShowReferralDialog", false},
                {"showReferral", 0}, {"currentPosition", 0}, {"originalPosition", 0}, {"isRefreshing", false},
                {"promotionIconClick", false}, {"deeplink", null}};
        for (Object[] f : initial) {
            Field field = HomeFragment.class.getDeclaredField((String) f[0]);
            field.setAccessible(true);
            field.set(null, f[1]);
        }
        Field search = HomeFragment.class.getDeclaredField("tempCardList");
        search.setAccessible(true);
        ((List<?>) search.get(null)).clear();
        // Volley's queue delivers to the main looper of the test that made it.
        Field rest = RestAPI.class.getDeclaredField("instance");
        rest.setAccessible(true);
        rest.set(null, null);
    }

    protected static ApplicationClass app() {
        return (ApplicationClass) RuntimeEnvironment.getApplication();
    }

    /** A module request sent the app's way (QueryService), as another device of the member would. */
    protected static DataResult send(int module, String enData) {
        Bundle request = new Bundle();
        request.putString("EnData", enData);
        request.putInt("command", module);
        return DataResult.create(QueryService.processRequest(request, app()).getString("result"));
    }

    /** Signs in through module 1 and leaves the app as LoginActivity does after its reply. */
    protected static UserProfile signIn(String id) {
        ArrayList<String> reply = CommonUtil.tokenize(send(1, id + "|" + PASSWORD + "||1|||").values.get(0), "`");
        UserProfile profile = new UserProfile(reply.get(0), PASSWORD, reply.get(2), "");
        app().setLoginRegisterSource(1);
        app().setUserProfile(profile);
        app().setLoginStatus(true);
        return profile;
    }

    @After
    public void stopServer() {
        server.stop();
        System.clearProperty("lms.api.base");
    }

    /** Runs the main looper until the condition holds (requests answer on other threads). */
    protected static void waitUntil(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 30000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what);
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    protected static <T extends Activity> T start(Class<T> type, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        return controller.get();
    }

    /**
     * Android restarts the app's process under an open screen: the screen's state is saved, the
     * named static fields of its class are lost, and the screen is made again from that state.
     */
    @SuppressWarnings("unchecked")
    protected static <T extends Activity> T restarted(ActivityController<T> screen, String... statics) throws Exception {
        Class<T> type = (Class<T>) screen.get().getClass();
        Bundle saved = new Bundle();
        screen.saveInstanceState(saved).pause().stop().destroy();
        for (String name : statics) {
            Field field = type.getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, null);
        }
        return Robolectric.buildActivity(type, screen.getIntent()).setup(saved).get();
    }

    /** The text of the latest dialog shown, from its message view or its own layout. */
    protected static String latestDialogText() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog == null || dialog.getWindow() == null) {
            return "";
        }
        StringBuilder text = new StringBuilder();
        collectText(dialog.getWindow().getDecorView(), text);
        return text.toString();
    }

    private static void collectText(View view, StringBuilder text) {
        if (view instanceof TextView && view.getVisibility() == View.VISIBLE) {
            text.append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collectText(group.getChildAt(i), text);
            }
        }
    }
}
