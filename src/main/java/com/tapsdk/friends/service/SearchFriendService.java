/*
 * Looks up users through LeanCloud user queries, either by exact shortId, by a substring of
 * nickname, or by object id. Each found user is then paired with a rich-presence state from
 * RichStateService, and the pair is delivered to the caller as a TDSFriendInfo. Each public method
 * first rejects an empty argument through callback.onFail and returns without querying. Results
 * arrive on an RxJava Observer. A query error is wrapped with TDSFriendError.throwError, while a
 * rich-state failure is passed through unchanged. Every callback use is null-checked, so with a
 * null callback a search still runs but delivers nothing.
 */
package com.tapsdk.friends.service;

import android.text.TextUtils;

import cn.leancloud.LCUser;
import cn.leancloud.query.QueryConditions;

import com.tapsdk.bootstrap.account.TDSUser;
import com.tapsdk.friends.Callback;
import com.tapsdk.friends.ListCallback;
import com.tapsdk.friends.entities.TDSFriendInfo;
import com.tapsdk.friends.entities.TDSFriendRichState;
import com.tapsdk.friends.exceptions.TDSFriendError;

import io.reactivex.Observer;
import io.reactivex.annotations.NonNull;
import io.reactivex.disposables.Disposable;

import java.util.ArrayList;
import java.util.List;

public class SearchFriendService {

    /**
     * Enum-held singleton: the JVM creates INSTANCE, and with it the single service, once, when
     * Single is first used.
     */
    enum Single {
        INSTANCE;

        SearchFriendService service = new SearchFriendService();
    }


    public static SearchFriendService getInstance() {
        return Single.INSTANCE.service;
    }


    /**
     * Result path is query, then rich-state lookup, then callback, so success is reported only
     * after both asynchronous steps finish.
     */
    public void searchByShortCode(String shortCode, Callback<TDSFriendInfo> callback) {

        // A null or empty short code fails at once with invalidParam, and no query is sent.
        if (TextUtils.isEmpty(shortCode)) {
            if (callback != null)
                callback.onFail(TDSFriendError.invalidParam(shortCode));
            return;
        }

        QueryConditions queryConditions = new QueryConditions();
        // Exact match on the shortId column.
        queryConditions.whereEqualTo("shortId", shortCode);

        LCUser.strictlyFind(queryConditions)
                .subscribe(new Observer<List<LCUser>>() {
                    // The Disposable is ignored, so the query cannot be cancelled from this
                    // service.
                    @Override
                    public void onSubscribe(@NonNull Disposable d) {

                    }

                    @Override
                    public void onNext(@NonNull List<LCUser> lcUsers) {
                        // No match is reported as a failure, unlike searchByNickName, where no
                        // match is a success with an empty list.
                        if (lcUsers.size() == 0) {
                            if (callback != null) {
                                callback.onFail(TDSFriendError.createError("not found user"));
                            }
                        } else {
                            // Only the first match is used; any further users with the same short
                            // code are dropped.
                            LCUser lcUser = lcUsers.get(0);
                            // The user is delivered only after its rich state arrives;
                            // TDSFriendInfo combines the user cast to TDSUser with that state.
                            RichStateService.getInstance().getFriendRichPresence(lcUser.getObjectId(), new Callback<TDSFriendRichState>() {
                                @Override
                                public void onSuccess(TDSFriendRichState result) {
                                    if (callback != null) {
                                        callback.onSuccess(new TDSFriendInfo(LCUser.cast(lcUser, TDSUser.class), result));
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
                    }

                    @Override
                    public void onError(@NonNull Throwable e) {
                        if (callback != null) {
                            callback.onFail(TDSFriendError.throwError(e));
                        }
                    }

                    // Nothing to do on completion because onNext has already started delivery of
                    // the result.
                    @Override
                    public void onComplete() {

                    }
                });

    }


    public void searchByNickName(String nickName, ListCallback<TDSFriendInfo> callback) {

        // A null or empty nickname fails at once with invalidParam, and no query is sent.
        if (TextUtils.isEmpty(nickName)) {
            if (callback != null)
                callback.onFail(TDSFriendError.invalidParam(nickName));
            return;
        }

        QueryConditions queryConditions = new QueryConditions();
        // whereContains matches any user whose nickname includes the text, so one query can return
        // many users.
        queryConditions.whereContains("nickname", nickName);

        LCUser.strictlyFind(queryConditions)
                .subscribe(new Observer<List<LCUser>>() {
                    @Override
                    public void onSubscribe(@NonNull Disposable d) {

                    }

                    @Override
                    public void onNext(@NonNull List<LCUser> lcUsers) {
                        // No match is a success with an empty list, not a failure.
                        if (lcUsers.size() == 0) {
                            if (callback != null) {
                                callback.onSuccess(new ArrayList<TDSFriendInfo>());
                            }
                        } else {
                            // Ids are collected in query order so that a single batch rich-state
                            // call covers every user.
                            List<String> objectIds = new ArrayList<>();
                            for (LCUser user : lcUsers) {
                                objectIds.add(user.getObjectId());
                            }
                            RichStateService.getInstance().queryFriendsRichPresence(objectIds, new ListCallback<TDSFriendRichState>() {
                                @Override
                                public void onSuccess(List<TDSFriendRichState> result) {
                                    List<TDSFriendInfo> friendInfos = new ArrayList<>();
                                    // Users and states are paired by index, so states must come
                                    // back in the same order as the ids; if fewer come back, for
                                    // example 5 users and 3 states, only the first 3 users are
                                    // returned.
                                    for (int i = 0, length = lcUsers.size(); i < length; i++) {

                                        if (result.size() > i) {
                                            friendInfos.add(new TDSFriendInfo(LCUser.cast(lcUsers.get(i), TDSUser.class), result.get(i)));
                                        }
                                    }
                                    if (callback != null) {
                                        callback.onSuccess(friendInfos);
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
                    }

                    @Override
                    public void onError(@NonNull Throwable e) {
                        if (callback != null) {
                            callback.onFail(TDSFriendError.throwError(e));
                        }
                    }

                    @Override
                    public void onComplete() {

                    }
                });
    }


    /**
     * Same flow as searchByShortCode, but the user is fetched directly by object id instead of
     * through a query.
     */
    public void searchById(String id, Callback<TDSFriendInfo> callback) {
        if (TextUtils.isEmpty(id)) {
            if (callback != null) {
                callback.onFail(TDSFriendError.invalidParam(id));
            }
            return;
        }

        // The rich state is requested with the id the caller passed, not with
        // lcUser.getObjectId(); both name the same user.
        TDSUser.getQuery().getInBackground(id).subscribe(new Observer<LCUser>() {
            @Override
            public void onSubscribe(@NonNull Disposable d) {

            }

            @Override
            public void onNext(@NonNull LCUser lcUser) {

                RichStateService.getInstance().getFriendRichPresence(id, new Callback<TDSFriendRichState>() {
                    @Override
                    public void onSuccess(TDSFriendRichState result) {
                        if (callback != null) {
                            callback.onSuccess(new TDSFriendInfo(LCUser.cast(lcUser, TDSUser.class), result));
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

            // A failed fetch becomes a throwError failure, and no rich-state request is made.
            @Override
            public void onError(@NonNull Throwable e) {
                if (callback != null) {
                    callback.onFail(TDSFriendError.throwError(e));
                }
            }

            @Override
            public void onComplete() {

            }
        });
    }

}
