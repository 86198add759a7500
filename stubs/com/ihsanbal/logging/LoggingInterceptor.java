// Stand-in for LoggingInterceptor: an OkHttp interceptor that logs "--> METHOD url" before and
// "<-- code message url (ms)" after each call at Level.BASIC, to the given Logger or else to
// android.util.Log, and passes request and response on unchanged.
package com.ihsanbal.logging;

import android.util.Log;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

public class LoggingInterceptor implements Interceptor {
    private static final String TAG = "LoggingI";
    private final Logger logger;
    private final Level level;

    private LoggingInterceptor(Builder builder) {
        logger = builder.logger != null ? builder.logger : Log::println;
        level = builder.level;
    }

    @Override
    public Response intercept(Chain chain) throws IOException {
        Request request = chain.request();
        if (level == Level.NONE) {
            return chain.proceed(request);
        }
        logger.log(Log.INFO, TAG, "--> " + request.method() + " " + request.url());
        long start = System.nanoTime();
        Response response = chain.proceed(request);
        long ms = (System.nanoTime() - start) / 1000000;
        logger.log(Log.INFO, TAG, "<-- " + response.code() + " " + response.message() + " "
                + request.url() + " (" + ms + "ms)");
        return response;
    }

    public static class Builder {
        private Logger logger;
        private Level level = Level.BASIC;

        public Builder logger(Logger logger) {
            this.logger = logger;
            return this;
        }

        public Builder setLevel(Level level) {
            this.level = level;
            return this;
        }

        public LoggingInterceptor build() {
            return new LoggingInterceptor(this);
        }
    }
}
