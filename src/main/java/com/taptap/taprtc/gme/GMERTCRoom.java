/*
 * One voice room on the GME context, optionally with range audio. join gets a token over the
 * network, marks this room as the engine's current room and calls EnterRoom. The engine then
 * forwards context events to OnEvent, which updates joined, the current room and the user set, and
 * passes each event on to the registered callbacks. Range-audio settings (mode, team, position,
 * spatializer) throw when the room was created without range audio. Mode and team are stored only
 * when the context accepts them, so join can apply them again.
 */
package com.taptap.taprtc.gme;

import android.content.Context;
import android.content.Intent;
import android.util.Base64;

import com.taptap.taprtc.Authority;
import com.taptap.taprtc.Config;
import com.taptap.taprtc.RTCUtils;
import com.taptap.taprtc.RoomID;
import com.taptap.taprtc.TapRTCEngine;
import com.taptap.taprtc.TapRTCException;
import com.taptap.taprtc.TapRTCRangeAudioCtrl;
import com.taptap.taprtc.TapRTCRoom;
import com.taptap.taprtc.TeamID;
import com.taptap.taprtc.UserID;
import com.taptap.taprtc.net.TapNetException;
import com.taptap.taprtc.net.TapRTCSyncRequest;
import com.tencent.TMG.ITMGContext;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

public class GMERTCRoom extends TapRTCRoom implements TMGDispatcherBase, TapRTCRangeAudioCtrl {

    private final Config config;
    private final ITMGContext tmgContext;
    /**
     * Filled and emptied only by user-update events; getUsers returns a copy of it.
     */
    private final Set<UserID> allUsers = new CopyOnWriteArraySet<>();
    private final boolean rangeAudio;
    /**
     * The last mode the context accepted, TEAM until changed; join applies it again before
     * entering.
     */
    private RangeAudioMode rangeAudioMode = RangeAudioMode.TEAM;
    private boolean joined;
    private TeamID teamId;
    /**
     * Becomes true once the spatializer model loads and stays true afterwards, so the model is
     * copied and loaded at most once per room.
     */
    private boolean initedSpatializer = false;

    protected GMERTCRoom(ITMGContext tmgContext,
                         TapRTCSyncRequest rtcSyncRequest,
                         Config config,
                         RoomID roomId,
                         boolean rangeAudio) {
        super(roomId, rtcSyncRequest);
        this.config = config;
        this.tmgContext = tmgContext;
        this.rangeAudio = rangeAudio;
    }

    @Override
    public void join(Authority authority) throws TapRTCException {
        // Only one room may be current at a time, so another room that has joined or is joining
        // blocks this one, as does an earlier join of this same room.
        if (((GMERTCEngine) TapRTCEngine.get()).getCurrentRoom() != null) {
            throw new TapRTCException(-5, "You have joined room!");
        }
        TapRTCSyncRequest.JoinRoomResult result;
        try {
            result = rtcSyncRequest.acquireRoomToken(config.userId, roomId, authority.value());
        } catch (TapNetException e) {
            throw new TapRTCException("Get AccessToken failure!", e);
        }
        // GME room profile level: 1 low, 2 standard, 3 high
        int profileLevel;
        // The default branch sits between the cases but only catches profiles other than LOW and
        // HIGH, which map to level 2.
        switch (config.profile) {
            case LOW:
                profileLevel = 1;
                break;
            default:
                profileLevel = 2;
                break;
            case HIGH:
                profileLevel = 3;
                break;
        }
        // In a range-audio room the stored mode is pushed to the context first, and then entry is
        // refused if no team was set through setRangeAudioTeam.
        if (rangeAudio) {
            setRangeAudioMode(rangeAudioMode);
            if (teamId == null) {
                throw new TapRTCException("You must set team_id before enter team room!");
            }
        }
        // The token arrives Base64-encoded; EnterRoom takes the raw bytes.
        byte[] accessToken = Base64.decode(result.token, Base64.DEFAULT);
        ((GMERTCEngine) TapRTCEngine.get()).setCurrentRoom(this);
        // The room is made current before EnterRoom so the engine already routes its enter event
        // here. If EnterRoom returns nonzero, the slot is cleared and the code is thrown through
        // GMEErrorHelper.
        int code = tmgContext.EnterRoom(result.roomId, profileLevel, accessToken);
        if (code != 0) {
            ((GMERTCEngine) TapRTCEngine.get()).setCurrentRoom(null);
            GMEErrorHelper.checkGMEError(code);
        }
    }

