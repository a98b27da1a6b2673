package com.flurry.android;

/**
 * Uncaught exception handler singleton.
 */
final class CrashHandler {

    private static CrashHandler instance = null;

    private boolean enabled = true;

    Thread.UncaughtExceptionHandler customHandler =
        new LoggingExceptionHandler();

    /**
     * Field initializers run before the constructor body, so this holds the handler installed
     * before the bridge, or null if there was none.
     */
    final Thread.UncaughtExceptionHandler defaultHandler =
        Thread.getDefaultUncaughtExceptionHandler();

    // passes the exception to the custom handler, if there is one
    static void forwardToCustomHandler(CrashHandler crashHandler, Thread thread, Throwable e) {
        if (crashHandler.customHandler != null) {
            crashHandler.customHandler.uncaughtException(thread, e);
        }
    }

    // passes the exception to the handler that was installed before this one, if there was one
    static void forwardToDefaultHandler(CrashHandler crashHandler, Thread thread, Throwable e) {
        if (crashHandler.defaultHandler != null) {
            crashHandler.defaultHandler.uncaughtException(thread, e);
        }
    }

    /**
     * Creating the instance replaces the process-wide default handler.
     */
    private CrashHandler() {
        Thread.setDefaultUncaughtExceptionHandler(new DefaultHandlerBridge(
                this));
    }

    /**
     * Synchronized so that concurrent first calls create one instance and install the bridge once.
     */
    public static synchronized CrashHandler getInstance() {
        if (instance == null) {
            instance = new CrashHandler();
        }
        return instance;
    }

    public final void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public final boolean isEnabled() {
        return enabled;
    }
    
}
