/*
 * Shows a full-screen product page in a WebView and carries its WeChat payment between page script
 * and the app. The constructor works out buy mode and quantity and subscribes to the event bus for
 * order status. onCreate loads a small bootstrap page that writes account, auth, order and mode
 * values into local storage and then moves on to the shop page. Each finished page gets a script
 * that routes window.close and XQLivePlugin.pay to this dialog. pay hands the order's WeChat
 * fields to SocialManager, later OrderStatusEvents call the callbacks the page registered, and
 * onStop destroys the WebView and ends the subscription.
 */
package tv.evnono.fiesta.ui.dialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.google.gson.Gson;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;

import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

import tv.evnono.fiesta.BuildConfig;
import tv.evnono.fiesta.payment.OrderStatusEvent;
import tv.evnono.fiesta.config.AppConfig;
import tv.evnono.fiesta.rx.EventBus;
import tv.evnono.fiesta.data.AccountManager;
import tv.evnono.fiesta.data.model.live.shop.Product;
import tv.evnono.fiesta.social.SocialManager;
import tv.evnono.fiesta.social.data.SnsType;
import tv.evnono.fiesta.social.data.pay.PayRequest;

/**
 * Dialog showing a product page in a web view and handling its WeChat payment.
 */
public class ProductPayDialog extends Dialog {
    private WebView webView;
    private ViewGroup.MarginLayoutParams layoutParams;

    private Product product;
    private int quantity;
    /**
     * True only when the product has no model choice and a nonzero quantity was passed in. It
     * selects buy or detail for the xq.to storage entry.
     */
    private boolean buyMode;

    /**
     * Subscribed in the constructor rather than in onCreate, so events are received from
     * construction until onStop disposes of it.
     */
    private final Disposable payDisposable;

