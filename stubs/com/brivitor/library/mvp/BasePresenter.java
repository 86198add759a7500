// Stand-in for the maker's MVP library, written from the app's calls: the presenter base.
package com.brivitor.library.mvp;

import android.content.Context;

public class BasePresenter<V extends BaseMvpView> {
    /** Set by the view's base class before its init(); read from outside too (presenter.mView). */
    public V mView;
    public Context mContext;

    public void attach(V view, Context context) {
        mView = view;
        mContext = context;
    }
}
