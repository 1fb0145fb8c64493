/*
 * A WebView for payment pages that enables JavaScript and DOM storage and forwards page events to
 * a TDSWebViewClientDelegate. Its constructor installs a chrome client that reports complete
 * loading progress and page titles. It also installs a view client that forwards page start, page
 * finish and URL-loading decisions, and turns network-type load errors into
 * showErrorView(NETWORK_ERROR). Every callback calls the delegate without a null check, so
 * setWebViewClientDelegate must be called before the view loads anything.
 */
package com.tapsdk.payment.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.util.AttributeSet;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.tapsdk.payment.utils.TapPaymentLogger;

public class TapPaymentWebView extends WebView {
    /**
     * These are the error kinds passed to showErrorView: NETWORK_ERROR is 0, and OTHER_ERROR is
     * NETWORK_ERROR + 1, which is 1.
     */
    public static int NETWORK_ERROR = 0;
    public static int OTHER_ERROR = NETWORK_ERROR + 1;

    private static final String TAG = "TapPaymentWebView";

    public interface TDSWebViewClientDelegate {
        void onPageFinished(WebView view, String url);

        void onPageStarted(WebView view, String url);

        void showErrorView(int errorType);

        void onReceivedTitle(String title);

        boolean shouldOverrideUrlLoading(String url);

        void onPageLoadingCompleted();
    }

    public interface TDSWebChromeClientDelegate {
        boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallbackLollipop,
                                  WebChromeClient.FileChooserParams fileChooserParams);

        void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType, String capture);
    }

    TDSWebViewClientDelegate webViewClientDelegate;

    public void setWebViewClientDelegate(TDSWebViewClientDelegate webViewClientDelegate) {
        this.webViewClientDelegate = webViewClientDelegate;
    }

    public TapPaymentWebView(Context context) {
        this(context, null);
    }

    @SuppressLint("SetJavaScriptEnabled")
    public TapPaymentWebView(Context context, AttributeSet attrs) {
        super(context, attrs);

        /*
        WebChromeClient ：用于辅助 WebView 处理 Javascript 的对话框,网站图
        标,网站标题,加载进度等。
        */
        WebChromeClient webChromeClient = new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int progress) {
                super.onProgressChanged(view, progress);
                // Progress runs up to 100, and only the value 100 triggers onPageLoadingCompleted,
                // a signal separate from the view client's onPageFinished.
                if (progress == 100) {
                    // “加载完毕”的回调
                    webViewClientDelegate.onPageLoadingCompleted();
                }
            }

            @Override
            public void onReceivedTitle(WebView view, String title) {
                super.onReceivedTitle(view, title);
                // 标题不是当前 url 时才回调
                if (!getUrl().contains(title)) {
                    webViewClientDelegate.onReceivedTitle(title);
                }
            }
        };

        // The anonymous clients read webViewClientDelegate when a callback fires, not at
        // construction, so a delegate set after the constructor is still used.
        setWebChromeClient(webChromeClient);
        /*
            WebViewClient ：主要帮助 WebView 处理各种通知、请求事件的。如加载
            开始、结束、错误、应用 schema 等。
        */
        WebViewClient webViewClient = new WebViewClient() {
            @SuppressWarnings("deprecation")
            @Override
            public void onReceivedError(WebView webView, int errorCode, String description, String failingUrl) {
                super.onReceivedError(webView, errorCode, description, failingUrl);
                //M = 23
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) return;
                TapPaymentLogger.e("onReceivedError:" + failingUrl);
                if (isNetworkError(errorCode)) {
                    webViewClientDelegate.showErrorView(NETWORK_ERROR);
                }
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                super.onReceivedError(view, request, error);
                // On API 23 and above, a non-null error with a network-type code shows the network
                // error view, and other codes are only logged. Below 23, this branch only logs,
                // and only when the request was for the main frame.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    if (error != null) {
                        TapPaymentLogger.e("onReceivedError:" + error.getErrorCode() + ":" + error.getDescription());
                        //判断错误类型，无网络与其他错误分开
                        if (isNetworkError(error.getErrorCode())) {
                            webViewClientDelegate.showErrorView(NETWORK_ERROR);
                        }
                    }
                } else {
                    if (request.isForMainFrame()) {
                        TapPaymentLogger.e("onReceivedError:isForMainFrame()");
                    }
                }
            }

            // WebView将要发起一个网络请求,根据url返回值： true:截获当前页面，并不在webview显示页面 false：webview加载显示页面
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // The delegate receives only the URL string, not the WebView, and its boolean is
                // returned unchanged.
                return webViewClientDelegate.shouldOverrideUrlLoading(url);

            }

            // onPageFinished() – 在WebView停止加载页面时，这个方法被调用。
            @Override
            public void onPageFinished(WebView view, String url) {
                TapPaymentLogger.d("onPageFinished:" + url);
                super.onPageFinished(view, url);
                webViewClientDelegate.onPageFinished(view, url);
            }

            //onPageStarted() – 在WebView开始加载页面时，这个方法被调用。 参数 url	String：将要被加载的页面的url
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                //在 webview 开始加载页面后调用
                webViewClientDelegate.onPageStarted(view, url);
            }
        };

        // These settings apply to every page this view loads: JavaScript, and DOM storage, which
        // gives pages localStorage and sessionStorage.
        setWebViewClient(webViewClient);

        //获取WebView的各种设置项
        WebSettings webSettings = getSettings();
        //是否支持javascript脚本
        webSettings.setJavaScriptEnabled(true);
        // 是否启用 DOM Storage
        webSettings.setDomStorageEnabled(true);
    }

    /**
     * 判断错误类型，无网络与其他错误分开
     */
    private boolean isNetworkError(int errorCode) {
        // Authentication, connection, SSL handshake, host lookup and proxy authentication failures
        // count as network errors. Any other code, such as ERROR_TIMEOUT, returns false, and at
        // both call sites no error view is then requested.
        return errorCode == WebViewClient.ERROR_AUTHENTICATION
                || errorCode == WebViewClient.ERROR_CONNECT
                || errorCode == WebViewClient.ERROR_FAILED_SSL_HANDSHAKE
                || errorCode == WebViewClient.ERROR_HOST_LOOKUP
                || errorCode == WebViewClient.ERROR_PROXY_AUTHENTICATION;
    }

}
