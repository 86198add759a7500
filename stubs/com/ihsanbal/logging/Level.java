// Stand-in for LoggingInterceptor: how much it logs. BASIC is the request and the status lines.
package com.ihsanbal.logging;

public enum Level {
    NONE, BASIC
}
