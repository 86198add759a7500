// Stand-in for UserGuideView: an overlay that walks through highlighted views. setHighLightView
// keeps the views with their tip images (in map order) and shows the first: a translucent dark
// background with the target left clear and the tip image below it (above it in the lower half).
// Each tap moves to the next target; after the last the view hides itself and calls the
// OnDismissListener. With touchOutsideDismiss, a tap outside the target ends the guide at once.
// Without targets it draws nothing and lets touches through.
package com.zhl.userguideview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.Region;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class UserGuideView extends View {
    public interface OnDismissListener {
        void onDismiss(UserGuideView view);
    }

    private final List<View> targets = new ArrayList<>();
    private final List<Integer> tips = new ArrayList<>();
    private int index;
    private int statusBarHeight;
    private boolean touchOutsideDismiss = true;
    private OnDismissListener onDismissListener;
    private Bitmap tip;

    public UserGuideView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Screen y of this view's top, used to place the targets. */
    public void setStatusBarHeight(int height) {
        statusBarHeight = height;
    }

    public void setTouchOutsideDismiss(boolean dismiss) {
        touchOutsideDismiss = dismiss;
    }

    public void setOnDismissListener(OnDismissListener listener) {
        onDismissListener = listener;
    }

    public void setHighLightView(Map<View, Integer> views) {
        targets.clear();
        tips.clear();
        for (Map.Entry<View, Integer> e : views.entrySet()) {
            targets.add(e.getKey());
            tips.add(e.getValue());
        }
        show(0);
    }

    private void show(int i) {
        index = i;
        tip = i < tips.size() && tips.get(i) != null
                ? BitmapFactory.decodeResource(getResources(), tips.get(i)) : null;
        setVisibility(i < targets.size() ? VISIBLE : GONE);
        invalidate();
    }

    private Rect targetRect() {
        View target = targets.get(index);
        Rect r = new Rect();
        if (target != null) {
            int[] loc = new int[2];
            target.getLocationOnScreen(loc);
            r.set(loc[0], loc[1] - statusBarHeight,
                    loc[0] + target.getWidth(), loc[1] - statusBarHeight + target.getHeight());
        }
        return r;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (index >= targets.size()) {
            return;
        }
        Rect r = targetRect();
        canvas.save();
        canvas.clipRect(r, Region.Op.DIFFERENCE);
        canvas.drawColor(0xB3000000);
        canvas.restore();
        if (tip != null) {
            boolean below = r.centerY() < getHeight() / 2;
            float x = Math.max(0, Math.min(r.left, getWidth() - tip.getWidth()));
            canvas.drawBitmap(tip, x, below ? r.bottom : r.top - tip.getHeight(), null);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (index >= targets.size()) {
            return false;
        }
        if (event.getActionMasked() == MotionEvent.ACTION_UP) {
            boolean outside = !targetRect().contains((int) event.getX(), (int) event.getY());
            show(touchOutsideDismiss && outside ? targets.size() : index + 1);
            if (index >= targets.size() && onDismissListener != null) {
                onDismissListener.onDismiss(this);
            }
        }
        return true;
    }
}
