// Stand-in for LoggingInterceptor: where log lines go (level is an android.util.Log priority).
package com.ihsanbal.logging;

public interface Logger {
    void log(int level, String tag, String msg);
}