    @Override
    public void exit() {
        // Only asks the context to leave; joined, the current room and the onExit callbacks change
        // when the exit event reaches OnEvent.
        tmgContext.ExitRoom();
    }

    @Override
    public boolean enableAudioReceiver(boolean enable) {
        return tmgContext.GetAudioCtrl().EnableAudioRecv(enable) == 0;
    }

    @Override
    public boolean isAudioReceiverEnabled() {
        return tmgContext.GetAudioCtrl().IsAudioRecvEnabled();
    }

    @Override
    public boolean enableUserAudio(UserID userID) {
        // Blocking works on the context's open id. A user with no known open id returns false
        // without touching the context.
        String openId = queryOpenId(userID);
        if (openId == null) return false;
        return tmgContext.GetAudioCtrl().RemoveAudioBlackList(openId) == 0;
    }

    @Override
    public boolean disableUserAudio(UserID userID) {
        String openId = queryOpenId(userID);
        if (openId == null) return false;
        return tmgContext.GetAudioCtrl().AddAudioBlackList(openId) == 0;
    }

    @Override
    public List<UserID> getUsers() {
        return new ArrayList<>(allUsers);
    }

    @Override
    public TapRTCRangeAudioCtrl rangeAudioCtrl() {
        if (!rangeAudio) {
            throw new RuntimeException("This room did not enable range audio!");
        }
        return this;
    }

    @Override
    public synchronized boolean setRangeAudioMode(RangeAudioMode rangeAudioMode) {
        if (!rangeAudio) {
            throw new RuntimeException("This room did not enable range audio!");
        }
        boolean success;
        // Any mode other than TEAM maps to WORLD. The field changes only on success, so
        // getRangeAudioMode reports the last mode the context took.
        if (rangeAudioMode == RangeAudioMode.TEAM) {
            success = tmgContext.SetRangeAudioMode(ITMGContext.ITMG_RANGE_AUDIO_MODE.ITMG_RANGE_AUDIO_MODE_TEAM) == 0;
        } else {
            success = tmgContext.SetRangeAudioMode(ITMGContext.ITMG_RANGE_AUDIO_MODE.ITMG_RANGE_AUDIO_MODE_WORLD) == 0;
        }
        if (success) {
            this.rangeAudioMode = rangeAudioMode;
        }
        return success;
    }

    @Override
    public synchronized boolean setRangeAudioTeam(TeamID teamId) {
        if (!rangeAudio) {
            throw new RuntimeException("This room did not enable range audio!");
        }
        // Like the mode, the team is kept only if the context accepts it, and join needs it to be
        // non-null.
        if (tmgContext.SetRangeAudioTeamID(teamId.value()) == 0) {
            this.teamId = teamId;
            return true;
        }
        return false;
    }

    @Override
    public RangeAudioMode getRangeAudioMode() {
        return rangeAudioMode;
    }

    @Override
    public TeamID getRangeAudioTeam() {
        return teamId;
    }

    @Override
    public boolean updateAudioReceiverRange(int range) {
        if (!rangeAudio) {
            throw new RuntimeException("This room did not enable range audio!");
        }
        return tmgContext.GetRoom().UpdateAudioRecvRange(range) == 0;
    }

    @Override
    public boolean updateSelfPosition(Position position, Forward forward) {
        if (!rangeAudio) {
            throw new RuntimeException("This room did not enable range audio!");
        }
        // With the spatializer active, an orientation is required. Without it, a null forward is
        // sent as three zero vectors for forward, right and up.
        if (isEnableSpatializer() && forward == null) {
            throw new RuntimeException("This room enabled spatializer, but forward is null!");
        }
        if (forward == null) {
            return tmgContext.GetRoom().UpdateSelfPosition(position.toArray(), new float[3], new float[3], new float[3]) == 0;
        } else {
            return tmgContext.GetRoom().UpdateSelfPosition(position.toArray(), forward.axisForward.toArray(), forward.axisRight.toArray(), forward.axisUp.toArray()) == 0;
        }
    }

