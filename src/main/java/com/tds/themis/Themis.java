/*
 * Loads an ABI-specific native crash-reporting library, initializes it, and sends Java uncaught
 * exceptions to native code through one shared Themis instance. The initAll overloads choose the
 * library from Build.CPU_ABI. The one- and three-argument forms then call the native init. The
 * no-argument form either hands off to SandboxInit or, when SandboxRuntimeInfo holds a sandbox
 * context and package info, only loads the library. initJava installs the shared instance as the
 * default uncaught-exception handler, and any native method called before a library loads throws
 * UnsatisfiedLinkError. Static on* methods forward events to an optional ThemisCallBack.
 */
package com.tds.themis;

import internal.DebugFlag;
import internal.SandboxInit;

import android.annotation.SuppressLint;
import android.app.Application;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.os.Build;
import android.util.Log;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class Themis implements Thread.UncaughtExceptionHandler{

    /**
     * The single shared handler: getInstance returns it and initJava installs it, so
     * delegateToPrevious and previousHandler act as process-wide state.
     */
    public static final Themis defaultInstance = new Themis();
    /**
     * Set only by the no-argument initAll on its non-sandbox path; it stays null otherwise, or
     * when reflection fails.
     */
    public static Context appContext = null;
    /**
     * The default handler seen when initJava installed this one; uncaughtException restores it and
     * may forward the crash to it.
     */
    public Thread.UncaughtExceptionHandler previousHandler = null;
    public boolean delegateToPrevious;
    /**
     * Null means every on* forwarder returns without doing anything.
     */
    public static ThemisCallBack callback = null;

    /**
     * Called from uncaughtException before delegation or process kill, so the native library must
     * already be loaded.
     */
    public native void handleException(Thread thread, Throwable e);
    // 设置自定义用户信息
    public static native void addCustomField(String key, String value);
    // 上报自定义消息
    public static native void ReportCustomMessage(String message);
    public static native void InitThemis(String appKey, int debugMode, String channel);
    public static native void InitThemisByKey(String appKey);
    public static native void EventTracking(String gender);
    public static native void setGamePlayerName (String name);
    public static native void EnableDebugMode (boolean enable);
    public static native void setGameScene (int scene);

    public static native void TMInit(long map);
    public static native void TMCR(String id, Boolean onOff);

    // 异常上报
    public static native void UnityReportException(String type,
                                                   String name,
                                                   String reason,
                                                   int level,
                                                   boolean native_stack);

    public static native long get_proc_EnableDebugMode();
    public static native long get_proc_setGameScene();
    public static native long get_proc_EventTracking();
    public static native long get_proc_setGamePlayerName();
    public static native long get_proc_addCustomField();
    public static native long get_proc_UnityReportException();
    public static native long get_proc_ReportCustomMessage();

    @SuppressLint("UnsafeDynamicallyLoadedCode")
    public static void initAll() {
        try {
            // Missing either sandbox field means ordinary app startup: the context comes from
            // reflection, and this branch itself neither loads a library nor calls InitThemis.
            if ((SandboxRuntimeInfo.sandboxContext == null ||
                 SandboxRuntimeInfo.sandboxPackageInfo == null)) {

                // If getContext returns null, the next line throws NullPointerException, which the
                // outer catch prints, leaving DebugFlag and SandboxInit untouched.
                appContext = Themis.getContext();

                ApplicationInfo applicationInfo = appContext.getApplicationInfo();
                // Debug output follows the app's debuggable build flag.
                if (applicationInfo != null && (applicationInfo.flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
                    DebugFlag.enabled = true;
                }

                SandboxInit.init(appContext);
            } else {
                ApplicationInfo applicationInfo =
                    SandboxRuntimeInfo.sandboxContext.getApplicationInfo();
                if (applicationInfo != null && (applicationInfo.flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
                    DebugFlag.enabled = true;
                }

                // Sandbox path: only the library matching the primary ABI is loaded, with no
                // native init call; an unlisted ABI loads nothing, so later native calls throw
                // UnsatisfiedLinkError.
                switch (Build.CPU_ABI) {
                    case "arm64-v8a":
                        System.loadLibrary("themis-v8");
                        break;
                    case "armeabi-v7a":
                        System.loadLibrary("themis-v7");
                        break;
                    case "x86":
                        System.loadLibrary("themis-x86");
                        break;
                    case "x86_64":
                        System.loadLibrary("themis-x64");
                        break;

                }

            }
        } catch (Throwable e) {

            // Catching Throwable also absorbs UnsatisfiedLinkError from a missing library, so
            // initialization failures never reach the caller.
            e.printStackTrace();
        }
    }

    @SuppressLint("UnsafeDynamicallyLoadedCode")
    public static void initAll(String app_key, int debug_mode, String app_channel) {
        try {
            Log.d("THEMIS", "start init Themis by Java");
            // Same ABI mapping as initAll(), e.g. arm64-v8a loads themis-v8 and x86_64 loads
            // themis-x64.
            switch (Build.CPU_ABI) {
                case "arm64-v8a":
                    System.loadLibrary("themis-v8");
                    break;
                case "armeabi-v7a":
                    System.loadLibrary("themis-v7");
                    break;
                case "x86":
                    System.loadLibrary("themis-x86");
                    break;
                case "x86_64":
                    System.loadLibrary("themis-x64");
                    break;
            }
            // With an unmatched ABI no library was loaded, so this throws UnsatisfiedLinkError,
            // which the catch below prints.
            InitThemis(app_key, debug_mode, app_channel);

        } catch (Throwable e) {

            e.printStackTrace();
        }
    }
    @SuppressLint("UnsafeDynamicallyLoadedCode")
    public static void initAll(String app_key) {
        try {
            Log.d("THEMIS", "start init Themis by Java");
            switch (Build.CPU_ABI) {
                case "arm64-v8a":
                    System.loadLibrary("themis-v8");
                    break;
                case "armeabi-v7a":
                    System.loadLibrary("themis-v7");
                    break;
                case "x86":
                    System.loadLibrary("themis-x86");
                    break;
                case "x86_64":
                    System.loadLibrary("themis-x64");
                    break;
            }
            // Key-only native init, with the same loading rules and catch-all as the
            // three-argument form.
            InitThemisByKey(app_key);

        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns true only when ver1 is strictly greater than ver2, comparing dot-separated integer
     * components left to right; equal versions give false, non-numeric components throw
     * NumberFormatException, and a null argument throws NullPointerException.
     */
    public static boolean compareVersions(String ver1, String ver2)
    {
        // Either string empty counts as not greater.
        if (ver1.equals("") || ver2.equals("")) {
            return false;
        }
        String[] version1Array = ver1.split("\\.");
        String[] version2Array = ver2.split("\\.");

        // Same length: the first differing component decides, e.g. 1.3.0 vs 1.2.9 returns true at
        // index 1.
        if(version1Array.length==version2Array.length){
            for(int i=0;i < version1Array.length;i++){
                if(Integer.parseInt(version1Array[i])> Integer.parseInt(version2Array[i])){
                    return true;
                } else if(Integer.parseInt(version1Array[i])<Integer.parseInt(version2Array[i])){
                    return false;
                }else if(Integer.parseInt(version1Array[i])==Integer.parseInt(version2Array[i])){
                    if(Integer.parseInt(version1Array[i])==Integer.parseInt(version2Array[i])){
                        continue;
                    }
                }
            }
        }else if(version1Array.length > version2Array.length){
            // ver1 longer: after an equal shared prefix, any nonzero extra component makes it
            // greater, so 1.2.1 vs 1.2 is true but 1.2.0 vs 1.2 is false.
            for(int i=0;i < version2Array.length;i++){
                if(Integer.parseInt(version1Array[i])> Integer.parseInt(version2Array[i])){
                    return true;
                } else if(Integer.parseInt(version1Array[i])<Integer.parseInt(version2Array[i])){
                    return false;
                }else if(Integer.parseInt(version1Array[i])==Integer.parseInt(version2Array[i])){
                        if(i==version2Array.length-1){
                            // Continues the same index i past the end of ver2; this inner loop
                            // always returns, since ver1 has at least one extra component.
                            for(i++;i<version1Array.length;i++){
                                if(Integer.parseInt(version1Array[i]) != 0){
                                    return true;
                                }else if(i==version1Array.length-1){
                                    return false;
                                }
                            }
                        }
                        continue;
                }
            }
        }else{
            // ver1 shorter: a differing shared component decides, and an equal prefix returns
            // false without reading ver2's extra parts, so 1.2 vs 1.2.5 and 1.2 vs 1.2.0 are both
            // false.
            for(int i=0;i < version1Array.length;i++){
                if(Integer.parseInt(version1Array[i])> Integer.parseInt(version2Array[i])){
                    return true;
                } else if(Integer.parseInt(version1Array[i])<Integer.parseInt(version2Array[i])){
                    return false;
                }else if(Integer.parseInt(version1Array[i])==Integer.parseInt(version2Array[i])){
                    if(version1Array.length!=1){
                        if(i==version1Array.length-1){
                            return false;
                        }
                        continue;
                    }else{
                        return false;
                    }
                }
            }
        }
        // Reached when same-length versions are equal, or when either string splits into no
        // components, such as ".".
        return false;
    }

    /*
     * 注册异常日志收集处理器。
     * 传入参数的含义：
     *      true: 处理后交由原有的处理器继续处理;
     *      false： 处理后直接结束进程。
     */
    public static void initJava(boolean delegated_to_previous)
    {
        // Always the shared singleton, so repeated calls reconfigure the same handler, and the
        // last call's delegation flag wins.
        Themis handler_ = Themis.getInstance();
        handler_.delegateToPrevious = delegated_to_previous;
        // The current default is read before installing this handler, so a crash can be passed on
        // to it later. A second call keeps the first one's previous handler rather than itself.
        if (Thread.getDefaultUncaughtExceptionHandler() != handler_) {
            handler_.previousHandler = Thread.getDefaultUncaughtExceptionHandler();
        }

        try {
            // A failure here is only logged, while delegateToPrevious and previousHandler stay
            // updated anyway.
            Thread.setDefaultUncaughtExceptionHandler(handler_);
        } catch (Exception e) {
            Log.e("THEMIS", "Undertaker setDefaultUncaughtExceptionHandler failed\n");
        }
    }

    /**
     * Reads the current Application through the hidden ActivityThread class by reflection; any
     * listed reflective failure is printed and null is returned.
     */
    public static Context getContext() {
        Context context = null;
        try {
            @SuppressLint("PrivateApi")
            Class<?> activityThread = Class.forName("android.app.ActivityThread");
            Method currentActivityThread = activityThread.getMethod("currentActivityThread");
            // Static method, so no receiver is needed; the null argument array means no arguments.
            Object o = currentActivityThread.invoke(null,null);
            Method getApplication = activityThread.getMethod("getApplication");
            context = (Application) getApplication.invoke(o, null);
        } catch (ClassNotFoundException | NoSuchMethodException | IllegalAccessException |
                 IllegalArgumentException | InvocationTargetException e) {
            e.printStackTrace();
        }
        return context;
    }

    public static Themis getInstance() {
        return defaultInstance;
    }

    @Override
    public void uncaughtException(Thread t, Throwable e) {

        // Restoring the previous default first means a later uncaught exception on any thread goes
        // to that handler rather than back into this one.
        if (previousHandler != null) {
            Thread.setDefaultUncaughtExceptionHandler(previousHandler);
        }

        handleException(t, e);
        // With delegation on but no previous handler, nothing further happens here after the
        // native handling.
        if (this.delegateToPrevious) {
            if (previousHandler != null) {
                previousHandler.uncaughtException(t, e);
            }
        } else {
            // Without delegation the process is killed outright; System.exit(10) runs only if the
            // kill has not already ended it.
            android.os.Process.killProcess(android.os.Process.myPid());
            System.exit(10);
        }
    }
    /**
     * Replaces any earlier callback; passing null turns all forwarders into no-ops.
     */
    public static void setCallback(ThemisCallBack cb) {
        callback = cb;
    }
    /**
     * Calls the matching callback method if one is set, prints and swallows any Exception it
     * throws, and returns 0 in every case.
     */
    public static int onNativeCrash(int code,long  log_id) {
        try {
            if (callback != null) {
                callback.onNativeCrash(code, log_id);
            }
        } catch (Exception e){
            e.printStackTrace();
        }
        return 0;
    }

    /**
     * Only Exception is caught, so an Error thrown by the callback still propagates to the caller,
     * as in each forwarder.
     */
    public static int onInfoReceiver(long watchVal, long log_id) {
        try {
            if (callback != null) {
                callback.onInfoReceiver(watchVal, log_id);
            }
        } catch (Exception e){
            e.printStackTrace();
        }
        return 0;
    }

    /**
     * Carries no crash details; the callback only learns that a Java crash was signalled.
     */
    public static int onJavaCrash() {
        try {
            if (callback != null) {
                callback.onJavaCrash();
            }
        } catch (Exception e){
            e.printStackTrace();
        }
        return 0;
    }

    /**
     * Same forwarding pattern: the return value stays 0 whether or not a callback ran.
     */
    public static int onExitOrKill() {
        try {
            if (callback != null) {
                callback.onExitOrKill();
            }
        } catch (Exception e){
            e.printStackTrace();
        }

        return 0;
    }

}
