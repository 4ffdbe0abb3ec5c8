/*
 * Draws dividers in a vertical RecyclerView: getItemOffsets reserves the divider's intrinsic
 * height below a row, and onDraw paints the divider into that gap. Both methods skip the same
 * rows, so space and drawing stay in step.
 */
package com.selbevia.bazarkg.helpers;

import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Draws the divider under every row of a vertical list but the last. paddingLeft insets the
 * divider from the left edge.
 */
public class SimpleItemDecorator extends RecyclerView.ItemDecoration {

    private final Drawable divider;
    private final int paddingLeft;

    public SimpleItemDecorator(Drawable divider, int paddingLeft) {
        this.divider = divider;
        this.paddingLeft = paddingLeft;
    }

    @Override
    public void getItemOffsets(@NonNull Rect outRect, @NonNull View view, @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
        int position = parent.getChildAdapterPosition(view);
        // NO_POSITION marks a view with no adapter position. With 5 items, rows 0 to 3 get the gap
        // and row 4 gets none.
        if (position != RecyclerView.NO_POSITION && position < state.getItemCount() - 1) {
            outRect.bottom = divider.getIntrinsicHeight();
        }
    }

    @Override
    public void onDraw(@NonNull Canvas canvas, @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
        // The left edge adds the list's own padding to the extra inset, and the right edge stops
        // at the right padding.
        int left = parent.getPaddingLeft() + paddingLeft;
        int right = parent.getWidth() - parent.getPaddingRight();
        for (int i = 0; i < parent.getChildCount(); i++) {
            View child = parent.getChildAt(i);
            int position = parent.getChildAdapterPosition(child);
            if (position == RecyclerView.NO_POSITION || position >= state.getItemCount() - 1) {
                continue;
            }
            RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();
            // The reserved gap lies outside the child's bottom margin, so the divider starts below
            // that margin.
            int top = child.getBottom() + params.bottomMargin;
            divider.setBounds(left, top, right, top + divider.getIntrinsicHeight());
            divider.draw(canvas);
        }
    }
}
