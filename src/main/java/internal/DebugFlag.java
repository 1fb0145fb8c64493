package internal;

/** Set by Themis.initAll when the host app is debuggable. */
public final class DebugFlag {
    public static boolean enabled;
}
