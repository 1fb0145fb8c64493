/*
 * Holds process-wide static fields for sandbox runtime state; Themis.initAll checks sandboxContext
 * and sandboxPackageInfo to choose its startup path.
 */
package com.tds.themis;

import android.content.Context;
import android.content.pm.PackageInfo;

/**
 * 沙箱环境中的运行态信息.
 */
public class SandboxRuntimeInfo {

  public static Context sandboxContext;

  public static PackageInfo sandboxPackageInfo;

  public static String sandboxPackageName;

  public static String pluginPackageName;

  public static String sandboxProcessName;

  public static String pluginProcessName;
}
