/*
 * Dispatches incoming friend-change messages to the one registered FriendStatusChangedListener.
 * handleMessage switches on the message type. Friend-request events load the request record
 * through a LeanCloud query and then the other party's profile before notifying. Online,
 * connection and connect-error events notify straight from the message payload. Rich-presence
 * events fetch the friend's current state from RichStateService. The listener is read when each
 * notification fires, so events that arrive with no listener set are dropped. The Callback only
 * signals whether handling finished, and on success it always receives null.
 */
package com.tapsdk.friends.service;

import android.text.TextUtils;

import cn.leancloud.LCFriendshipRequest;
import cn.leancloud.LCObject;
import cn.leancloud.LCQuery;

import com.tapsdk.friends.Callback;
import com.tapsdk.friends.FriendStatusChangedListener;
import com.tapsdk.friends.constants.Constants;
import com.tapsdk.friends.entities.TDSFriendInfo;
import com.tapsdk.friends.entities.TDSFriendMessage;
import com.tapsdk.friends.entities.TDSFriendRichState;
import com.tapsdk.friends.entities.TDSFriendshipRequest;
import com.tapsdk.friends.entities.TDSRichPresence;
import com.tapsdk.friends.exceptions.TDSFriendError;
import com.tapsdk.friends.utils.LogUtil;

import io.reactivex.Observer;
import io.reactivex.annotations.NonNull;
import io.reactivex.disposables.Disposable;

import org.json.JSONObject;

public class HandleMessageService {
    /**
     * Only one listener is held: setting a new one replaces the old. The async branches read this
     * field when their lookup finishes, so a listener removed mid-lookup receives nothing.
     */
    private FriendStatusChangedListener friendStatusChangedListener;

    public static HandleMessageService getInstance() {
        return Single.INSTANCE.service;
    }

    public void setFriendStatusChangedListener(FriendStatusChangedListener friendStatusChangedListener) {
        this.friendStatusChangedListener = friendStatusChangedListener;
    }

    public FriendStatusChangedListener getFriendStatusChangedListener() {
        return friendStatusChangedListener;
    }

    public void removeFriendChangeListener() {
        this.friendStatusChangedListener = null;
    }

    /**
     * The message must be non-null. Types below 0 are skipped entirely, and in that case the
     * callback is never invoked.
     */
    public void handleMessage(final TDSFriendMessage message, final Callback callback) {
        LogUtil.logd(" start handle ws message = " + message);
        //系统消息
        if (message.getType() > -1) {
            switch (message.getType()) {
                case Constants.FriendChangeEvent.FRIEND_REQUEST_NEW:
                case Constants.FriendChangeEvent.FRIEND_REQUEST_DECLINE:
                case Constants.FriendChangeEvent.FRIEND_REQUEST_ACCEPT:
                    // 好友请求消息：2 请求被同意，1 请求被拒绝，其余为新请求
                    if (message.getType() == Constants.FriendChangeEvent.FRIEND_REQUEST_ACCEPT) {
                        //好友关系建立
                        addFriend(message);
                    }
                    // The payload's string form is used as the request id, so getValue() must be
                    // non-null. For an accept, addFriend has already started its own independent
                    // lookup. onFriendAdd and onRequestAccepted can therefore arrive in either
                    // order.
                    getFriendRequestInfo(message.getValue().toString(), message.getType(), new Callback<TDSFriendshipRequest>() {
                        @Override
                        public void onSuccess(TDSFriendshipRequest data) {
                            if (friendStatusChangedListener != null) {
                                // The type is read again from the captured message to choose which
                                // listener method gets the loaded request.
                                if (message.getType() == Constants.FriendChangeEvent.FRIEND_REQUEST_ACCEPT) {
                                    friendStatusChangedListener.onRequestAccepted(data);
                                } else if (message.getType() == Constants.FriendChangeEvent.FRIEND_REQUEST_DECLINE) {
                                    friendStatusChangedListener.onRequestDeclined(data);
                                } else {
                                    friendStatusChangedListener.onNewRequestComing(data);
                                }
                            }
                            if (callback != null) {
                                callback.onSuccess(null);
                            }
                        }

                        @Override
                        public void onFail(TDSFriendError error) {
                            LogUtil.logd(" handle ws message " + message.getType() + " error = " + error);
                            if (callback != null) {
                                callback.onFail(error);
                            }
                        }
                    });
                    break;
                case Constants.FriendChangeEvent.ONLINE:
                    // 好友在线状态
                    boolean isOnline = (boolean) message.getValue();
                    if (friendStatusChangedListener != null) {
                        if (isOnline) {
                            friendStatusChangedListener.onFriendOnline(message.getUserId());
                        } else {
                            friendStatusChangedListener.onFriendOffline(message.getUserId());
                        }
                    }
                    if (callback != null) {
                        callback.onSuccess(null);
                    }
                    break;
                case Constants.FriendChangeEvent.CONNECTED:
                    //ws 已连接
                    if (friendStatusChangedListener != null) {
                        friendStatusChangedListener.onConnected();
                    }
                    if (callback != null) {
                        callback.onSuccess(null);
                    }
                    break;
                case Constants.FriendChangeEvent.DISCONNECTED:
                    if (friendStatusChangedListener != null) {
                        //ws 已断开
                        friendStatusChangedListener.onDisconnected();
                    }
                    if (callback != null) {
                        callback.onSuccess(null);
                    }
                    break;
                case Constants.FriendChangeEvent.CONNECT_ERROR:
                    // ws 连接出错
                    try {
                        if (friendStatusChangedListener != null) {
                            // The payload is parsed as a JSON string such as
                            // {"error_code":5,"error_msg":"x"}. A missing error_code becomes -1.
                            // Parsing happens only when a listener is set. Malformed JSON is
                            // reported through callback.onFail.
                            JSONObject jsonObj = new JSONObject(message.getValue().toString());
                            int errorCode = jsonObj.optInt("error_code", -1);
                            String errorMsg = jsonObj.optString("error_msg");
                            friendStatusChangedListener.onConnectError(errorCode, errorMsg);
                        }
                        if (callback != null) {
                            callback.onSuccess(null);
                        }
                    } catch (Exception e) {
                        if (callback != null) {
                            callback.onFail(TDSFriendError.throwError(e));
                        }
                    }
                    break;
                case Constants.FriendChangeEvent.RICH_PRESENCE_CHANGE:
                    // 好友富状态变化
                    String objectId = message.getUserId();
                    // Reuses the single-user rich-presence query. When it returns null data, the
                    // listener is skipped but success is still reported.
                    RichStateService.getInstance().getFriendRichPresence(objectId, new Callback<TDSFriendRichState>() {
                        @Override
                        public void onSuccess(TDSFriendRichState data) {
                            if (data != null) {
                                TDSRichPresence richPresence = data.getTdsRichPresence();
                                if (friendStatusChangedListener != null) {
                                    friendStatusChangedListener.onRichPresenceChanged(objectId, richPresence);
                                }
                            }
                            if (callback != null) {
                                callback.onSuccess(null);
                            }
                        }

                        @Override
                        public void onFail(TDSFriendError error) {
                            LogUtil.logd(" handle ws message " + message.getType() + " error = " + error);
                            if (callback != null) {
                                callback.onFail(error);
                            }
                        }
                    });
                    break;
                // Unrecognized non-negative types are acknowledged as handled without notifying
                // the listener.
                default:
                    if (callback != null) {
                        callback.onSuccess(null);
                    }
                    break;
            }
        }
    }

