package com.selbevia.bazarkg.libs;

import android.text.Layout;
import android.text.Spannable;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.view.MotionEvent;
import android.widget.TextView;

/**
 * Makes the links of a TextView clickable and hands the tapped link to onLinkClick instead of
 * opening it, together with the TextView's tag (for example the id of the item the text links
 * to).
 */
public abstract class TextViewLinkHandler extends LinkMovementMethod {

    public abstract void onLinkClick(String url, String id);

    @Override
    public boolean onTouchEvent(TextView widget, Spannable buffer, MotionEvent event) {
        if (event.getAction() != MotionEvent.ACTION_UP) {
            return super.onTouchEvent(widget, buffer, event);
        }

        int x = (int) event.getX() - widget.getTotalPaddingLeft() + widget.getScrollX();
        int y = (int) event.getY() - widget.getTotalPaddingTop() + widget.getScrollY();
        Layout layout = widget.getLayout();
        int offset = layout.getOffsetForHorizontal(layout.getLineForVertical(y), x);

        URLSpan[] links = buffer.getSpans(offset, offset, URLSpan.class);
        if (links.length > 0) {
            onLinkClick(links[0].getURL(), String.valueOf(widget.getTag()));
        }
        return true;
    }
}
