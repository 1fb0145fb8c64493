/*
 * Receives crash, info and exit notifications that Themis's static on* methods forward once the
 * callback is registered through setCallback.
 */
package com.tds.themis;

/**
 * Themis 回调接口定义
 */
public interface ThemisCallBack {

    public void onNativeCrash(int code,long  log_id);

    public void onInfoReceiver(long watchVal,long log_id);
    public void onJavaCrash();
    public void onExitOrKill();
}
