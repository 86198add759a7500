// Stand-in for the maker's MVP library, written from the app's calls: the activity base.
package com.brivitor.library.mvp.base;

import android.content.Context;
import android.os.Bundle;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.brivitor.library.R;
import com.brivitor.library.loading.LoadingHelper;
import com.brivitor.library.mvp.BaseMvpView;

import io.reactivex.ObservableTransformer;

/**
 * onCreate sets getContentView(), finds the title and toolbar (null when the layout has none),
 * creates the presenters, then calls init().
 */
public abstract class BaseMvpActivity extends AppCompatActivity implements BaseMvpView {
    protected TextView title;
    protected Toolbar toolbar;
    protected LoadingHelper mLoadingHelper;
    private final MvpSupport support = new MvpSupport();

    public abstract int getContentView();

    public abstract void init();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(getContentView());
        title = findViewById(R.id.title);
        toolbar = findViewById(R.id.toolbar);
        if (toolbar != null) {
            toolbar.setNavigationOnClickListener(v -> finish());
        }
        MvpSupport.createPresenters(this, this);
        init();
    }

    @Override
    protected void onDestroy() {
        support.destroy();
        super.onDestroy();
    }

    public LoadingHelper getLoadingHelper() {
        return mLoadingHelper;
    }

    @Override
    public Context context() {
        return this;
    }

    @Override
    public void showToast(String msg) {
        MvpSupport.toast(this, msg);
    }

    @Override
    public void showLoading() {
        support.showLoading(this, mLoadingHelper);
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
        finish();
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
