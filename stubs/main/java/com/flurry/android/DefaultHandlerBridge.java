// Stand-in for the analytics SDK's handler that CrashHandler installs as the default: it hands an
// uncaught exception to the custom handler while crash handling is enabled, then always to the
// handler that was there before.
package com.flurry.android;

final class DefaultHandlerBridge implements Thread.UncaughtExceptionHandler {

    private final CrashHandler crashHandler;

    DefaultHandlerBridge(CrashHandler crashHandler) {
        this.crashHandler = crashHandler;
    }

    @Override
    public void uncaughtException(Thread thread, Throwable e) {
        try {
            if (crashHandler.isEnabled()) {
                CrashHandler.forwardToCustomHandler(crashHandler, thread, e);
            }
        } finally {
            CrashHandler.forwardToDefaultHandler(crashHandler, thread, e);
        }
    }
}
