/*
 * Starts each remaining screen under Robolectric while signed in, and checks through opened that
 * it reached RESUMED with its main view shown. The test also taps the link in the terms text and
 * checks the browser intent that results. It then builds the promotion category list's input by
 * hand and follows its row's click into the promotion list, starting that screen from the intent
 * Robolectric recorded.
 */
package com.ixbevan.lms.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcel;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.lifecycle.Lifecycle;
import androidx.recyclerview.widget.RecyclerView;

import com.ixbevan.lms.mobile.helper.CommonUtil;
import com.ixbevan.lms.mobile.model.Card;
import com.ixbevan.lms.mobile.model.PromotionCategory;
import com.ixbevan.lms.mobile.model.UserProfile;
import com.ixbevan.lms.mobile.services.DataResult;
import com.ixbevan.lms.mobile.services.QueryService;
import com.ixbevan.lms.mobile.ui.general.AboutActivity;
import com.ixbevan.lms.mobile.ui.general.ApplicationClass;
import com.ixbevan.lms.mobile.ui.general.FaceDetectionActivity;
import com.ixbevan.lms.mobile.ui.general.HuaweiCheckUpdate;
import com.ixbevan.lms.mobile.ui.general.OldPromotionCategoryActivity;
import com.ixbevan.lms.mobile.ui.general.OldPromotionListActivity;
import com.ixbevan.lms.mobile.ui.general.ScanQRActivity;
import com.ixbevan.lms.mobile.ui.general.TermsOfUseActivity;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;

/** The screens that no job test opens: each from the intent its caller builds, signed in. */
public class ScreensTest extends AppTest {

    private final ApplicationClass app = (ApplicationClass) RuntimeEnvironment.getApplication();

    @Test
    public void eachScreenOpensFromItsCallersIntent() {
        signIn("60123456789");
        // Each row pairs a screen with a view that must be shown; 0 makes opened skip the view
        // check.
        Object[][] screens = {{AboutActivity.class, R.id.mVersion}, {TermsOfUseActivity.class, R.id.mTermsText},
                {ScanQRActivity.class, R.id.mScan}, {FaceDetectionActivity.class, R.id.mExplainationView}, {HuaweiCheckUpdate.class, 0}};
        for (Object[] screen : screens) {
            // asSubclass throws ClassCastException for a row whose first entry is not an Activity.
            Class<? extends Activity> type = ((Class<?>) screen[0]).asSubclass(Activity.class);
            opened(start(type, new Intent(app, type)), (Integer) screen[1]);
        }

        // A web address in the terms of use opens in the browser when tapped.
        TermsOfUseActivity terms = start(TermsOfUseActivity.class, new Intent(app, TermsOfUseActivity.class));
        TextView text = terms.findViewById(R.id.mTermsText);
        // Width is fixed at 1080 px with an unspecified height, so the text wraps at a phone width
        // and getLayout is non-null for the offset arithmetic.
        text.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), 0);
        text.layout(0, 0, 1080, text.getMeasuredHeight());
        // Two characters into the link keeps the touch inside its span rather than on its edge.
        int offset = text.getText().toString().indexOf("https://") + 2;
        int line = text.getLayout().getLineForOffset(offset);
        float x = text.getLayout().getPrimaryHorizontal(offset) + text.getTotalPaddingLeft();
        // Layout positions exclude padding, so the total paddings are added; 5 px above the
        // baseline puts the point within the line's glyphs.
        float y = text.getLayout().getLineBaseline(line) + text.getTotalPaddingTop() - 5;
        for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            text.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
        }
        Intent web = shadowOf(terms).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, web.getAction());
        assertEquals("https://app-vendor.example/terms-and-conditions/", web.getDataString());

        // Nothing starts the category list; it is given what it reads, and its row starts the list.
        Parcel parcel = Parcel.obtain();
        // The parcel holds the two strings in the order PromotionCategory.CREATOR reads them.
        // Rewinding to position 0 is needed, or reading would start after the written data.
        parcel.writeString("1");
        parcel.writeString("Food");
        parcel.setDataPosition(0);
        ArrayList<PromotionCategory> categories = new ArrayList<>();
        categories.add(PromotionCategory.CREATOR.createFromParcel(parcel));
        Bundle bundle = new Bundle();
        bundle.putParcelable(Card.class.getName(), new Card());
        bundle.putParcelableArrayList(PromotionCategory.class.getName(), categories);
        OldPromotionCategoryActivity list = start(OldPromotionCategoryActivity.class,
                new Intent(app, OldPromotionCategoryActivity.class).putExtra(app.getString(R.string.bundle), bundle));
        RecyclerView rows = list.findViewById(R.id.mPromoCatList);
        opened(list, R.id.mPromoCatList);
        // Laying out the list binds row 0, so its view holder exists to be clicked.
        rows.measure(0, 0);
        rows.layout(0, 0, 1080, 1920);
        rows.findViewHolderForAdapterPosition(0).itemView.performClick();
        opened(start(OldPromotionListActivity.class, shadowOf(list).getNextStartedActivity()), R.id.mPromoList);
    }

    /**
     * A mainView of 0 skips the view check for a screen that has no view to look for.
     */
    private static void opened(Activity screen, int mainView) {
        waitUntil(screen.getClass().getSimpleName(), () -> true);
        assertEquals(screen.getClass().getSimpleName(), Lifecycle.State.RESUMED,
                ((AppCompatActivity) screen).getLifecycle().getCurrentState());
        assertTrue(screen.getClass().getSimpleName(), mainView == 0 || screen.findViewById(mainView).isShown());
    }
}
