// Stand-in for the maker's MVP library, written from the app's calls: the work both base classes share.
package com.brivitor.library.mvp.base;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Looper;
import android.widget.Toast;

import com.brivitor.library.loading.LoadingHelper;
import com.brivitor.library.mvp.BaseMvpView;
import com.brivitor.library.mvp.BasePresenter;
import com.brivitor.library.mvp.CreatePresenter;
import com.brivitor.library.mvp.PresenterVariable;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import io.reactivex.ObservableTransformer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.schedulers.Schedulers;

final class MvpSupport {
    private final CompositeDisposable disposables = new CompositeDisposable();
    private ProgressDialog dialog;

    /**
     * Creates one presenter per class of the view's @CreatePresenter, attaches the view and
     * context, and sets each @PresenterVariable field (of the class or a superclass) whose type
     * fits.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    static void createPresenters(BaseMvpView view, Context context) {
        CreatePresenter create = view.getClass().getAnnotation(CreatePresenter.class);
        if (create == null) {
            return;
        }
        try {
            List<BasePresenter> presenters = new ArrayList<>();
            for (Class<?> type : create.presenter()) {
                BasePresenter presenter = (BasePresenter) type.getDeclaredConstructor().newInstance();
                presenter.attach(view, context);
                presenters.add(presenter);
            }
            for (Class<?> c = view.getClass(); c != null; c = c.getSuperclass()) {
                for (Field field : c.getDeclaredFields()) {
                    if (!field.isAnnotationPresent(PresenterVariable.class)) {
                        continue;
                    }
                    for (BasePresenter presenter : presenters) {
                        if (field.getType().isInstance(presenter)) {
                            field.setAccessible(true);
                            field.set(view, presenter);
                            break;
                        }
                    }
                }
            }
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        }
    }

    static void onMain(Runnable action) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            action.run();
        } else {
            AndroidSchedulers.mainThread().scheduleDirect(action);
        }
    }

    static void toast(Context context, String msg) {
        onMain(() -> Toast.makeText(context, msg, Toast.LENGTH_SHORT).show());
    }

    <T> ObservableTransformer<T, T> bind() {
        return upstream -> upstream.doOnSubscribe(disposables::add);
    }

    <T> ObservableTransformer<T, T> bindAndThread() {
        return upstream -> upstream.subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .compose(bind());
    }

    <T> ObservableTransformer<T, T> bindAndThreadWithLoading(BaseMvpView view) {
        return upstream -> upstream.subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnSubscribe(d -> onMain(view::showLoading))
                .doFinally(() -> onMain(view::dismissLoading))
                .compose(bind());
    }

    /** The helper's loading state when the view has one, a progress dialog otherwise. */
    void showLoading(Context context, LoadingHelper helper) {
        onMain(() -> {
            if (helper != null) {
                helper.showLoading();
                return;
            }
            if (dialog == null) {
                dialog = new ProgressDialog(context);
                dialog.setMessage("加载中...");
            }
            dialog.show();
        });
    }

    void dismissLoading(LoadingHelper helper) {
        onMain(() -> {
            if (dialog != null && dialog.isShowing()) {
                dialog.dismiss();
            }
            if (helper != null) {
                helper.showNormal();
            }
        });
    }

    void destroy() {
        disposables.dispose();
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
    }
}