    private void getFriendRequestInfo(String requestId, int type, final Callback<TDSFriendshipRequest> callback) {
        // For accept and decline events, the profile loaded is the request's friend side. For a
        // new request, it is the source user.
        boolean requestSource = type != Constants.FriendChangeEvent.FRIEND_REQUEST_NEW;
        if (TextUtils.isEmpty(requestId)) {
            if (callback != null) {
                callback.onFail(TDSFriendError.invalidParam(requestId));
            }
            return;
        }

        LCQuery<LCFriendshipRequest> query = LCFriendshipRequest.getQuery(LCFriendshipRequest.class);

        // Two async steps: fetch the request record by id, then look up the chosen user's profile.
        // A failure at either step ends in callback.onFail.
        query.getInBackground(requestId).subscribe(new Observer<LCFriendshipRequest>() {
            @Override
            public void onSubscribe(@NonNull Disposable d) {
            }

            @Override
            public void onNext(@NonNull final LCFriendshipRequest lcFriendshipRequest) {
                LCObject lcObject = requestSource ? lcFriendshipRequest.getFriend() : lcFriendshipRequest.getSourceUser();
                String userId = lcObject.getObjectId();
                SearchFriendService.getInstance().searchById(userId, new Callback<TDSFriendInfo>() {
                    @Override
                    public void onSuccess(TDSFriendInfo data) {
                        if (callback != null) {
                            callback.onSuccess(new TDSFriendshipRequest(lcFriendshipRequest, data));
                        }
                    }

                    @Override
                    public void onFail(TDSFriendError error) {
                        if (callback != null) {
                            callback.onFail(error);
                        }
                    }
                });
            }

            @Override
            public void onError(@NonNull Throwable e) {
                if (callback != null) {
                    callback.onFail(TDSFriendError.throwError(e));
                }
            }

            // Left empty because the result is delivered from onNext.
            @Override
            public void onComplete() {

            }
        });
    }

    /**
     * Fire-and-forget: lookup failures are ignored. The listener is notified only when a profile
     * is found and a listener is set at that moment.
     */
    private void addFriend(TDSFriendMessage message) {
        String userId = message.getUserId();
        SearchFriendService.getInstance().searchById(userId, new Callback<TDSFriendInfo>() {
            @Override
            public void onSuccess(TDSFriendInfo data) {
                if (data != null && friendStatusChangedListener != null) {
                    friendStatusChangedListener.onFriendAdd(data);
                }
            }

            @Override
            public void onFail(TDSFriendError error) {

            }
        });
    }

    /**
     * Holder enum: the JVM initializes the shared instance once, on first use.
     */
    enum Single {
        INSTANCE;
        HandleMessageService service = new HandleMessageService();
    }
}
