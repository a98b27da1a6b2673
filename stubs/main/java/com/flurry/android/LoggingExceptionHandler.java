// Stand-in for the analytics SDK's crash reporter: no report is sent, the crash is logged.
package com.flurry.android;

final class LoggingExceptionHandler implements Thread.UncaughtExceptionHandler {

    @Override
    public void uncaughtException(Thread thread, Throwable e) {
        FlurryLogger.error("FlurryAgent", "Uncaught exception in thread " + thread.getName(), e);
    }
}
