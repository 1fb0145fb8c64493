/*
 * Thin tagged wrapper over android.util.Log at info level; get builds a new instance on every
 * call, while the common logger is one shared instance tagged TapCommon.
 */
package com.tds.common.log;

import android.util.Log;

public class Logger {
    private static final Logger COMMON = new Logger("TapCommon");

    private final String tag;

    private Logger(String tag) {
        this.tag = tag;
    }

    public static Logger get(String tag) {
        return new Logger(tag);
    }

    public static Logger getCommonLogger() {
        return COMMON;
    }

    public void i(String msg) {
        Log.i(tag, msg);
    }

    public void i(String subTag, String msg) {
        // Example: subTag "init" and msg "ok" log "init: ok" under this logger's tag.
        Log.i(tag, subTag + ": " + msg);
    }
}
