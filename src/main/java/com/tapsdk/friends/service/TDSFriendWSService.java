/*
 * Owns the friend-channel WebSocket. It registers with the shared TDSWebSocketService for the
 * friend message type, connects with session headers, and puts each parsed incoming message into a
 * bounded queue. A single worker thread takes queued messages one by one and posts each to the
 * main-thread Handler for HandleMessageService. It then waits on lock until the handling callback
 * calls doNextMessage or five seconds pass, so each message gets up to five seconds before the
 * next is sent. Connection events (opened, disconnected, 401 error) skip the queue and go straight
 * to the Handler with no callback. hasOffline is set by disconnect, cleared by connect and
 * checkConnection, and stops the worker loop.
 */
package com.tapsdk.friends.service;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import com.tapsdk.bootstrap.account.TDSUser;
import com.tapsdk.friends.Callback;
import com.tapsdk.friends.TDSFriendCommonCore;
import com.tapsdk.friends.TDSFriendsPlatform;
import com.tapsdk.friends.entities.TDSFriendMessage;
import com.tapsdk.friends.exceptions.TDSFriendError;
import com.tapsdk.friends.utils.LogUtil;
import com.tds.common.entities.TapConfig;
import com.tds.common.websocket.TDSWebSocketService;
import com.tds.common.websocket.WebSocketEventListener;
import com.tds.common.websocket.WebSocketMessage;

import java.net.HttpURLConnection;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;

public class TDSFriendWSService implements WebSocketEventListener {
    /**
     * Handler codes: MESSAGE_SYMBOL carries a queued message whose handling releases the worker,
     * MESSAGE_RESTART_HANDLER restarts the worker after a delay, and MESSAGE_SYNC_SYMBOL carries a
     * connection event handled with no callback.
     */
    private final static int MESSAGE_SYMBOL = 1537;

    private final static int MESSAGE_RESTART_HANDLER = 1539;
    private final static int MESSAGE_SYNC_SYMBOL = 1541;

    enum Single {
        INSTANCE;

        TDSFriendWSService service = new TDSFriendWSService();
    }


    private final TDSWebSocketService webSocketService;
    /**
     * Suffix for worker thread names, incremented for each new thread.
     */
    private int threadIndex = 0;
    private Thread addressThread;
    private Runnable handleRunnable;
    /**
     * connectedTime and disconnectTime hold System.currentTimeMillis() values; zero means the
     * event has not happened yet.
     */
    private long connectedTime = 0L;
    private long disconnectTime = 0L;
    /**
     * Set by disconnect; the worker checks it before each take and exits when it is true.
     */
    private boolean hasOffline = false;
    /**
     * Starts true, so even a close before the first open reports a disconnected event.
     */
    private boolean lastConnected = true;

    /**
     * Capacity 500 with fair ordering; onMessage uses offer, so when the queue is full a new
     * message is dropped instead of blocking the socket thread.
     */
    private final ArrayBlockingQueue<TDSFriendMessage> messageArrayBlockingQueue;
    private final Object lock;
    /**
     * Bound to the main looper, so all message handling and restart scheduling run on the UI
     * thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.what == MESSAGE_SYMBOL) {
                TDSFriendMessage message = (TDSFriendMessage) msg.obj;
                HandleMessageService.getInstance().handleMessage(message, getDefaultCallback());
            } else if (msg.what == MESSAGE_RESTART_HANDLER) {
                // Restarts the worker three seconds after it was interrupted while a user was
                // still logged in and the service was still online.
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        startHandleMessage();
                    }
                }, 3000);

            } else if (msg.what == MESSAGE_SYNC_SYMBOL) {
                HandleMessageService.getInstance().handleMessage((TDSFriendMessage) msg.obj, null);
            }

        }
    };

    /**
     * Built once through the enum singleton; registering here means onMessage can be called as
     * soon as the socket delivers friend-type messages.
     */
    private TDSFriendWSService() {
        webSocketService = TDSWebSocketService.getInstance();
        webSocketService.registerMessageListener(WebSocketMessage.Type.MESSAGE_TYPE_TAP_FRIEND, this);
        messageArrayBlockingQueue = new ArrayBlockingQueue<>(500, true);
        lock = new Object();
        initRunnable();
    }