    public ProductPayDialog(Context context, Product product, int quantity) {
        super(context);

        this.product = product;
        this.quantity = quantity;
        // Evaluated before the default below, so a quantity of 0 always gives detail mode and is
        // then stored as 1.
        buyMode = !this.product.isHasModel() && this.quantity != 0;
        if (this.quantity == 0) {
            this.quantity = 1; //default buy 1 count product
        }

        payDisposable = EventBus.getInstance().getObservable().subscribe((Object object) -> {
                if (object instanceof OrderStatusEvent) {
                    OrderStatusEvent event = (OrderStatusEvent) object;
                    if (webView != null) {
                        // Status 0 and 1 call the page's success callback; any other value calls
                        // the failure callback with an empty string. Events that arrive before
                        // onCreate, while webView is null, are ignored. Both callbacks are the
                        // functions saved by the injected pay wrapper, so they exist only after
                        // the page has called XQLivePlugin.pay.
                        switch (event.getOrderStatus()) {
                            case 1:
                            case 0:
                                webView.loadUrl("javascript:XQLivePlugin.paySuccess()"); //callback
                                break;
                            default:
                                webView.loadUrl("javascript:XQLivePlugin.payFail(\"\")"); //callback
                                break;
                        }
                    }
                }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        Window window = getWindow();
        if (window != null) {
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            window.setDimAmount(0.0f);
        }

        webView = new WebView(getContext());
        // Together with the window attributes below, this makes both the WebView and the dialog
        // window fill the screen.
        layoutParams = new ViewGroup.MarginLayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        setContentView(webView, layoutParams);

        WindowManager.LayoutParams windowParams = getWindow().getAttributes();
        windowParams.width = WindowManager.LayoutParams.MATCH_PARENT;
        windowParams.height = WindowManager.LayoutParams.MATCH_PARENT;
        getWindow().setAttributes(windowParams);

        webView.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);
        // Exposes pay and close to page script under the name XQProduct.
        webView.addJavascriptInterface(this, "XQProduct");

        // Appended to the default user agent; the rosenmontag flavour uses the cch tag instead of
        // xq.
        String userAgentAppend = " xqlive_1.0(xq)";
        if ("rosenmontag".equals(BuildConfig.FLAVOR)) {
            userAgentAppend = " xqlive_1.0(cch)";
        }

        webView.getSettings().setDomStorageEnabled(true);
        String cacheDirPath = getContext().getCacheDir().getAbsolutePath();
        webView.getSettings().setUserAgentString(webView.getSettings().getUserAgentString() + userAgentAppend);
        webView.getSettings().setAppCachePath(cacheDirPath);
        webView.getSettings().setAllowFileAccess(true);
        webView.getSettings().setAppCacheEnabled(true);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                super.onReceivedError(view, request, error);
                dismiss();
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                // Runs for every finished page, including the bootstrap page. Navigating through
                // window.location replaces the page and its globals, so the wrappers have to be
                // installed again each time. The injected XQLivePlugin.pay saves the page's
                // success and failure callbacks as paySuccess and payFail, turns the order into
                // JSON and passes it to XQProduct.pay. window.close is redirected to
                // XQProduct.close.
                super.onPageFinished(view, url);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    view.evaluateJavascript("javascript:" +
                                    "window.close = function() { " +
                                    "XQProduct.close() " +
                                    "};XQLivePlugin = {};" +
                                    "XQLivePlugin.pay = function(onSuccess, onFail, order){" +
                                    "XQLivePlugin.paySuccess = onSuccess;" +
                                    "XQLivePlugin.payFail = onFail;" +
                                    "orderStr = JSON.stringify(order);" +
                                    "XQProduct.pay(orderStr);" +
                                    "}",
                            null);
                } else {
                    view.loadUrl("javascript:" +
                            "window.close = function() { " +
                            "XQProduct.close() " +
                            "};XQLivePlugin = {};XQLivePlugin.pay = function(onSuccess, onFail, order){" +
                            "XQLivePlugin.paySuccess = onSuccess;" +
                            "XQLivePlugin.payFail = onFail;" +
                            "orderStr = JSON.stringify(order);" +
                            "XQProduct.pay(orderStr);" +
                            "}");
                }
            }
        });

        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onCloseWindow(WebView window) {
                super.onCloseWindow(window);
                dismiss(); //dismiss dialog
            }
        });

        // The product JSON goes into a double-quoted script literal, so backslashes are escaped
        // first, then quotes, then slashes. Escaping slashes also keeps any closing script tag
        // inside the text from ending the script early. For example, product {"id":1} with
        // quantity 2 gives {\"goods\":{\"id\":1}, \"quantity\":2}, which the page stores as
        // {"goods":{"id":1}, "quantity":2}.
        String orderInfo = String.format(Locale.getDefault(), "{\\\"goods\\\":%s, \\\"quantity\\\":%d}",
                new Gson().toJson(product).replace("\\", "\\\\").replace("\"", "\\\"").replace("/", "\\/"), quantity);
        AccountManager accountManager = AccountManager.getInstance();
        // The storage writes for account, auth, order and mode come before the navigation line, so
        // the shop page finds them in place when it loads.
        StringBuilder scriptBuilder = new StringBuilder();
        scriptBuilder.append("<html><head><script type=\"text/javascript\">\n")
                .append(accountManager.buildLocalStorageScript(false))
                .append(accountManager.buildAuthScript())
                .append("window.localStorage.setItem(\"xq.god\", \"")
                .append(orderInfo).append("\");\n")
                .append(String.format("window.localStorage.setItem(\"xq.to\", \"%s\");\n", buyMode ? "buy" : "detail"))
                .append(String.format("window.location.href=\"%s\";\n", "https://app.liveshow.example/commerce/"))
                .append("</script></head></html>");
        // Using the shop host as the base URL puts the bootstrap page in the same origin as the
        // shop page, so the local storage written here is the storage the shop page reads.
        webView.loadDataWithBaseURL("https://app.liveshow.example/", scriptBuilder.toString(),
                "text/html", "UTF-8", null);
    }

    @JavascriptInterface
    public void pay(String orderJson) {
        if (AppConfig.logEnabled) {
            Log.d("pay", String.valueOf(orderJson));
        }

        try {
            JSONObject order = new JSONObject(orderJson);
            if (order.has("wxInvokeInfo")) {
                JSONObject wxInvokeInfo = order.getJSONObject("wxInvokeInfo");
                SocialManager.getInstance().pay(getContext(), SnsType.WECHAT, new PayRequest(wxInvokeInfo.getString("partnerid"),
                        wxInvokeInfo.getString("prepayid"), wxInvokeInfo.getString("noncestr"),
                        wxInvokeInfo.getString("sign"), wxInvokeInfo.getLong("timestamp")));
                return; //success
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        webView.loadUrl("javascript:XQLivePlugin.payFail(\"\")"); //callback
    }

    @JavascriptInterface
    public void close() {
        // Script bridge calls arrive off the main thread, so the dismiss call is scheduled on the
        // main thread.
        AndroidSchedulers.mainThread().createWorker().schedule(new Runnable() {
            @Override
            public void run() {
                dismiss();
            }
        });
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (webView != null) {
            webView.destroy();
        }
        // Disposing here stops status events from reaching the page after the dialog has stopped.
        if (payDisposable != null && !payDisposable.isDisposed()) {
            payDisposable.dispose();
        }
    }

    @Override
    public void dismiss() {
        super.dismiss();
    }

    @Override
    public void show() {
        super.show();
    }
}
