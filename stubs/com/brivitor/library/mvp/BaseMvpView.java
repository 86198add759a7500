// Stand-in for the maker's MVP library, written from the app's calls: what presenters call on their view.
package com.brivitor.library.mvp;

import android.content.Context;

import io.reactivex.ObservableTransformer;

public interface BaseMvpView {

    Context context();

    /** Safe from any thread. */
    void showToast(String msg);

    void showLoading();

    void dismissLoading();

    void showNormal();

    void finishActivity();

    /** Disposes the subscription when the view is destroyed. */
    <T> ObservableTransformer<T, T> bindLifecycle();

    /** bindLifecycle plus subscribeOn(io) and observeOn(main). */
    <T> ObservableTransformer<T, T> bindLifecycleAndThread();

    /** bindLifecycleAndThread plus showLoading until the stream ends. */
    <T> ObservableTransformer<T, T> bindLifecycleAndThreadWithLoading();
}
