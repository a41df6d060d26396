/*
 * Shows a web page for the current live room inside an untitled dialog with a transparent
 * background that cannot be cancelled and starts at 400 by 250 dp. onCreate sets up the WebView,
 * registers this dialog as the page's script object and calls loadPage. loadPage builds the
 * address from the build type, the room state and the answer type. When a page finishes,
 * injectStorage writes device and account values into the page's local storage and calls its init
 * function, and then the page is asked to report its body size back through resize. A load error,
 * a window close from the page, or the page's close call each dismiss the dialog, and onStop
 * destroys the WebView.
 */
package tv.evnono.fiesta.ui.dialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.google.gson.Gson;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import tv.evnono.fiesta.BuildConfig;
import tv.evnono.fiesta.data.AccountManager;
import tv.evnono.fiesta.data.DeviceInfo;
import tv.evnono.fiesta.data.LiveRoomState;
import tv.evnono.fiesta.init.DensityUtils;
import tv.evnono.fiesta.init.Size;

/**
 * Dialog showing the answer card web page of the current live room.
 */
public class AnswerCardDialog extends Dialog {
    /**
     * Created in onCreate. resize, loadPage and injectStorage all dereference it, so none of them
     * may run before onCreate.
     */
    private WebView webView;
    private ViewGroup.MarginLayoutParams layoutParams;
    /**
     * Picks the page variant in buildUrl: 0 selects the teacher page, and any other value selects
     * the student page, which also carries the stream key.
     */
    private int type;

    public AnswerCardDialog(Context context, int answerType) {
        super(context);
        type = answerType;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features have to be requested before setContentView below adds content.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        Window window = getWindow();
        if (window != null) {
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            // A dim amount of zero leaves the screen behind the dialog unchanged, so with the
            // transparent background only the web page shows.
            window.setDimAmount(0.0f);
        }
        // Back presses and outside taps do not close the dialog; only the page or the error path
        // dismisses it.
        setCancelable(false);

        webView = new WebView(getContext());
        // This is only the starting size; resize replaces width and height once the page reports
        // its content size.
        layoutParams = new ViewGroup.MarginLayoutParams(DensityUtils.dpToPx(getContext(), 400.0f),
                DensityUtils.dpToPx(getContext(), 250.0f));
        setContentView(webView, layoutParams);

        webView.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);
        // Exposes the @JavascriptInterface methods resize and close to page script under the name
        // XQAnswerCard.
        webView.addJavascriptInterface(this, "XQAnswerCard");
        webView.getSettings().setDomStorageEnabled(true);
        String cacheDirPath = getContext().getCacheDir().getAbsolutePath();
        webView.getSettings().setAppCachePath(cacheDirPath);
        webView.getSettings().setAllowFileAccess(true);
        webView.getSettings().setAppCacheEnabled(true);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                super.onReceivedError(view, request, error);
                // The request is not checked, so an error on any resource reported here closes the
                // dialog, not only an error on the main page.
                dismiss();
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                // Storage injection and the init call are queued ahead of the size query, so the
                // page is set up before its body is measured.
                injectStorage();

                super.onPageFinished(view, url);

                // evaluateJavascript exists from API 19; older versions run the same script as a
                // javascript: URL.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    webView.evaluateJavascript("javascript:" +
                            "XQAnswerCard.resize(document.body.getBoundingClientRect().width, " +
                            "document.body.getBoundingClientRect().height);", null);
                } else {
                    webView.loadUrl("javascript:XQAnswerCard.resize(document.body.getBoundingClientRect().width, " +
                        "document.body.getBoundingClientRect().height);");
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

        loadPage(false);
    }

    /**
     * Sizes arrive in CSS pixels, are truncated to ints and then scaled by screen density. For
     * example, 320.7 by 180 on a density 2.0 screen becomes 320 by 180 and then 640 by 360 pixels.
     */
    @JavascriptInterface
    public void resize(float width, float height) {
        // called from the page's JS thread; apply the new size on the main thread
        Observable.just(new Size((int)width, (int)height))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe((Size size) -> {
                    // Reuses the params object set in onCreate and sets it again so that the view
                    // is laid out anew.
                    ViewGroup.LayoutParams layoutParams = webView.getLayoutParams();
                    layoutParams.width = (int) (size.getWidth() * getContext().getResources().getDisplayMetrics().density);
                    layoutParams.height = (int) (size.getHeight() * getContext().getResources().getDisplayMetrics().density);
                    webView.setLayoutParams(layoutParams);
                });
    }

    @JavascriptInterface
    public void close() {
        dismiss();
    }

    @Override
    protected void onStop() {
        super.onStop();
        webView.destroy();
    }

    @Override
    public void dismiss() {
        super.dismiss();
    }

    @Override
    public void show() {
        super.show();
    }

    //private methods
    private String buildUrl() {
        String baseUrl;
        // A build type equal to beta or containing Beta selects the test host; all other build
        // types use the production host.
        if (!BuildConfig.BUILD_TYPE.equals("beta") && !BuildConfig.BUILD_TYPE.contains("Beta")) {
            baseUrl = "https://app.liveshow.example/";
        } else {
            baseUrl = "http://203.0.113.10/";
        }

        // The shared room state is read when the URL is built, so the page reflects whichever room
        // is current at load time. getRoom must not return null here.
        LiveRoomState roomState = LiveRoomState.getInstance();
        // The room id fills roomid and the room token fills cardId; the student variant adds the
        // stream key as instanceId.
        return type == 0 ? String.format("%s/sns/biz/answersheet/teacher?roomid=%s&cardId=%s", baseUrl,
                roomState.getRoom().getRoomId(), roomState.getToken())
                :
                String.format("%s/sns/biz/answersheet/student?roomid=%s&cardId=%s&instanceId=%s", baseUrl,
                roomState.getRoom().getRoomId(), roomState.getToken(), roomState.getStreamKey());
    }

    /**
     * With reload true the URL is loaded and then reloaded. onCreate passes false, so only one
     * load happens there.
     */
    private void loadPage(boolean reload) {
        String url = buildUrl();
        webView.loadUrl(url);
        if (reload) {
            webView.reload();
        }
    }

    /**
     * Writes four local storage entries and then calls the page's init. Three of the values are
     * wrapped in escaped quotes so they are stored as JSON strings. The user object is serialized
     * by Gson, and backslashes are escaped before quotes so the added escapes are not doubled. For
     * example, {"a":"b"} becomes {\"a\":\"b\"} inside the literal, and the stored value is the
     * original JSON text.
     */
    private void injectStorage() {
        AccountManager accountManager = AccountManager.getInstance();
        String url = String.format("javascript:" +
                "window.localStorage.setItem(\"xq.d\", \"\\\"%s\\\"\");" +
                "window.localStorage.setItem(\"xq.uid\", \"\\\"%s\\\"\");" +
                "window.localStorage.setItem(\"xq.user\", \"%s\");" +
                "window.localStorage.setItem(\"xq.a\", \"\\\"%s\\\"\");" +
                "init();", DeviceInfo.getAndroidId(), accountManager.getUserId(),
                new Gson().toJson(accountManager.getUser()).replace("\\", "\\\\").replace("\"", "\\\""),
                accountManager.getAuthorizationOrEmpty());

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            webView.evaluateJavascript(url, null);
        } else {
            webView.loadUrl(url);
        }
    }
}
