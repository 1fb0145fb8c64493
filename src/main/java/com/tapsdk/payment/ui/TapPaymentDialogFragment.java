/*
 * Full-screen dialog hosting a TapPaymentWebView that loads a payment page and turns its
 * navigation into WebPayCallback results. URLs starting with WX_PAY_URL_PREFIX are reloaded with a
 * Referer header. Non-network, non-JavaScript URLs are handed to external apps, and each such
 * hand-off marks orderState as started. A finished page on the entrance URL's host whose hash
 * contains success, fail, cancel or close reports the outcome and closes the dialog after 800 ms.
 * The close button reports userCancel if no hand-off has happened yet and payComplete otherwise.
 * Arguments come from newInstance and are read in onViewCreated before the views are bound.
 */
package com.tapsdk.payment.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Outline;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewOutlineProvider;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.URLUtil;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.tapsdk.payment.R;
import com.tapsdk.payment.utils.TapPaymentLogger;
import com.tds.common.net.util.HttpUtil;
import com.tds.common.utils.ActivityUtils;
import com.tds.common.utils.UIUtils;
import com.tds.common.widgets.HoloThemeHelper;
import com.tds.common.widgets.dialog.SafeDialogFragment;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class TapPaymentDialogFragment extends SafeDialogFragment {

    private static final String ARGUMENT_PAYMENT_URL = "argument_payment_url"; // 玩家充值链接
    private static final String ARGUMENT_WX_AUTHORIZED_DOMAIN_NAME = "argument_wx_authorized_domain_name"; // 微信H5充值授权域名
    private static final String ARGUMENT_IS_OVER_SEA = "argument_is_over_sea"; // 国内版海外版标识

    private ImageView closeButton;
    private TapPaymentWebView containerWebView;
    private ImageView backButton;

    protected LinearLayout netErrorView;
    protected ImageView netErrorImageView;
    protected TextView netErrorTextView;

    /**
     * Receives the payment outcome; set by the caller and cleared in onDestroy, after which no
     * result is reported.
     */
    private WebPayCallback webPayCallback;

    private static final String SCHEMA_WX_PAY = "weixin";
    private static final String SCHEMA_ALI_PAY = "alipays";
    private static final String WX_PAY_URL_PREFIX = "https://wx.tenpay.com";

    public static final String TAG = "TapPaymentDialogFragment";

    private String webEntranceUrl = ""; // 玩家充值链接
    private String wxAuthorizedDomainName = ""; // 微信H5充值授权域名
    /**
     * When false, the WebView background is made transparent in bindView.
     */
    private Boolean isOverSea = false;

    /**
     * Starts at ORDER_STATE_DEFAULT and only moves to ORDER_STATE_STARTED; nothing here resets it.
     */
    private int orderState;

    private static final int ORDER_STATE_DEFAULT = 0; // 未触发支付（用于判定取消支付）
    private static final int ORDER_STATE_STARTED = 1; // 已触发支付（深链拉起支付宝/微信）

    public void setWebPayCallback(WebPayCallback webPayCallback) {
        this.webPayCallback = webPayCallback;
    }

    /**
     * The Bundle is attached before it is filled, which works because setArguments keeps the same
     * object. Empty strings are not stored, and initArguments then falls back to "".
     */
    public static TapPaymentDialogFragment newInstance(String paymentUrl, String wxAuthorizedDomainName) {
        Bundle args = new Bundle();

        TapPaymentDialogFragment fragment = new TapPaymentDialogFragment();
        fragment.setArguments(args);

        if (!TextUtils.isEmpty(paymentUrl)) {
            args.putString(ARGUMENT_PAYMENT_URL, paymentUrl);
        }

        if (!TextUtils.isEmpty(wxAuthorizedDomainName)) {
            args.putString(ARGUMENT_WX_AUTHORIZED_DOMAIN_NAME, wxAuthorizedDomainName);
        }

        return fragment;
    }

    public static TapPaymentDialogFragment newInstance(String paymentUrl, String wxAuthorizedDomainName, boolean isOverSea) {
        TapPaymentDialogFragment res = newInstance(paymentUrl, wxAuthorizedDomainName);
        // getArguments returns the Bundle set by the other overload, so it is not null here.
        res.getArguments().putBoolean(ARGUMENT_IS_OVER_SEA, isOverSea);

        return res;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Overriding onBackPressed with an empty body keeps the back key from closing the dialog;
        // the close button or a result hash closes it instead.
        Dialog dialog = new Dialog(getActivity(), getTheme()) {
            @Override
            public void onBackPressed() {
                //屏蔽物理返回键
            }
        };

        // 需要放在 setContentView() 之前，代表true为没有标题栏
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);

        return dialog;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final int style = STYLE_NO_FRAME; // 无标题
        final int theme = android.R.style.Theme_Material_Dialog_Alert;
        // setStyle takes effect only if called before the dialog is created, so it belongs in
        // onCreate rather than onCreateDialog.
        setStyle(style, theme);
    }

    @Override
    public void onStart() {
        super.onStart();

        Activity activity = this.getActivity();
        // No window setup runs when the activity is gone or the dialog has no window.
        if (ActivityUtils.isActivityNotAlive(activity)) {
            return;
        }

        Dialog dialog = this.getDialog();
        if (dialog == null || dialog.getWindow() == null) {
            return;
        }

        WindowManager.LayoutParams dialogLayoutParams = dialog.getWindow().getAttributes();
        dialogLayoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
        dialogLayoutParams.height = WindowManager.LayoutParams.MATCH_PARENT;

        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        if (getDialog() != null && getDialog().getWindow() != null) {
            Window window = getDialog().getWindow();
            View decorView = window.getDecorView();
            // The display cutout mode exists only from API 28 on. Older versions still get the
            // MATCH_PARENT size applied below.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                dialogLayoutParams.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
                window.setAttributes(dialogLayoutParams);
            }
            int uiOptions = View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
            decorView.setSystemUiVisibility(uiOptions);
        }
        // Writes the MATCH_PARENT width and height back to the window, which makes the dialog fill
        // the screen.
        dialog.getWindow().setAttributes(dialogLayoutParams);

        // Dialog全屏显示
        dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        HoloThemeHelper.fixHoloDialogBlueLine(dialog);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.tappayment_webview_pay, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Order matters: bindView reads isOverSea, so the arguments must be read first; initView
        // then starts the first load.
        initArguments();
        bindView(view);
        initView();
    }

    private void bindView(View view) {
        FrameLayout fl = view.findViewById(R.id.containerFrameLayout);
        // Clips the container to a rectangle with 8 dp rounded corners, recomputed from the view's
        // current size.
        fl.setOutlineProvider(new ViewOutlineProvider() {
            @Override
            public void getOutline(View view, Outline outline) {
                outline.setRoundRect(0, 0, view.getWidth(), view.getHeight(), UIUtils.dp2px(getActivity(), 8f));
            }
        });
        fl.setClipToOutline(true);

        this.containerWebView = view.findViewById(R.id.containerWebView);
        this.closeButton = view.findViewById(R.id.closeButton);
        this.backButton = view.findViewById(R.id.backButton);
        this.backButton.setVisibility(View.GONE);

        this.netErrorView = view.findViewById(R.id.netErrorView);
        this.netErrorImageView = view.findViewById(R.id.netErrorImageView);
        this.netErrorTextView = view.findViewById(R.id.netErrorTextView);
        if (!isOverSea) {
            containerWebView.setBackgroundColor(Color.TRANSPARENT);
        }

        this.backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                containerWebView.goBack();
            }
        });

        // 解决 WebView 硬件加速问题，解决动画及遮罩圆角问题
        containerWebView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);

        // 解决 WebView 背景透明问题
        if (containerWebView.getBackground() != null && !isOverSea) {
            containerWebView.getBackground().setAlpha(0);
        }

        if (closeButton != null) {
            closeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Before any external app was launched, closing counts as a user cancel. After
                    // one, it reports payComplete with an empty URL so the caller checks the
                    // order's real state.
                    if (webPayCallback != null) {
                        if (orderState == ORDER_STATE_DEFAULT) {
                            webPayCallback.userCancel("");
                        } else {
                            webPayCallback.payComplete("");
                        }
                    }
                    dismissIfShowing();
                }
            });
        }

        this.netErrorView.setVisibility(View.GONE);
        // Retry reloads the page currently in the WebView. If it has no URL, the entrance URL is
        // loaded again.
        this.netErrorView.setOnClickListener(v -> {
            String url = containerWebView.getUrl();
            if (url != null && url.length() > 0) {
                netErrorView.setVisibility(View.GONE);
                loadWebView(url);
            } else {
                loadWebView(webEntranceUrl);
            }
        });
    }

    // 初始化参数
    private void initArguments() {
        Bundle arguments = getArguments();
        if (arguments != null) {
            // Missing keys fall back to "" and false, the same values the fields start with.
            this.webEntranceUrl = arguments.getString(ARGUMENT_PAYMENT_URL, "");
            this.wxAuthorizedDomainName = arguments.getString(ARGUMENT_WX_AUTHORIZED_DOMAIN_NAME, "");
            this.isOverSea = arguments.getBoolean(ARGUMENT_IS_OVER_SEA, false);
        }
    }

    // 初始化 WebView
    protected void initView() {
        Activity activity = this.getActivity();
        if (ActivityUtils.isActivityNotAlive(activity)) {
            return;
        }

        containerWebView.setWebViewClientDelegate(new TapPaymentWebView.TDSWebViewClientDelegate() {
            @Override
            public void onPageStarted(WebView view, String url) {
            }

            @Override
            public void onPageLoadingCompleted() {
            }

            @Override
            public void onReceivedTitle(String title) {
            }

            // The error overlay appears only when the current page is on the entrance URL's host,
            // that host is non-empty and the overlay is hidden. Failures on third-party pages
            // therefore leave the page visible.
            @Override
            public void showErrorView(int errorType) {
                Activity activity = getActivity();
                if (ActivityUtils.isActivityNotAlive(activity)) {
                    return;
                }

                if (containerWebView != null && containerWebView.getUrl() != null
                        && !TextUtils.isEmpty(HttpUtil.extractUrlHost(webEntranceUrl)) && HttpUtil.extractUrlHost(containerWebView.getUrl()).equals(HttpUtil.extractUrlHost(webEntranceUrl))
                        && netErrorView.getVisibility() == View.GONE) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // TapPaymentWebView.NETWORK_ERROR selects the network image and text;
                            // any other errorType selects the loading-error pair.
                            netErrorImageView.setImageResource(errorType == TapPaymentWebView.NETWORK_ERROR ? R.drawable.tappayment_img_network_err : R.drawable.tappayment_img_web_loading_err);
                            netErrorTextView.setText(errorType == TapPaymentWebView.NETWORK_ERROR ? R.string.tappayment_network_error_safe_retry : R.string.tappayment_loading_error_retry);
                            netErrorView.setVisibility(View.VISIBLE);
                        }
                    });
                }
            }

            @Override
            public boolean shouldOverrideUrlLoading(final String url) {
                // The page is loaded again by the WebView itself with Referer set to
                // wxAuthorizedDomainName. Returning true stops the original navigation so it is
                // not loaded twice.
                if (isWXH5Pay(url)) {
                    // 微信 H5 支付需要设置 header Referer
                    Map<String, String> header = new HashMap<>();
                    header.put("Referer", wxAuthorizedDomainName);

                    String weChatPayURL = HttpUtil.buildUrl(url, new HashMap<String, String>());

                    containerWebView.loadUrl(weChatPayURL, header);
                    return true;
                }

                // Anything that is neither http(s) nor javascript: is treated as an app scheme. A
                // parse failure returns false so the WebView handles the URL itself.
                if (!URLUtil.isNetworkUrl(url) && !URLUtil.isJavaScriptUrl(url)) {
                    Uri uri = null;
                    try {
                        uri = Uri.parse(url);
                    } catch (Exception e) {
                        return false;
                    }

                    if (uri != null) {
                        // The state is marked before the launch, and startSchemeIntent returns
                        // true even when no app could be opened, so a later close reports
                        // payComplete.
                        orderState = ORDER_STATE_STARTED;
                        return startSchemeIntent(uri);
                    }
                } else {
                    String host = HttpUtil.extractUrlHost(url);
                    String file = HttpUtil.extractUrlFile(url);

                    // A network URL whose host and file contain these substrings is opened through
                    // an external ACTION_VIEW activity instead of inside the WebView. If the
                    // launch fails, the WebView loads it.
                    if (host.contains("tfs.alipay") && file.contains("alipay")) {
                        try {
                            Intent intent = new Intent(Intent.ACTION_VIEW);
                            intent.addCategory(Intent.CATEGORY_BROWSABLE);
                            Uri uri = Uri.parse(url);
                            intent.setData(uri);
                            startActivity(intent);

                            orderState = ORDER_STATE_STARTED;
                            return true;
                        } catch (Exception e) {
                            TapPaymentLogger.e(e.toString());
                            return false;
                        }
                    }
                }
                // Returning false lets the WebView load the URL normally.
                return false;
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                Uri uri = null;
                try {
                    uri = Uri.parse(url);
                } catch (Exception e) {
                    return;
                }

                if (uri != null) {
                    // The close button is made visible on every page that finishes with a parsable
                    // URL.
                    closeButton.setVisibility(View.VISIBLE);

                    // For example, with an entrance URL on host H, a finished page on H whose hash
                    // contains "success" reports payComplete(url). "fail" reports payFail, and
                    // "cancel" or "close" also report payComplete, each followed by a delayed
                    // dismiss. Checks run in that order, so a hash with both "success" and "fail"
                    // counts as success.
                    if (!TextUtils.isEmpty(HttpUtil.extractUrlHost(webEntranceUrl)) && HttpUtil.extractUrlHost(url).equals(HttpUtil.extractUrlHost(webEntranceUrl))) {
                        String hash = HttpUtil.extractUrlHash(url);

                        if (hash != null && hash.length() > 0) {
                            boolean isNeedDismiss = false;
                            if (hash.contains("success")) {
                                isNeedDismiss = true;
                                // 支付完成，抛给外部进行校验
                                if (webPayCallback != null) {
                                    webPayCallback.payComplete(url);
                                }
                            } else if (hash.contains("fail")) {
                                isNeedDismiss = true;
                                if (webPayCallback != null) {
                                    webPayCallback.payFail("web pay fail", url);
                                }
                            } else if (hash.contains("cancel") || hash.contains("close")) {
                                isNeedDismiss = true;
                                if (webPayCallback != null) {
                                    webPayCallback.payComplete(url);
                                }
                            }

                            if (isNeedDismiss) {
                                // 延迟关闭弹窗
                                new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        dismissIfShowing();
                                    }
                                }, 800);
                            }
                        }
                    }
                }
            }
        });

        // The first load; an empty entrance URL loads nothing.
        loadWebView(webEntranceUrl);
    }

    private boolean isDisappear() {
        return getDialog() == null || !getDialog().isShowing();
    }

    /**
     * dismissAllowingStateLoss avoids the IllegalStateException of dismiss after the state is
     * saved. Any other exception is logged rather than thrown.
     */
    private void dismissIfShowing() {
        if (isDisappear()) {
            return;
        }

        try {
            dismissAllowingStateLoss();
        } catch (Exception e) {
            TapPaymentLogger.e(e.getMessage());
        }
    }

    @Override
    public void onConfigurationChanged(Configuration configuration) {
        super.onConfigurationChanged(configuration);
    }

    /**
     * Always returns true, so the WebView never loads the scheme URL itself. When no app handles
     * it, a toast appears only for SCHEMA_WX_PAY and SCHEMA_ALI_PAY; other failures pass silently.
     */
    private boolean startSchemeIntent(final Uri uri) {
        TapPaymentLogger.d("startSchemeIntent:" + uri.toString());

        try {
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            getActivity().startActivity(intent);
        } catch (Exception e) {
            if (e instanceof ActivityNotFoundException) {
                // 本地没有安装支持此 Scheme 的 App
                Activity activity = getActivity();
                if (ActivityUtils.isActivityAlive(activity)) {
                    if (uri.getScheme().equals(SCHEMA_WX_PAY)) {
                        Toast.makeText(activity, R.string.tappayment_wechat_not_installed, Toast.LENGTH_SHORT).show();
                    } else if (uri.getScheme().equals(SCHEMA_ALI_PAY)) {
                        Toast.makeText(activity, R.string.tappayment_alipay_not_installed, Toast.LENGTH_SHORT).show();
                    }
                }
            }
        }

        return true;
    }

    private void loadWebView(String url) {
        Activity activity = this.getActivity();
        if (ActivityUtils.isActivityNotAlive(activity)) {
            return;
        }

        // A null or empty URL is skipped, which leaves the WebView on its current page.
        if (!TextUtils.isEmpty(url))
            containerWebView.loadUrl(url);
    }

    public static boolean isWXH5Pay(String url) {
        if (TextUtils.isEmpty(url)) {
            return false;
        }

        // Lowercasing with Locale.US lets an upper-case URL match the prefix, whatever the device
        // locale.
        return url.toLowerCase(Locale.US).startsWith(WX_PAY_URL_PREFIX);
    }

    @Override
    public void onDestroy() {
        webPayCallback = null;
        super.onDestroy();
    }

    public interface WebPayCallback {
        void payComplete(String url);

        void userCancel(String message);

        void payFail(String message, String url);
    }
}