    public static TDSFriendWSService getInstance() {
        return Single.INSTANCE.service;
    }


    /**
     * Returns null when the config, the current user or its session token is missing; connect
     * passes that null straight to the builder.
     */
    private Map<String, String> getSocketHeads() {
        TapConfig tapConfig = TDSFriendCommonCore.getInstance().getTapConfig();

        if (tapConfig == null || TDSUser.getCurrentUser() == null || TextUtils.isEmpty(TDSUser.getCurrentUser().getSessionToken())) {
            LogUtil.loge("try to start webSocket but tapConfig or currentUser is invalid config = " + tapConfig);
            return null;
        }

        Map<String, String> heads = new HashMap<>();
        heads.put("X-LC-Session", TDSUser.getCurrentUser().getSessionToken());
        heads.put("X-LC-Id", tapConfig.clientId);
        heads.put("X-LC-Key", tapConfig.clientToken);

        return heads;
    }


    /**
     * Clearing hasOffline after setting the URL lets a worker started on the next onOpen run its
     * loop instead of exiting at once.
     */
    public void connect(String url) {
        TDSWebSocketService.WebSocketConfig webSocketConfig = TDSWebSocketService.WebSocketConfigBuilder.getBuilder()
                .heads(getSocketHeads())
                .build();

        webSocketService.setDestUrl(url, webSocketConfig);
        hasOffline = false;
    }

