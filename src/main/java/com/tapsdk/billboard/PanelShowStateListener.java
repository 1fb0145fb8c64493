/*
 * Single-method callback through which a listener learns that a panel closed.
 */
package com.tapsdk.billboard;

public interface PanelShowStateListener {
    void onClose();
}
