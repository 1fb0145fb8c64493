/*
 * Contract for storing the shared TapConfig and reporting initialization state.
 */
package com.tds.common;

import com.tds.common.entities.TapConfig;

public interface ITapCommon {

    void init(TapConfig tapConfig);

    TapConfig getTapConfig();

    boolean isInitialized();

}