    /**
     * hasOffline is set before the interrupt so that the worker's catch sees it and schedules no
     * restart; the queue is then cleared so old messages are not handled after a reconnect.
     */
    public void disconnect() {
        try {
            hasOffline = true;
            if (addressThread != null && addressThread.isAlive()) {
                addressThread.interrupt();
            }
            messageArrayBlockingQueue.clear();
            webSocketService.reset();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }


    public void checkConnection() {
        webSocketService.checkConnection();
        hasOffline = false;
    }


    /**
     * Starts a worker if none is alive before queuing the connected event, so messages that arrive
     * right after the open are processed.
     */
    @Override
    public void onOpen() {
        LogUtil.logd("webSocket open");
        connectedTime = System.currentTimeMillis();
        startHandleMessage();
        Message message = handler.obtainMessage();
        message.what = MESSAGE_SYNC_SYMBOL;
        message.obj = TDSFriendMessage.createConnectedMessage();
        handler.sendMessage(message);
        lastConnected = true;

    }

    @Override
    public void onClose(int code, String reason, boolean remote) {
        LogUtil.logd("webSocket onClose code = " + code + " reason=" + reason + " remote = " + remote);
        disconnectTime = System.currentTimeMillis();
        // A close reason containing 401 is treated as an auth failure: a 401 connect error is
        // reported and the service disconnects without retrying.
        if (!TextUtils.isEmpty(reason) && reason.contains("401")) {
            Message message = handler.obtainMessage();
            message.what = MESSAGE_SYNC_SYMBOL;
            message.obj = TDSFriendMessage.createConnectErrorMessage(HttpURLConnection.HTTP_UNAUTHORIZED, reason);
            handler.sendMessage(message);
            disconnect();
        } else {
            // For any other close, a delayed reconnect is requested only while the platform
            // run-state check passes.
            if (TDSFriendsPlatform.getInstance().checkRunState()) {
                webSocketService.retryConnectWithDelay();
            }
            // Reports disconnected only on the first close after a connection, so repeated failed
            // retries do not repeat the event.
            if (lastConnected) {
                Message message = handler.obtainMessage();
                message.what = MESSAGE_SYNC_SYMBOL;
                message.obj = TDSFriendMessage.createDisconnectedMessage();
                handler.sendMessage(message);
            }
        }

        lastConnected = false;
    }

    @Override
    public void onMessage(String string) {
        LogUtil.logd("webSocket onMessage " + string);
        TDSFriendMessage message = TDSFriendMessage.parseMessage(string);
        // Messages parsed with a negative type are dropped and never reach the worker.
        if (message.getType() > -1) {
            messageArrayBlockingQueue.offer(message);
        }
    }

    @Override
    public void onError(Exception e) {
        LogUtil.logd("webSocket onError " + e.getMessage());
        // Only records the time; reconnection is handled in onClose.
        disconnectTime = System.currentTimeMillis();
    }


    public long getConnectedTime() {
        return connectedTime;
    }


    public long getDisconnectTime() {
        return disconnectTime;
    }


    private void initRunnable() {
        // Built once; every new worker thread runs this same Runnable.
        if (handleRunnable == null) {
            handleRunnable = new Runnable() {
                @Override
                public void run() {
                    // The loop ends when hasOffline is seen at the top or when the thread is
                    // interrupted; if hasOffline is set while the worker is blocked in take(), it
                    // is noticed only after the next message or an interrupt.
                    while (true) {
                        try {
                            if (hasOffline) {
                                break;
                            }
                            // take() blocks outside the lock, so doNextMessage never waits on
                            // an idle worker.
                            TDSFriendMessage message = messageArrayBlockingQueue.take();
                            synchronized (lock) {
                                LogUtil.logd(" ------webSocket handleMessage -------");
                                // Sent while holding the lock: its handling can notify only once
                                // wait() has released the lock, so the notify is not lost.
                                Message messageResult = handler.obtainMessage();
                                messageResult.what = MESSAGE_SYMBOL;
                                messageResult.obj = message;
                                handler.sendMessage(messageResult);
                                // wait until the message is handled or the timeout passes
                                lock.wait(5000);
                            }
                        } catch (InterruptedException e) {
                            // An interrupt ends this worker; a replacement is scheduled only when
                            // a user is logged in and disconnect has not set hasOffline.
                            LogUtil.logd("----handle message interrupt----");
                            if (TDSUser.getCurrentUser() != null && !hasOffline) {
                                handler.sendEmptyMessage(MESSAGE_RESTART_HANDLER);
                            }
                            break;
                        }
                    }
                }
            };
        }
    }


    /**
     * Starts a new worker only if none exists, the current one is flagged interrupted, or it has
     * ended; otherwise the running worker keeps serving the queue.
     */
    public void startHandleMessage() {
        LogUtil.logd(" webSocket startHandleMessage");

        if (addressThread == null || addressThread.isInterrupted() || !addressThread.isAlive()) {
            LogUtil.logd(" webSocket startHandleMessage start new thread origin = " + (addressThread == null ? "null" :
                    (addressThread.isInterrupted() ? "interrupted" : " not alive")));
            if (addressThread != null) {
                LogUtil.logd(" current thread state is " + addressThread.getState());
            }
            addressThread = new Thread(handleRunnable);
            addressThread.setName("webSocketThread" + (threadIndex));
            threadIndex++;
            addressThread.start();
        }
    }

    /**
     * Releases the worker early, so the next message is sent without waiting out the full five
     * seconds.
     */
    private void doNextMessage() {

        try {
            // Takes the lock, which the worker holds from sending a message until its wait(), so
            // the notify reaches that wait; a worker in take() holds no lock and is not notified.
            if (addressThread != null) {
                LogUtil.logd("---release address thread lock---");
                synchronized (lock) {
                    lock.notify();
                }
            } else {
                LogUtil.logd("---cancel release address thread lock ---");
            }

        } catch (Exception e) {
            LogUtil.loge("websocket release lock error e=" + e.getMessage());
        }
    }

    /**
     * Each call returns a new callback; success and failure both release the worker, so a failing
     * message does not hold up the queue longer than its handling.
     */
    private Callback getDefaultCallback() {
        return new Callback() {
            @Override
            public void onSuccess(Object result) {
                doNextMessage();
            }

            @Override
            public void onFail(TDSFriendError error) {
                LogUtil.logd("handle ws message error : " + error);
                doNextMessage();
            }
        };
    }


}
