/*
 * Acts as a process-wide singleton that holds the friends module's shared state and guards each
 * public operation before handing it to a service singleton. init() stores the TapConfig, sets up
 * networking and prefetches the game config. online() then reuses or refetches that config and may
 * open a WebSocket, and offline() tears the socket down and clears the friend caches. Most
 * operations first pass checkInitAndLoginState(), so they fail with initOrLoginError until init()
 * has run and the platform reports a login. Incoming invitation links are held until a listener
 * exists, and clicked share links are tracked so that a click event fires once per link.
 */
package com.tapsdk.friends;

import android.app.Activity;
import android.text.TextUtils;

import com.tapsdk.bootstrap.account.TDSUser;
import com.tapsdk.friends.constants.Constants;
import com.tapsdk.friends.dao.FriendResultCache;
import com.tapsdk.friends.dao.ThirdPartyFriendCache;
import com.tapsdk.friends.entities.GameRichPresenceConfig;
import com.tapsdk.friends.entities.TDSFriendInfo;
import com.tapsdk.friends.exceptions.TDSFriendError;
import com.tapsdk.friends.net.NetUtil;
import com.tapsdk.friends.service.ConfigService;
import com.tapsdk.friends.service.HandleMessageService;
import com.tapsdk.friends.service.RichStateService;
import com.tapsdk.friends.service.SearchFriendService;
import com.tapsdk.friends.service.TDSFriendWSService;
import com.tapsdk.friends.service.TrackEventService;
import com.tapsdk.friends.utils.ShareUtil;
import com.tds.common.entities.TapConfig;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TDSFriendCommonCore {
    /**
     * Flips to true once inside init() and never resets, so a second init() call is ignored. Being
     * volatile makes a write on one thread visible to the checks made on other threads.
     */
    private volatile boolean hasInit = false;
    private TapConfig tapConfig;
    /**
     * Cached game config. getGameConfig() reuses it only while isValid() holds and refetches it
     * otherwise.
     */
    private GameRichPresenceConfig gameRichPresenceConfig;
    private String shareLink;
    /**
     * Holds the last invitation link that arrived before a listener could take it. A newer link
     * overwrites an older one, and registering a listener delivers it.
     */
    private String shareUriCache;
    /**
     * Maps a share URI to the identity it was first recorded with. It is created lazily on the
     * first add, so it stays null until a link is tracked.
     */
    private Map<String,String> trackShareUriCache;

    /**
     * Runs only once. Later calls return at once, even if they pass a different Activity or
     * TapConfig.
     */
    protected void init(Activity activity, TapConfig tapConfig){
        if(hasInit) return;
        this.tapConfig = tapConfig;
        TDSFriendsPlatform.getInstance().setActivity(activity);
        NetUtil.initSkyNet(activity.getApplication(), tapConfig);
        // Set before the config prefetch below. That prefetch passes a null callback, so a failed
        // fetch is dropped and leaves gameRichPresenceConfig null, and online() will then request
        // it again.
        hasInit = true;

        //获取应用配置
        getGameConfig(null);
    }

    /**
     * Needs an earlier init() and a login. The callback succeeds once the config is available,
     * whether or not a WebSocket was opened.
     */
    protected void online(Callback<Void> callback){
        if(!checkInitAndLoginState()){
            if(callback != null){
                callback.onFail(TDSFriendError.initOrLoginError());
            }
            return;
        }

        getGameConfig(new Callback<Void>() {
            @Override
            public void onSuccess(Void object) {

                //建立当前应用的ws链接
                if(gameRichPresenceConfig != null && gameRichPresenceConfig.isValid() && gameRichPresenceConfig.enableWS()){
                    // A socket is opened only when the config is valid and enables WS. Otherwise
                    // online() still reports success below.
                    TDSFriendWSService.getInstance().connect(gameRichPresenceConfig.getWsUrl());
                }

                if(callback != null) callback.onSuccess(null);
            }

            @Override
            public void onFail(TDSFriendError error) {
                if(callback != null) callback.onFail(error);
            }
        });
    }

    /**
     * Performs no init or login check. gameRichPresenceConfig is kept, so a later online() can
     * skip the config request.
     */
    protected void offline(){
        //关闭TDSFriendWS
        TDSFriendWSService.getInstance().disconnect();
        ThirdPartyFriendCache.getInstance().clearCache();
        FriendResultCache.getInstance().clearCache();
    }


    /**
     * Has two paths. With a valid cached config it succeeds at once. Otherwise it asks
     * ConfigService and forwards the result, so the callback may run synchronously or later.
     */
    private void getGameConfig(Callback<Void> callback){

        if(gameRichPresenceConfig != null && gameRichPresenceConfig.isValid()){
            if(callback != null){
                callback.onSuccess(null);
            }
        }else{
            ConfigService.getInstance().getGameConfig(new Callback<GameRichPresenceConfig>() {
                @Override
                public void onSuccess(GameRichPresenceConfig object) {
                    // The fetched object is stored even if it is not valid. The next call then
                    // sees isValid() false and fetches again.
                    gameRichPresenceConfig = object;
                    if(callback != null){
                        callback.onSuccess(null);
                    }
                }

                @Override
                public void onFail(TDSFriendError error) {
                    if(callback != null){
                        callback.onFail(error);
                    }
                }
            });
        }
    }

    /**
     * This method and the three after it share one pattern: a failed init or login check goes to
     * the callback, and otherwise the work passes to RichStateService with the callback.
     */
    protected void setRichPresence(String key, String value, Callback<Void> callback){
        if(!checkInitAndLoginState()){
            if(callback != null){
                callback.onFail(TDSFriendError.initOrLoginError());
            }
            return;
        }

        RichStateService.getInstance().setRichPresence(key, value, callback);
    }

    protected void setRichPresences(Map<String, String> map, Callback<Void> callback){
        if(!checkInitAndLoginState()){
            if(callback != null){
                callback.onFail(TDSFriendError.initOrLoginError());
            }
            return;
        }

        RichStateService.getInstance().setRichPresence(map, callback);
    }

    protected void clearRichPresence(String key, Callback<Void> callback){
        if(!checkInitAndLoginState()){
            if(callback != null){
                callback.onFail(TDSFriendError.initOrLoginError());
            }
            return;
        }
        RichStateService.getInstance().clearRichPresence(key, callback);
    }

    protected void clearRichPresences(List<String> keyArray, Callback<Void> callback){
        if(!checkInitAndLoginState()){
            if(callback != null){
                callback.onFail(TDSFriendError.initOrLoginError());
            }
            return;
        }
        RichStateService.getInstance().clearRichPresences(keyArray, callback);
    }


    /**
     * The three search methods guard the call the same way, then delegate to SearchFriendService.
     */
    protected void searchUserByShortCode(String shortCode, Callback<TDSFriendInfo> callback){
        if(!checkInitAndLoginState()){
            if(callback != null){
                callback.onFail(TDSFriendError.initOrLoginError());
            }
            return;
        }
        SearchFriendService.getInstance().searchByShortCode(shortCode,callback);
    }

    protected void searchUserByNickname(String nickName, ListCallback<TDSFriendInfo> callback){
        if(!checkInitAndLoginState()){
            if(callback != null){
                callback.onFail(TDSFriendError.initOrLoginError());
            }
            return;
        }
        SearchFriendService.getInstance().searchByNickName(nickName,callback);
    }

    protected void searchUserById(String objectId, Callback<TDSFriendInfo> callback){
        if(!checkInitAndLoginState()){
            if(callback != null){
                callback.onFail(TDSFriendError.initOrLoginError());
            }
            return;
        }
        SearchFriendService.getInstance().searchById(objectId, callback);
    }

    /**
     * Registering a listener also replays any invitation link that dispatchShareMessage had to
     * hold back. Passing null clears nothing here and leaves the held link for a later
     * registration.
     */
    protected void registerFriendStatusChangedListener(FriendStatusChangedListener listener){
        HandleMessageService.getInstance().setFriendStatusChangedListener(listener);
        if(shareUriCache != null && listener != null){
            listener.onReceivedInvitationLink(shareUriCache);
            // Cleared after delivery, so the held link reaches only one listener, once.
            shareUriCache = null;
        }
    }

    protected void removeFriendStatusChangedListener(){
        HandleMessageService.getInstance().removeFriendChangeListener();
    }

    public TapConfig getTapConfig() {
        return tapConfig;
    }

    protected void setShareLink(String shareLink) {
        this.shareLink = shareLink;
    }

    public String getShareLink() {
        return shareLink;
    }

    protected void generateFriendInvitationLink(Callback<String> callback){
        generateFriendInvitationLink(null, null, callback);
    }

    /**
     * Checks come in order: first init and login, then a non-empty shareLink set through
     * setShareLink(). Only after both does it build the message from the link, the info, the
     * current user's objectId and the "invitation" type.
     */
    protected void generateFriendInvitationLink(String info, Map<String, Object> config, Callback<String> callback){
        if(!checkInitAndLoginState()){
            if(callback != null){
                callback.onFail(TDSFriendError.initOrLoginError());
            }
            return;
        }

        if(TextUtils.isEmpty(shareLink)){
            if(callback != null){
                callback.onFail(TDSFriendError.invalidParam(shareLink));
            }
            return;
        }

        String newInfo = info;
        // When no info is given, the current user's "nickname" is used. If that is also absent,
        // null info goes to ShareUtil.
        if(TextUtils.isEmpty(newInfo)){
            Object nickObj = TDSUser.currentUser().get("nickname");
            if(nickObj == null){
                newInfo = null;
            }else{
                newInfo = nickObj.toString();
            }
        }

        String identity = TDSUser.getCurrentUser().getObjectId();
        String shareMessage = ShareUtil.generateShareEncodeMessage(shareLink, newInfo, identity, "invitation");
        // Extra entries from config are added to the encoded message as query data.
        shareMessage = ShareUtil.appendQueryData(shareMessage,config);

        if(callback != null){
            callback.onSuccess(shareMessage);
        }

    }

    /**
     * Builds a link through generateFriendInvitationLink(). A failure there, such as no login or
     * an empty shareLink, reaches the callback through onFail.
     */
    protected void sendFriendInvitation(Callback<Boolean> callback) {
        generateFriendInvitationLink(new Callback<String>() {
            @Override
            public void onSuccess(String shareMessage) {
            }

            @Override
            public void onFail(TDSFriendError error) {
                if(callback != null) callback.onFail(error);
            }
        });
    }

    /**
     * Delivers the link straight to the listener only when init, login and a registered listener
     * are all present. Otherwise it keeps the link in shareUriCache for
     * registerFriendStatusChangedListener().
     */
    protected void dispatchShareMessage(String result){
        if(checkInitAndLoginState() && HandleMessageService.getInstance().getFriendStatusChangedListener() != null){
            HandleMessageService.getInstance().getFriendStatusChangedListener().onReceivedInvitationLink(result);
        }else{
            shareUriCache = result;
        }
    }

    protected boolean checkInit(){
        return hasInit;
    }

    /**
     * Returns false before init() without asking the platform. After init() the answer comes from
     * TDSFriendsPlatform.hasLogin().
     */
    protected boolean checkInitAndLoginState(){
        if(hasInit){
          return TDSFriendsPlatform.getInstance().hasLogin();
        }
        return false;
    }

    /**
     * The init and login check runs first. A call made before login with an empty objectId
     * therefore reports initOrLoginError, not invalidParam, and the callback receives at most one
     * failure.
     */
    protected boolean checkLoginStateAndUser(String objectId, Callback callback){
        if(!checkInitAndLoginState()){
            if(callback != null){
                callback.onFail(TDSFriendError.initOrLoginError());
            }
            return false;
        }

        if(TextUtils.isEmpty(objectId)){
            if(callback != null){
                callback.onFail(TDSFriendError.invalidParam("invalid user objectId"));
            }
            return false;
        }

        return true;
    }


    /**
     * Same order as checkLoginStateAndUser, but only rejects a null object. Empty maps or strings
     * pass.
     */
    protected boolean checkLoginStateAndParam(Object obj, Callback callback){
        if(!checkInitAndLoginState()){
            if(callback != null){
                callback.onFail(TDSFriendError.initOrLoginError());
            }
            return false;
        }

        if(obj == null){
            if(callback != null){
                callback.onFail(TDSFriendError.invalidParam("invalid config params"));
            }
            return false;
        }

        return true;
    }


    /**
     * 添加追踪分享链接
     * @param shareUri
     * @param identity
     * @param type
     */
    protected void addTrackShareUri(String shareUri, String identity, Constants.TrackEvent type){
        // Ignores an empty URI or identity. Also, type is read only for a new URI, so a repeated
        // URI never touches it.
        if(TextUtils.isEmpty(shareUri) || TextUtils.isEmpty(identity)) return;

        if(trackShareUriCache == null) trackShareUriCache = new HashMap<>();
        // Each distinct URI is recorded and counted once. For example, adding URI A for identity X
        // and then again for identity Y keeps X and sends one NAME_FRIEND_SHARE_LINK_CLICK event.
        if(!trackShareUriCache.containsKey(shareUri)){
            trackShareUriCache.put(shareUri, identity);
            Map<String,String> params = new HashMap<>();
            params.put("type", type.value);
            sendTrackEvent(Constants.TrackEvent.NAME_FRIEND_SHARE_LINK_CLICK.value, params);
        }
    }

    /**
     * 根据 identity 获取追踪的分享链接
     * @param identity
     * @return
     */
    protected String getTrackShareUri(String identity){
        // Does a linear reverse lookup over the map. If several URIs share an identity, HashMap
        // iteration order decides which one is returned.
        if(TextUtils.isEmpty(identity)) return null;
        if(trackShareUriCache != null){
            for(Map.Entry<String, String> entry: trackShareUriCache.entrySet()){
                if(entry.getValue().equals(identity)){
                    return entry.getKey();
                }
            }
        }

        return null;
    }

    /**
     * 移除分享链接
     * @param shareUri
     */
    protected void removeTrackShareUri(String shareUri){
        // Removing an unknown URI, or removing before anything was tracked, does nothing.
        if(TextUtils.isEmpty(shareUri)) return;
        if(trackShareUriCache != null){
            trackShareUriCache.remove(shareUri);
        }
    }

    protected void sendTrackEvent(String eventType, Map<String, String> properties){
        TrackEventService.getInstance().trackEvent(eventType,properties);
    }

    /**
     * The enum holder builds the instance when the enum is initialised. The JVM runs that
     * initialisation once, so every caller gets the same object.
     */
    public static TDSFriendCommonCore getInstance() {
        return TDSFriendCommonCore.Singleton.INSTANCE.get();
    }

    private enum Singleton {
        INSTANCE;
        private final TDSFriendCommonCore instance;

        Singleton() {
            instance = new TDSFriendCommonCore();
        }

        private TDSFriendCommonCore get() {
            return instance;
        }
    }
}
