package internal;

import android.content.Context;

import themis.ThemisLoader;
import themis.ThemisLog;

/** Loads the crash-reporting native library for the host application. */
public final class SandboxInit {
    public static void init(Context context) {
        ThemisLog.DEBUG = DebugFlag.enabled;
        ThemisLoader.loadThemis(context);
    }
}
