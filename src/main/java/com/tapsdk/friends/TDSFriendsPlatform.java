/*
 * Decides whether the friends websocket connection should run by combining three conditions: a
 * user is logged in, the app is in the foreground, and a network is available. setActivity keeps a
 * weak reference to one activity and registers a connectivity callback and application lifecycle
 * callbacks. Those callbacks update two static flags that the whole class shares. When resuming
 * the tracked activity or gaining a network makes all three conditions hold, the callbacks ask
 * TDSFriendWSService to check its connection. checkRunState reports the same combined condition on
 * demand.
 */
package com.tapsdk.friends;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkRequest;
import android.os.Bundle;
import android.text.TextUtils;

import com.tapsdk.bootstrap.account.TDSUser;
import com.tapsdk.friends.service.TDSFriendWSService;

import java.lang.ref.WeakReference;
import java.util.HashSet;
import java.util.Set;

public class TDSFriendsPlatform {

    /**
     * A weak reference does not keep the activity alive. Once the activity is collected, get()
     * returns null and the lifecycle checks below match no activity.
     */
    private WeakReference<Activity> activityWeakReference;

    /**
     * Starts true, so the app counts as foreground until the tracked activity is stopped.
     */
    private static boolean currentAppState = true;

    /**
     * Starts false and becomes true only in onAvailable, so no connection check can pass before
     * the first network report.
     */
    private static boolean currentNetworkState = false;

    /**
     * The JVM runs the enum's class initialisation once, on the first getInstance call, so every
     * caller shares one platform object.
     */
    private enum Singleton {
        INSTANCE;
        private final TDSFriendsPlatform instance;

        Singleton() {
            instance = new TDSFriendsPlatform();
        }

    }

    /**
     * 注入 activity，并注册网络与生命周期监听
     */
    protected void setActivity(Activity activity) {
        // A null activity changes nothing: no reference is stored and no callback is registered.
        if (activity != null) {
            this.activityWeakReference = new WeakReference<>(activity);
            // registerNetCallback reads the activity through getActivity, so the reference has to
            // be set on the line above before this call.
            registerNetCallback();
            activity.getApplication().registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {

                @Override
                public void onActivityCreated(Activity activity, Bundle savedInstanceState) {

                }

                @Override
                public void onActivityStarted(Activity activity) {

                }

                @Override
                public void onActivityResumed(Activity activity) {
                    // Lifecycle callbacks fire for every activity in the application. Only the one
                    // stored here, compared by identity, changes the foreground flag.
                    if (activityWeakReference != null && activity == activityWeakReference.get()) {
                        currentAppState = true;
                        // The foreground flag has just been set, so a check happens only when the
                        // user is logged in and a network is up.
                        if (hasLogin() && currentNetworkState) {
                            TDSFriendWSService.getInstance().checkConnection();
                        }
                    }
                }

                @Override
                public void onActivityPaused(Activity activity) {

                }

                @Override
                public void onActivityStopped(Activity activity) {
                    // Stopping only marks the app as background. Nothing here closes the
                    // connection.
                    if (activityWeakReference != null && activity == activityWeakReference.get()) {
                        currentAppState = false;
                    }
                }

                @Override
                public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

                }

                @Override
                public void onActivityDestroyed(Activity activity) {

                }
            });
        }
    }

    /**
     * 获取 activity
     */
    public Activity getActivity() {
        if (activityWeakReference != null) {
            return activityWeakReference.get();
        }
        return null;
    }

    /**
     * 检查状态是否满足连接 ws (前台、有网络、已登录)
     */
    public boolean checkRunState() {
        // Example: with the user logged in and a network available, stopping the tracked activity
        // sets currentAppState to false, and this returns false.
        return hasLogin() && currentAppState && currentNetworkState;
    }

    public boolean hasLogin() {
        // A user object with an empty or null session token does not count as logged in.
        return TDSUser.getCurrentUser() != null && !TextUtils.isEmpty(TDSUser.getCurrentUser().getSessionToken());
    }

    private void registerNetCallback() {
        if (getActivity() != null) {
            ConnectivityManager connectivityManager =
                    (ConnectivityManager) getActivity().getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
            // A request built with no added settings receives callbacks for every network it
            // matches, and the set below tracks each one separately.
            connectivityManager.registerNetworkCallback(new NetworkRequest.Builder().build(), new ConnectivityManager.NetworkCallback() {
                /**
                 * The matched networks reported available and not yet lost.
                 */
                private final Set<Network> networks = new HashSet<>();

                @Override
                public void onAvailable(Network network) {
                    super.onAvailable(network);
                    // The network is added to the set before the flag is set, so a later onLost
                    // sees it counted.
                    networks.add(network);
                    currentNetworkState = true;
                    // currentNetworkState was just set to true, so in effect this requires a login
                    // and the foreground.
                    if (hasLogin() && currentNetworkState && currentAppState) {
                        TDSFriendWSService.getInstance().checkConnection();
                    }
                }

                @Override
                public void onUnavailable() {
                    super.onUnavailable();
                    // This clears the flag without touching the network set.
                    currentNetworkState = false;
                }

                @Override
                public void onLost(Network network) {
                    super.onLost(network);
                    // The flag clears only when no matched network remains. Only a later
                    // onAvailable sets it again.
                    networks.remove(network);
                    currentNetworkState = !networks.isEmpty();
                }
            });
        }
    }

    /**
     * 获取平台实例
     * @return instance
     */
    public static TDSFriendsPlatform getInstance() {
        // The first call triggers the enum initialisation that builds the instance.
        return Singleton.INSTANCE.instance;
    }
}
