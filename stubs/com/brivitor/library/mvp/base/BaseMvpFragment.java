// Stand-in for the maker's MVP library, written from the app's calls: the fragment base.
package com.brivitor.library.mvp.base;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.brivitor.library.loading.LoadingHelper;
import com.brivitor.library.mvp.BaseMvpView;

import io.reactivex.ObservableTransformer;

/**
 * onCreate creates the presenters and calls initData() once; each new view calls init();
 * lazyLoadData() runs once, when the fragment first has a view and is visible to the user.
 */
public abstract class BaseMvpFragment extends Fragment implements BaseMvpView {
    protected LoadingHelper mLoadingHelper;
    private final MvpSupport support = new MvpSupport();
    private boolean loaded;

    public abstract int getLayoutId();

    public abstract void init();

    public void initData() {
    }

    public void lazyLoadData() {
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        MvpSupport.createPresenters(this, getContext());
        initData();
    }

    /** The layout sits in a FrameLayout of its own, so a LoadingHelper can wrap its root. */
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        FrameLayout root = new FrameLayout(inflater.getContext());
        inflater.inflate(getLayoutId(), root, true);
        return root;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        init();
        lazyLoad();
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        lazyLoad();
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        lazyLoad();
    }

    private void lazyLoad() {
        if (!loaded && getView() != null && getUserVisibleHint() && !isHidden()) {
            loaded = true;
            lazyLoadData();
        }
    }

    @Override
    public void onDestroy() {
        support.destroy();
        super.onDestroy();
    }

    @Override
    public Context context() {
        return getContext();
    }

    @Override
    public void showToast(String msg) {
        Context context = getContext();
        if (context != null) {
            MvpSupport.toast(context.getApplicationContext(), msg);
        }
    }

    @Override
    public void showLoading() {
        support.showLoading(getContext(), mLoadingHelper);
    }

    @Override
    public void dismissLoading() {
        support.dismissLoading(mLoadingHelper);
    }

    @Override
    public void showNormal() {
        LoadingHelper helper = mLoadingHelper;
        if (helper != null) {
            MvpSupport.onMain(helper::showNormal);
        }
    }

    @Override
    public void finishActivity() {
        FragmentActivity activity = getActivity();
        if (activity != null) {
            activity.finish();
        }
    }

    @Override
    public <T> ObservableTransformer<T, T> bindLifecycle() {
        return support.bind();
    }

    @Override
    public <T> ObservableTransformer<T, T> bindLifecycleAndThread() {
        return support.bindAndThread();
    }

    @Override
    public <T> ObservableTransformer<T, T> bindLifecycleAndThreadWithLoading() {
        return support.bindAndThreadWithLoading(this);
    }
}
