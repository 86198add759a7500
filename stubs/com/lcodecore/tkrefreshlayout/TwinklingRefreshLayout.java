// Stand-in for TwinklingRefreshLayout: a small pull-to-refresh FrameLayout. The header view sits
// at the top with the pulled height and the other children move down by as much. Dragging down
// while the content cannot scroll up pulls the header; releasing past headHeight starts the
// refresh. Dragging up while the content cannot scroll down starts a load-more if enabled.
package com.lcodecore.tkrefreshlayout;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

public class TwinklingRefreshLayout extends FrameLayout {
    private final float headHeight;
    private final float maxHeadHeight;
    private final int touchSlop;
    private IHeaderView header;
    private RefreshListenerAdapter listener;
    private boolean enableLoadmore = true;
    private boolean refreshing;
    private boolean loadingMore;
    private float downY;
    private float pulled;

    public TwinklingRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        float density = getResources().getDisplayMetrics().density;
        headHeight = 60 * density;
        maxHeadHeight = 120 * density;
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public void setHeaderView(IHeaderView headerView) {
        if (header != null) {
            removeView(header.getView());
        }
        header = headerView;
        addView(headerView.getView(), new LayoutParams(LayoutParams.MATCH_PARENT, 0, Gravity.TOP));
        setPulled(refreshing ? headHeight : 0);
    }

    public void setEnableLoadmore(boolean enable) {
        enableLoadmore = enable;
    }

    public void setOnRefreshListener(RefreshListenerAdapter listener) {
        this.listener = listener;
    }

    public void startRefresh() {
        if (refreshing) {
            return;
        }
        refreshing = true;
        setPulled(headHeight);
        if (header != null) {
            header.startAnim(maxHeadHeight, headHeight);
        }
        if (listener != null) {
            listener.onRefresh(this);
        }
    }

    public void finishRefreshing() {
        if (!refreshing) {
            return;
        }
        refreshing = false;
        if (header == null) {
            setPulled(0);
            return;
        }
        final IHeaderView h = header;
        h.onFinish(() -> {
            setPulled(0);
            h.reset();
        });
    }

    public void startLoadMore() {
        if (!enableLoadmore || loadingMore) {
            return;
        }
        loadingMore = true;
        if (listener != null) {
            listener.onLoadMore(this);
        }
    }

    public void finishLoadmore() {
        loadingMore = false;
    }

    /** Shows the header at height h and moves the other children down by h. */
    private void setPulled(float h) {
        pulled = h;
        View headerView = header == null ? null : header.getView();
        if (headerView != null) {
            headerView.getLayoutParams().height = (int) h;
            headerView.requestLayout();
        }
        for (int i = 0; i < getChildCount(); i++) {
            if (getChildAt(i) != headerView) {
                getChildAt(i).setTranslationY(h);
            }
        }
    }

    private boolean contentCanScroll(int direction) {
        View headerView = header == null ? null : header.getView();
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child != headerView && child.canScrollVertically(direction)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
            downY = ev.getY();
        } else if (ev.getActionMasked() == MotionEvent.ACTION_MOVE && !refreshing) {
            float dy = ev.getY() - downY;
            if (dy > touchSlop && !contentCanScroll(-1)) {
                return true;
            }
            if (dy < -touchSlop && !contentCanScroll(1)) {
                startLoadMore();
            }
        }
        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downY = ev.getY();
                return true;
            case MotionEvent.ACTION_MOVE:
                if (refreshing) {
                    return true;
                }
                setPulled(Math.max(0, Math.min(maxHeadHeight, (ev.getY() - downY) / 2)));
                if (header != null) {
                    header.onPullingDown(pulled / headHeight, maxHeadHeight, headHeight);
                }
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (refreshing) {
                    return true;
                }
                if (header != null) {
                    header.onPullReleasing(pulled / headHeight, maxHeadHeight, headHeight);
                }
                if (pulled >= headHeight && ev.getActionMasked() == MotionEvent.ACTION_UP) {
                    startRefresh();
                } else {
                    setPulled(0);
                }
                return true;
            default:
                return super.onTouchEvent(ev);
        }
    }
}