    @Override
    public synchronized boolean enableSpatializer(boolean enable, boolean applyToTeam) {
        // Loading happens only on the first enable. Disabling, or enabling again after a load,
        // goes straight to EnableSpatializer.
        if (!initedSpatializer && enable) {
            Context context = TapRTCEngine.get().getAndroidContext();
            File file = new File(context.getFilesDir(), "taprtc_gme_spatializer_v1.model");
            if (!file.exists()) {
                // The asset is copied to a .tmp file and then renamed, so the model path exists
                // only once a copy has finished. A failed copy or rename returns false and leaves
                // initedSpatializer false, so a later call tries again.
                File temp = new File(file.getAbsolutePath() + ".tmp");
                try {
                    RTCUtils.copyFileFromAssets(context, "GME_2.8_3d_model.dat", temp);
                    if (!temp.renameTo(file)) {
                        return false;
                    }
                } catch (IOException ignore) {
                    return false;
                }
            }
            initedSpatializer = tmgContext.GetAudioCtrl().InitSpatializer(file.getAbsolutePath()) == 0;
            if (!initedSpatializer) {
                return false;
            }
        }
        return tmgContext.GetAudioCtrl().EnableSpatializer(enable, applyToTeam) == 0;
    }

    @Override
    public boolean isEnableSpatializer() {
        // Reports false until the model has loaded, whatever the context says.
        return initedSpatializer && tmgContext.GetAudioCtrl().IsEnableSpatializer();
    }

    @Override
    public void OnEvent(ITMGContext.ITMG_MAIN_EVENT_TYPE eventType, Intent data) {
        switch (eventType) {
            case ITMG_MAIN_EVENT_TYPE_ENTER_ROOM: {
                // A missing result extra reads as 0 and counts as success. On success the room
                // becomes current again and the range-audio mode is applied again. On failure the
                // current slot is cleared so another join can proceed.
                int result = data.getIntExtra("result", 0);
                if (result == 0) {
                    joined = true;
                    ((GMERTCEngine) TapRTCEngine.get()).setCurrentRoom(this);
                    if (rangeAudio) {
                        setRangeAudioMode(rangeAudioMode);
                    }
                } else {
                    ((GMERTCEngine) TapRTCEngine.get()).setCurrentRoom(null);
                }
                foreachCallback(callback -> {
                    if (result == 0) {
                        joined = true;
                        callback.onEnterSuccess();
                    } else {
                        callback.onEnterFailure(data.getStringExtra("error_info"));
                    }
                });
            }
            break;
            case ITMG_MAIN_EVENT_TYPE_EXIT_ROOM: {
                joined = false;
                ((GMERTCEngine) TapRTCEngine.get()).setCurrentRoom(null);
                foreachCallback(Callback::onExit);
            }
            break;
            case ITMG_MAIN_EVENT_TYPE_ROOM_DISCONNECT: {
                //掉线
                int result = data.getIntExtra("result", 0);
                // Result 10003 is handled like an exit: the current room is cleared and callbacks
                // get onExit. Any other disconnect keeps the room current and reports
                // onDisconnect.
                if (result == 10003) {
                    ((GMERTCEngine) TapRTCEngine.get()).setCurrentRoom(null);
                    foreachCallback(Callback::onExit);
                } else {
                    foreachCallback(Callback::onDisconnect);
                }
            }
            break;
            case ITMG_MAIN_EVENT_TYPE_RECONNECT_SUCCESS: {
                //重连成功
                foreachCallback(Callback::onReConnected);
            }
            break;
            case ITMG_MAIN_EVNET_TYPE_USER_UPDATE: {
                int eventID = data.getIntExtra("event_id", 0);
                String[] openIdList = data.getStringArrayExtra("user_list");
                // A user update without a user list is ignored entirely.
                if (openIdList == null) {
                    return;
                }
                for (String openId : openIdList) {
                    // Each open id is mapped back to a UserID. Event ids other than 1, 2, 5 and 6
                    // leave the user set and the callbacks untouched.
                    UserID userID = queryOpenId(openId);
                    // event ids: 1 user added, 2 user removed, 5 speak start, 6 speak end
                    switch (eventID) {
                        case 1: {
                            allUsers.add(userID);
                            foreachCallback(callback -> callback.onUserEnter(userID));
                        }
                        break;
                        case 5: {
                            // Speak start also passes the receive stream level that the context
                            // reports for that open id.
                            foreachCallback(callback -> callback.onUserSpeakStart(userID, tmgContext.GetAudioCtrl().GetRecvStreamLevel(openId)));
                        }
                        break;
                        case 6: {
                            foreachCallback(callback -> callback.onUserSpeakEnd(userID));
                        }
                        break;
                        case 2: {
                            allUsers.remove(userID);
                            foreachCallback(callback -> callback.onUserExit(userID));
                        }
                        break;
                    }
                }
            }
            break;
            default:
                break;
        }
    }

}
