/*
 * Sorts each value from a network call: a Response that reports failure goes to the inherited
 * handlerException with its message, while any other value reaches the subclass's onSuccess.
 * Subclasses only implement onSuccess, and each constructor hands its argument to
 * DefaultNetworkSubscriber.
 */
package com.brivitor.earthquakewarning.http.subscriber;

import android.content.Context;

import com.brivitor.earthquakewarning.http.MODE;
import com.brivitor.library.loading.LoadingHelper;

public abstract class NetworkSubscriber<T> extends DefaultNetworkSubscriber<T> {
    public NetworkSubscriber(Context context) {
        super(context);
    }

    public NetworkSubscriber(MODE mode) {
        super(mode);
    }

    public NetworkSubscriber() {
    }

    public NetworkSubscriber(LoadingHelper helper) {
        super(helper);
    }

    @Override
    public void onNext(T t) {
        if (t instanceof Response) {
            Response response = (Response) t;
            if (response.isSuccess()) {
                onSuccess((T) t);
            } else {
                handlerException(false, response.getMsg());
            }
        } else {
            // Values that are not a Response carry no success flag, so they always count as
            // success.
            onSuccess((T) t);

        }
    }

    protected abstract void onSuccess(T t);

}
