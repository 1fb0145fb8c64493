/*
 * Callback with paired hooks reporting that voice output has started or stopped.
 */
package com.tapsdk.billboard;

public interface OutputStateListener {
    void onPlayVoice();

    void onStopVoice();
}
