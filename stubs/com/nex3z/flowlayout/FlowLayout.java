/*
 * Stand-in for com.nex3z.flowlayout.FlowLayout (nex3z FlowLayout library, not served by any registry here).
 * Written from the app's callers: a ViewGroup that lays its children out left to right and wraps them
 * into rows, aligned by setGravity(int).
 */
package com.nex3z.flowlayout;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

public class FlowLayout extends ViewGroup {

    private int gravity = Gravity.START | Gravity.TOP;

    public FlowLayout(Context context) {
        this(context, null);
    }

    public FlowLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * The nex3z library reads its own XML attributes, such as flChildSpacing, flRowSpacing,
     * flMaxRows and flFlow, to set the spacing, cap the rows and switch wrapping. This stub reads
     * none of them, so children always wrap once a row is full and nothing but their margins
     * separates them.
     */
    public FlowLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /** Aligns the rows horizontally (LEFT, CENTER_HORIZONTAL, RIGHT) and the block of rows vertically. */
    public void setGravity(int gravity) {
        if (this.gravity != gravity) {
            this.gravity = gravity;
            requestLayout();
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int horizontalPadding = getPaddingLeft() + getPaddingRight();
        int maxRowWidth = widthMode == MeasureSpec.UNSPECIFIED ? Integer.MAX_VALUE : widthSize - horizontalPadding;

        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() != GONE) {
                measureChildWithMargins(child, widthMeasureSpec, 0, heightMeasureSpec, 0);
            }
        }

        int contentWidth = 0;
        List<Row> rows = buildRows(maxRowWidth);
        for (Row row : rows) {
            contentWidth = Math.max(contentWidth, row.width);
        }
        int width = widthMode == MeasureSpec.EXACTLY ? widthSize
                : resolveSize(Math.max(contentWidth + horizontalPadding, getSuggestedMinimumWidth()), widthMeasureSpec);
        int height = Math.max(contentHeight(rows) + getPaddingTop() + getPaddingBottom(), getSuggestedMinimumHeight());
        setMeasuredDimension(width, resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int availableWidth = r - l - getPaddingLeft() - getPaddingRight();
        int availableHeight = b - t - getPaddingTop() - getPaddingBottom();
        List<Row> rows = buildRows(availableWidth);
        int absoluteGravity = Gravity.getAbsoluteGravity(gravity, getLayoutDirection());

        int top = getPaddingTop();
        int verticalGravity = gravity & Gravity.VERTICAL_GRAVITY_MASK;
        if (verticalGravity == Gravity.CENTER_VERTICAL) {
            top += Math.max(0, (availableHeight - contentHeight(rows)) / 2);
        } else if (verticalGravity == Gravity.BOTTOM) {
            top += Math.max(0, availableHeight - contentHeight(rows));
        }

        for (Row row : rows) {
            int left = getPaddingLeft();
            int horizontalGravity = absoluteGravity & Gravity.HORIZONTAL_GRAVITY_MASK;
            if (horizontalGravity == Gravity.CENTER_HORIZONTAL) {
                left += (availableWidth - row.width) / 2;
            } else if (horizontalGravity == Gravity.RIGHT) {
                left += availableWidth - row.width;
            }
            for (View child : row.children) {
                MarginLayoutParams lp = (MarginLayoutParams) child.getLayoutParams();
                int childLeft = left + lp.leftMargin;
                int childTop = top + lp.topMargin;
                child.layout(childLeft, childTop, childLeft + child.getMeasuredWidth(), childTop + child.getMeasuredHeight());
                left += lp.leftMargin + child.getMeasuredWidth() + lp.rightMargin;
            }
            top += row.height;
        }
    }

    /** Splits the visible children (already measured) into rows no wider than maxRowWidth. */
    private List<Row> buildRows(int maxRowWidth) {
        List<Row> rows = new ArrayList<>();
        Row row = null;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() == GONE) {
                continue;
            }
            MarginLayoutParams lp = (MarginLayoutParams) child.getLayoutParams();
            int childWidth = lp.leftMargin + child.getMeasuredWidth() + lp.rightMargin;
            int childHeight = lp.topMargin + child.getMeasuredHeight() + lp.bottomMargin;
            // a child that fits no row on its own still gets a row of its own
            if (row == null || (long) row.width + childWidth > maxRowWidth) {
                row = new Row();
                rows.add(row);
            }
            row.children.add(child);
            row.width += childWidth;
            row.height = Math.max(row.height, childHeight);
        }
        return rows;
    }

    private int contentHeight(List<Row> rows) {
        int height = 0;
        for (Row row : rows) {
            height += row.height;
        }
        return height;
    }

    private static class Row {
        final List<View> children = new ArrayList<>();
        int width;
        int height;
    }

    @Override
    protected boolean checkLayoutParams(ViewGroup.LayoutParams p) {
        return p instanceof MarginLayoutParams;
    }

    @Override
    protected LayoutParams generateDefaultLayoutParams() {
        return new MarginLayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
    }

    @Override
    public LayoutParams generateLayoutParams(AttributeSet attrs) {
        return new MarginLayoutParams(getContext(), attrs);
    }

    @Override
    protected LayoutParams generateLayoutParams(LayoutParams p) {
        return p instanceof MarginLayoutParams ? new MarginLayoutParams((MarginLayoutParams) p) : new MarginLayoutParams(p);
    }
}
