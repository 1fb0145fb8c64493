package com.tapsdk.moment;

import android.net.Uri;
import android.util.Base64;

import com.tds.common.net.Skynet;
import com.tds.common.net.exception.ServerException;
import com.tds.common.net.util.HttpUtil;
import com.tds.common.reactor.functions.Action1;
import com.tds.common.reactor.rxandroid.schedulers.AndroidSchedulers;
import com.tds.common.reactor.schedulers.Schedulers;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Collections;
import java.util.Map;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Asks the moments server for the signed-in player's notices, with the request signed by the
 * player's MAC access token. One answer per call, on the main thread.
 */
public class NoticeHandler {
    static final String NOTICE_PATH = "/moment/v1/notice";
    private static final SecureRandom RANDOM = new SecureRandom();

    private final NoticeListener listener;

    public interface NoticeListener {
        void onGetNoticeSuccess(String info);

        void onGetNoticeFail(String error);
    }

    private NoticeHandler(NoticeListener listener) {
        this.listener = listener;
    }

    public static NoticeHandler getInstance(NoticeListener listener) {
        return new NoticeHandler(listener);
    }

    /**
     * The server's body goes to onGetNoticeSuccess as it is; a non-2xx reply gives its body and a
     * network failure its message to onGetNoticeFail.
     */
    public void startObserverNotice(String clientId, AccessToken accessToken) {
        String url = TapTapMomentPlatform.getBaseUrl() + NOTICE_PATH;
        Map<String, String> query = Collections.singletonMap("client_id", clientId);
        String authorization;
        try {
            authorization = macAuthorization(accessToken, HttpUtil.buildUrl(url, query));
        } catch (GeneralSecurityException e) {
            listener.onGetNoticeFail(e.getMessage());
            return;
        }
        Skynet.getInstance().getTdsApiClient(TapMoment.SDK_NAME)
                .getAsync(url, query, Collections.singletonMap("Authorization", authorization))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<String>() {
                    @Override
                    public void call(String info) {
                        listener.onGetNoticeSuccess(info);
                    }
                }, new Action1<Throwable>() {
                    @Override
                    public void call(Throwable e) {
                        listener.onGetNoticeFail(e instanceof ServerException
                                ? ((ServerException) e).responseBody : e.getMessage());
                    }
                });
    }

    /**
     * The MAC scheme header: id, timestamp, nonce and the HMAC-SHA1, under the token's key, of
     * timestamp, nonce, method, path with query, host and port, one per line.
     */
    private static String macAuthorization(AccessToken token, String url) throws GeneralSecurityException {
        Uri uri = Uri.parse(url);
        int port = uri.getPort() != -1 ? uri.getPort() : "https".equals(uri.getScheme()) ? 443 : 80;
        String ts = String.valueOf(System.currentTimeMillis() / 1000);
        String nonce = Long.toString(RANDOM.nextLong() & Long.MAX_VALUE, 36);
        String text = ts + "\n" + nonce + "\nGET\n" + uri.getEncodedPath() + "?" + uri.getEncodedQuery() + "\n"
                + uri.getHost() + "\n" + port + "\n\n";
        Mac mac = Mac.getInstance("HmacSHA1");
        mac.init(new SecretKeySpec(token.macKey.getBytes(StandardCharsets.UTF_8), "HmacSHA1"));
        String signature = Base64.encodeToString(mac.doFinal(text.getBytes(StandardCharsets.UTF_8)), Base64.NO_WRAP);
        return "MAC id=\"" + token.kid + "\",ts=\"" + ts + "\",nonce=\"" + nonce + "\",mac=\"" + signature + "\"";
    }
}
