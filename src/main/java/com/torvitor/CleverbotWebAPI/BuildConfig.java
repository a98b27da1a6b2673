package com.torvitor.CleverbotWebAPI;

public final class BuildConfig {
    public static final boolean DEBUG = false;
}
