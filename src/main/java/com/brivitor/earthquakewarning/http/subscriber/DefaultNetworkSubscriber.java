package com.brivitor.earthquakewarning.http.subscriber;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.widget.Toast;

import com.blankj.utilcode.util.Utils;
import com.brivitor.earthquakewarning.http.MODE;
import com.brivitor.earthquakewarning.utils.Logger;
import com.brivitor.library.loading.LoadingHelper;
import com.google.gson.JsonParseException;

import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;

import io.reactivex.observers.DisposableObserver;
import retrofit2.HttpException;

/**
 * Observer of the API calls; subclasses handle onNext. Failures end in handlerException, shown as
 * a toast when built with a context (or MODE.TOAST) and nowhere when built with nothing. Built
 * with a LoadingHelper, it shows loading from the subscription, the content on completion and
 * the error page (with retry) when the request fails. UI work always runs on the main thread.
 */
public abstract class DefaultNetworkSubscriber<T> extends DisposableObserver<T> {
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    private Context context;
    private MODE mode = MODE.SILENT;
    private LoadingHelper helper;
    private boolean failed;

    public DefaultNetworkSubscriber() {
    }

    public DefaultNetworkSubscriber(Context context) {
        this.context = context;
        this.mode = MODE.TOAST;
    }

    public DefaultNetworkSubscriber(MODE mode) {
        this.mode = mode;
    }

    public DefaultNetworkSubscriber(LoadingHelper helper) {
        this.helper = helper;
    }

    @Override
    protected void onStart() {
        if (helper != null) {
            runOnMain(helper::showLoading);
        }
    }

    @Override
    public void onError(Throwable e) {
        Logger.INSTANCE.e("request failed: " + e);
        handlerException(true, messageOf(e));
    }

    @Override
    public void onComplete() {
        if (helper != null && !failed) {
            runOnMain(helper::showNormal);
        }
    }

    /**
     * networkError is true when the request itself failed (the helper then shows its error page)
     * and false when the server answered with a failure (the helper shows the content again).
     */
    protected void handlerException(boolean networkError, String msg) {
        failed = true;
        if (helper != null) {
            runOnMain(networkError ? helper::showError : helper::showNormal);
        }
        if (mode == MODE.TOAST && !TextUtils.isEmpty(msg)) {
            Context app = context != null ? context.getApplicationContext() : Utils.getApp();
            runOnMain(() -> Toast.makeText(app, msg, Toast.LENGTH_SHORT).show());
        }
    }

    private static String messageOf(Throwable e) {
        if (e instanceof HttpException) {
            return "服务器错误（" + ((HttpException) e).code() + "）";
        } else if (e instanceof SocketTimeoutException) {
            return "网络连接超时";
        } else if (e instanceof ConnectException || e instanceof UnknownHostException) {
            return "网络连接失败，请检查网络";
        } else if (e instanceof JsonParseException) {
            return "数据解析错误";
        }
        return "请求失败";
    }

    private static void runOnMain(Runnable action) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            action.run();
        } else {
            MAIN.post(action);
        }
    }
}
