package com.ixbevan.lms.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.google.firebase.messaging.RemoteMessage;
import com.ixbevan.lms.mobile.helper.CommonUtil;
import com.ixbevan.lms.mobile.model.Card;
import com.ixbevan.lms.mobile.model.UserProfile;
import com.ixbevan.lms.mobile.services.CustomFirebaseMessagingService;
import com.ixbevan.lms.mobile.services.DataResult;
import com.ixbevan.lms.mobile.services.QueryService;
import com.ixbevan.lms.mobile.ui.general.ApplicationClass;
import com.ixbevan.lms.mobile.ui.general.RedeemActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

/** The points, redemption, voucher and history jobs, run on the member-API stand-in. */
public class RedeemJobsTest extends AppTest {

    private static final String ID = "0123456789", PWD = "Passw0rd!";

    private final ApplicationClass app = (ApplicationClass) RuntimeEnvironment.getApplication();

    @Test
    public void redeemShowsBalanceAndCatalogue() {
        RedeemActivity a = openRedeem(signIn(ID));
        assertEquals(a.getString(R.string._pts, "1200"), text(a, R.id.mPoint));
        ((ViewPager) a.findViewById(R.id.viewPager)).setCurrentItem(1);
        RecyclerView gifts = a.findViewById(R.id.mVoucherList);
        waitUntil("gift list", () -> gifts.getAdapter() != null && gifts.getAdapter().getItemCount() == 3);
    }

    @Test
    public void redeemPointsAtCounter() throws Exception {
        Settings.System.putInt(app.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, 102);
        Card card = signIn(ID);
        RedeemActivity a = openRedeem(card);
        ((TextView) a.findViewById(R.id.mAmountValue)).setText("500");
        a.findViewById(R.id.mGo).performClick();
        enterPin("000000");
        waitUntil("wrong PIN", () -> latestDialogText().contains(a.getString(R.string.invalid_pin_attempt_left, "2")));
        enterPin("123456");
        waitUntil("QR", () -> latestDialogText().contains(a.getString(R.string.amount, "5.00")));
        assertEquals("700", points(card));
        push("Redeem_Point");
        waitUntil("success", () -> latestDialogText().contains(a.getString(R.string.point_redemption_succ)));
        assertEquals(0.4f, a.getWindow().getAttributes().screenBrightness, 0.01f);
    }

    // ---------------------------------------------------------------- steps

    /** The pinDialog's OtpView and submit of the latest dialog. */
    private void enterPin(String pin) {
        Dialog d = ShadowDialog.getLatestDialog();
        TextView pinView = d.findViewById(R.id.pin_view);
        pinView.setText("");
        pinView.setText(pin);
        d.findViewById(R.id.btnSubmitPIN).performClick();
    }

    private void push(String title) {
        CustomFirebaseMessagingService service = Robolectric.setupService(CustomFirebaseMessagingService.class);
        service.onMessageReceived(new RemoteMessage.Builder("app").addData("title", title).addData("body", "")
                .addData("sound", "").build());
    }

    private RedeemActivity openRedeem(Card card) {
        Bundle bundle = new Bundle();
        bundle.putParcelable(Card.class.getName(), card);
        RedeemActivity a = start(RedeemActivity.class, new Intent().putExtra(app.getString(R.string.bundle), bundle));
        waitUntil("balance", () -> text(a, R.id.mPoint).length() > 0);
        return a;
    }

    private static String text(Activity a, int id) {
        return String.valueOf(((TextView) a.findViewById(id)).getText());
    }

    /** One module request through QueryService, as CallWebServices sends it; the reply's rows. */
    private List<String> ask(int command, String enData) {
        Bundle b = new Bundle();
        b.putString("EnData", enData);
        b.putInt("command", command);
        DataResult r = DataResult.create(QueryService.processRequest(b, app).getString("result"));
        return r.values == null ? new ArrayList<>() : r.values;
    }

    private String guid;

    /** Signs in (module 1) as LoginActivity leaves the app; returns the member's first card (module 5). */
    private Card signIn(String id) {
        ArrayList<String> login = CommonUtil.tokenize(ask(1, id + "|" + PWD + "||1|||").get(0), "`");
        guid = login.get(2);
        app.setUserProfile(new UserProfile(login.get(0), PWD, guid, ""));
        app.setLoginStatus(true);
        ArrayList<String> f = CommonUtil.tokenize(ask(5, id + "|" + PWD + "|" + guid).get(0), "`");
        return new Card(f.get(0), f.get(1), f.get(2), f.get(3), f.get(4), f.get(5), f.get(6), f.get(7), f.get(8),
                f.get(9), f.get(10), f.get(11), f.get(12), f.get(13), f.get(14));
    }

    /** The card's point balance on the stand-in (module 10). */
    private String points(Card card) {
        return CommonUtil.tokenize(ask(10, ID + "|" + PWD + "|" + card.getCardNo() + "|" + card.getCardTypeId() + "|" + guid)
                .get(0), "`").get(1);
    }
}
