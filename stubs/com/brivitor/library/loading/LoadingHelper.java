// Stand-in for the maker's MVP library, written from the app's calls: swaps a view for a loading or error state.
package com.brivitor.library.loading;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.brivitor.library.loading.callback.OnRetryClickListener;

/**
 * Moves the content view into a FrameLayout that takes its place (same index and layout params)
 * and shows a ProgressBar or an error text with a retry button over it, content hidden.
 */
public class LoadingHelper {
    private final View content;
    private final ViewGroup parent;
    private final FrameLayout wrapper;
    private View stateView;
    private OnRetryClickListener listener;

    private LoadingHelper(View view) {
        content = view;
        parent = (ViewGroup) view.getParent();
        wrapper = new FrameLayout(view.getContext());
        if (parent != null) {
            int index = parent.indexOfChild(view);
            ViewGroup.LayoutParams params = view.getLayoutParams();
            parent.removeViewAt(index);
            wrapper.addView(view, new FrameLayout.LayoutParams(-1, -1));
            parent.addView(wrapper, index, params);
        }
    }

    public static LoadingHelper with(View view) {
        return new LoadingHelper(view);
    }

    public void setOnRetryClickListener(OnRetryClickListener listener) {
        this.listener = listener;
    }

    public void showLoading() {
        show(new ProgressBar(wrapper.getContext()));
    }

    /** Shows the error text; its button calls the retry listener. */
    public void showError() {
        Context context = wrapper.getContext();
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setGravity(Gravity.CENTER_HORIZONTAL);
        TextView text = new TextView(context);
        text.setText("加载失败");
        Button retry = new Button(context);
        retry.setText("重试");
        retry.setOnClickListener(v -> {
            if (listener != null) {
                listener.onRetry(v);
            }
        });
        layout.addView(text);
        layout.addView(retry);
        show(layout);
    }

    public void showNormal() {
        show(null);
    }

    /** Puts the content view back where it was, without the wrapper. */
    public void restore() {
        show(null);
        if (parent != null && wrapper.getParent() == parent) {
            int index = parent.indexOfChild(wrapper);
            ViewGroup.LayoutParams params = wrapper.getLayoutParams();
            parent.removeViewAt(index);
            wrapper.removeView(content);
            parent.addView(content, index, params);
        }
    }

    private void show(View state) {
        if (stateView != null) {
            wrapper.removeView(stateView);
        }
        stateView = state;
        content.setVisibility(state == null ? View.VISIBLE : View.INVISIBLE);
        if (state != null) {
            wrapper.addView(state, new FrameLayout.LayoutParams(-2, -2, Gravity.CENTER));
        }
    }
}
