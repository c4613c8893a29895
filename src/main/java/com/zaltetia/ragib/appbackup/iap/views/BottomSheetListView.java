/*
 * A ListView that takes every touch event away from its child views. While scrolled away from the
 * top, it asks its parent not to intercept, so the list handles the drag until it returns to the
 * top.
 */
package com.zaltetia.ragib.appbackup.iap.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.AbsListView;
import android.widget.ListView;

public class BottomSheetListView
        extends ListView {

    public BottomSheetListView(Context context) {
        super(context);
    }

    public BottomSheetListView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
    }

    public BottomSheetListView(Context context, AttributeSet attributeSet, int n) {
        super(context, attributeSet, n);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent motionEvent) {
        // Returning true routes each gesture to this list's own onTouchEvent instead of its item
        // views.
        return true;
    }

    @Override
    public boolean onTouchEvent(MotionEvent motionEvent) {
        // Example: with first visible position 0 and the first child's top at 0, the check is
        // false, so the parent may still take the gesture.
        if (this.canScrollVertically(this)) {
            this.getParent().requestDisallowInterceptTouchEvent(true);
        }
        return super.onTouchEvent(motionEvent);
    }

    @Override
    public boolean performClick() {
        return super.performClick();
    }

    // True when the list has items and is scrolled away from the top.
    private boolean canScrollVertically(AbsListView absListView) {
        boolean bl = absListView == null ? false : absListView.getChildCount() > 0 && (absListView.getFirstVisiblePosition() != 0 || absListView.getChildAt(0).getTop() != 0);
        return bl;
    }
}
