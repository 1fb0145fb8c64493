/*
 * Voice engine backed by the GME context. init fetches an app id and an open id through the sync
 * request, initializes the context and routes its callbacks through TMGCallbackDispatcher to this
 * object. Rooms are created on demand. Only the room stored as currentRoom receives events, and
 * GMERTCRoom sets and clears that field while joining and from its own events.
 */
package com.taptap.taprtc.gme;

import android.app.Application;
import android.content.Intent;

import com.taptap.taprtc.Config;
import com.taptap.taprtc.RoomID;
import com.taptap.taprtc.TapRTCEngine;
import com.taptap.taprtc.TapRTCException;
import com.taptap.taprtc.TapRTCRoom;
import com.taptap.taprtc.net.TapNetException;
import com.taptap.taprtc.net.TapRTCSyncRequest;
import com.tencent.TMG.ITMGContext;

public class GMERTCEngine extends TapRTCEngine implements TMGDispatcherBase {

    ITMGContext tmgContext;
    /**
     * Volatile so that getCurrentRoom, which takes no lock, sees the value last written by the
     * synchronized setter.
     */
    volatile GMERTCRoom currentRoom;

    @Override
    public void init(Application context, Config config) throws TapRTCException {
        super.init(context, config);
        TapRTCSyncRequest.InitResult initResult;
        try {
            initResult = rtcSyncRequest.initialize(config.appId,
                    config.appKey,
                    config.userId,
                    config.deviceId);
        } catch (TapNetException e) {
            throw new TapRTCException("Init failure!", e);
        }
        tmgContext = ITMGContext.GetInstance(context);
        tmgContext.SetTMGDelegate(TMGCallbackDispatcher.getInstance());
        // Uninit runs before Init so that a context left initialized earlier is reset first; Init
        // may still report 7015, which the check below accepts.
        tmgContext.Uninit();
        //1. 初始化
        int res = tmgContext.Init(initResult.appId, initResult.openId);
        // 7015: repeated init, treated as success
        if (res != 0 && res != 7015) {
            GMEErrorHelper.checkGMEError(res);
        }
        EnginePollHelper.createEnginePollHelper(false);
        TMGCallbackDispatcher.getInstance().registerSubDispatcher(this);
        audioDevice = new GMEAudioDevice(tmgContext);
    }

    @Override
    public boolean pause() {
        return tmgContext.Pause() == 0;
    }

    @Override
    public boolean resume() {
        return tmgContext.Resume() == 0;
    }

    @Override
    public void destroy() {
        // Teardown runs in the reverse order of init: the poll helper, then the dispatcher
        // registration, then the context.
        EnginePollHelper.destroyEnginePollHelper();
        TMGCallbackDispatcher.getInstance().unregisterSubDispatcher(this);
        tmgContext.Uninit();
    }

    @Override
    public TapRTCRoom acquireRoom(RoomID roomId) {
        roomId.validate();
        return new GMERTCRoom(tmgContext, rtcSyncRequest, config, roomId, false);
    }

    @Override
    public TapRTCRoom acquireRangeAudioRoom(RoomID roomId) {
        roomId.validate();
        return new GMERTCRoom(tmgContext, rtcSyncRequest, config, roomId, true);
    }

    @Override
    public void releaseRoom(TapRTCRoom room) {
    }

    @Override
    public synchronized void OnEvent(ITMGContext.ITMG_MAIN_EVENT_TYPE eventType, Intent data) {
        if (currentRoom != null) {
            GMEEventDispatcher.get().pushEvent(currentRoom, eventType, data);
        }
    }

    public synchronized void setCurrentRoom(GMERTCRoom currentRoom) {
        this.currentRoom = currentRoom;
    }

    @Override
    public GMERTCRoom getCurrentRoom() {
        return currentRoom;
    }
}
