package com.ixbevan.lms.mobile;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.ixbevan.lms.mobile.helper.CommonUtil;
import com.ixbevan.lms.mobile.model.UserProfile;
import com.ixbevan.lms.mobile.services.DataResult;
import com.ixbevan.lms.mobile.services.QueryService;
import com.ixbevan.lms.mobile.ui.general.*;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.util.ArrayList;

/** Throwaway (h6): screenshots to /tmp/h6. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class H6ShotsTmp extends AppTest {
    private final ApplicationClass app = (ApplicationClass) RuntimeEnvironment.getApplication();

    @Test
    public void shots() throws Exception {
        shot(start(LoginActivity.class, new Intent(app, LoginActivity.class)), "login");
        shot(start(SignUpActivity.class, new Intent(app, SignUpActivity.class)), "signup");
        signIn();
        MainActivity main = start(MainActivity.class, new Intent(app, MainActivity.class));
        waitUntil("cards", () -> ((TextView) main.findViewById(R.id.mCount)).getText().toString().equals("1/2"));
        shot(main, "home");
        for (int id : new int[]{R.id.mCardName, R.id.mCount, R.id.mBalance, R.id.mRemark, R.id.mCardNo}) { TextView t = main.findViewById(id); System.out.println("H6DBG " + main.getResources().getResourceEntryName(id) + " [" + t.getText() + "] vis=" + t.getVisibility() + " a=" + t.getAlpha() + " anim=" + t.getAnimation() + " h=" + t.getHeight() + " col=" + Integer.toHexString(t.getCurrentTextColor())); }
        shot(start(EditProfileActivity.class, new Intent(app, EditProfileActivity.class)), "editprofile");
        shot(start(AboutActivity.class, new Intent(app, AboutActivity.class)), "about");
        shot(start(ScanQRActivity.class, new Intent(app, ScanQRActivity.class)), "scanqr");
    }

    private void shot(Activity a, String name) throws Exception {
        waitUntil(name, () -> true);
        org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(2));
        View root0 = a.getWindow().getDecorView(); root0.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY)); root0.layout(0, 0, 1080, 1920);
        org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(2));
        View root = a.getWindow().getDecorView();
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 1920);
        Bitmap bitmap = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(2));
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("/tmp/h6/" + name + ".png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    private void signIn() {
        Bundle request = new Bundle();
        request.putString("EnData", "0123456789|Passw0rd!||1|||");
        request.putInt("command", 1);
        ArrayList<String> reply = CommonUtil.tokenize(DataResult.create(
                QueryService.processRequest(request, app).getString("result")).values.get(0), "`");
        app.setLoginRegisterSource(1);
        app.setUserProfile(new UserProfile(reply.get(0), "Passw0rd!", reply.get(2), ""));
        app.setLoginStatus(true);
    }
}
