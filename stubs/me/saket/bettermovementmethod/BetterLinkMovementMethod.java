// Stand-in for the saket BetterLinkMovementMethod: linkifies a TextView and hands link taps to the caller's listener.
package me.saket.bettermovementmethod;

import android.text.Layout;
import android.text.Selection;
import android.text.Spannable;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.text.util.Linkify;
import android.view.MotionEvent;
import android.widget.TextView;

/** A tap on a link goes to the listener; when it returns false the link opens as usual. */
public class BetterLinkMovementMethod extends LinkMovementMethod {
    private OnLinkClickListener onLinkClickListener;

    public static BetterLinkMovementMethod linkify(int linkifyMask, TextView textView) {
        BetterLinkMovementMethod method = new BetterLinkMovementMethod();
        Linkify.addLinks(textView, linkifyMask);
        textView.setMovementMethod(method);
        return method;
    }

    public BetterLinkMovementMethod setOnLinkClickListener(OnLinkClickListener listener) {
        onLinkClickListener = listener;
        return this;
    }

    @Override
    public boolean onTouchEvent(TextView widget, Spannable buffer, MotionEvent event) {
        Layout layout = widget.getLayout();
        if (event.getAction() == MotionEvent.ACTION_UP && onLinkClickListener != null && layout != null) {
            int x = (int) event.getX() - widget.getTotalPaddingLeft() + widget.getScrollX();
            int y = (int) event.getY() - widget.getTotalPaddingTop() + widget.getScrollY();
            int offset = layout.getOffsetForHorizontal(layout.getLineForVertical(y), x);
            // Only URLSpans reach the listener here; the library also hands other ClickableSpans
            // to the listener, passing the span's text in place of a URL.
            URLSpan[] links = buffer.getSpans(offset, offset, URLSpan.class);
            if (links.length > 0 && onLinkClickListener.onClick(widget, links[0].getURL())) {
                Selection.removeSelection(buffer);
                return true;
            }
        }
        return super.onTouchEvent(widget, buffer, event);
    }

    public interface OnLinkClickListener {
        boolean onClick(TextView textView, String url);
    }
}
