/*
 * Receives a load's outcome: a failure with a key and code, or a loaded AdItem.
 */
package com.anythink.expressad.advanced.listener;

import com.anythink.expressad.foundation.entity.AdItem;

public interface AdvancedLoadCallback {
    void onFailed(String key, int code);

    void onLoaded(AdItem item, int code);
}
