/*
 * Builds the HTTP stack that every API service here uses, once per process in a static
 * initializer: base URLs chosen by build type, a custom DNS lookup backed by HostResolver with a
 * system fallback, one OkHttpClient, and four Retrofit instances that share it. Each request
 * passes through a network interceptor that adds device and session headers. Each response goes to
 * handleErrorResponse, which reads a copy of the body for an errCode payload and turns known codes
 * into logout or retry events and toasts. A returned Authorization header replaces the one in
 * AccountManager, so later requests send it, and the service getters build their Retrofit proxies
 * on first use.
 */
package tv.evnono.fiesta.network.http;

import android.net.Proxy;
import android.os.Build;
import android.util.Log;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.jakewharton.retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import java.io.EOFException;
import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.charset.Charset;
import java.nio.charset.UnsupportedCharsetException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import okhttp3.Dns;
import okhttp3.Interceptor;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.logging.HttpLoggingInterceptor;

import okio.Buffer;
import okio.BufferedSource;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

import tv.evnono.fiesta.BuildConfig;
import tv.evnono.fiesta.XQApp;
import tv.evnono.fiesta.api.events.LogoutEvent;
import tv.evnono.fiesta.api.events.OnlineRetryEvent;
import tv.evnono.fiesta.rx.EventBus;
import tv.evnono.fiesta.config.AppConfig;
import tv.evnono.fiesta.config.R;
import tv.evnono.fiesta.data.AccountManager;
import tv.evnono.fiesta.data.DeviceInfo;
import tv.evnono.fiesta.data.model.ErrorResponse;

public final class ApiClient {
    /**
     * Base URLs for the four Retrofit instances, assigned only in the static block from the build
     * type.
     */
    private static String lbUrl;
    private static String appUrl;
    private static String secureAppUrl;
    private static String liveUrl;

    /**
     * Resolver the custom Dns consults before the system lookup; the static block also configures
     * and warms it.
     */
    private static HostResolver hostResolver;

    /**
     * Gson used for Retrofit conversion; handleErrorResponse parses error bodies with a fresh
     * default Gson instead.
     */
    private static Gson gson;
    /**
     * Source and sink of the Authorization header: it is read before each request and overwritten
     * when a response carries a new one.
     */
    private static AccountManager userSession;

    /**
     * A single client shared by all four Retrofit instances, so they share interceptors, timeouts
     * and DNS lookup.
     */
    private static OkHttpClient httpClient;
    private static Retrofit appRetrofit;
    private static Retrofit secureAppRetrofit;
    private static Retrofit lbRetrofit;
    private static Retrofit liveRetrofit;

    /*presented services*/
    private static ConfigAPI configApi;
    /**
     * Each service field stays null until its getter first builds it.
     */
    private static LoginAPI loginApi;
    private static UserAPI userApi;
    private static LiveAPI liveApi;
    private static KmAPI kmApi;
    private static LbAPI lbApi;
    private static PropsAPI propsApi;
    private static PaymentAPI paymentApi;

    /**
     * Default charset for decoding error bodies when the response has no Content-Type, or one
     * without a charset parameter.
     */
    private final static Charset utf8Charset = Charset.forName("UTF-8");

    static {
        // The beta build type points all four base URLs at one plain-HTTP host, while every other
        // build uses separate HTTPS hosts for the load-balancer, app and live endpoints.
        if (BuildConfig.BUILD_TYPE.equals("beta")) {
            lbUrl = "http://203.0.113.10:8080/";
            appUrl = "http://203.0.113.10/app/v1/";
            secureAppUrl = "http://203.0.113.10/app/v1/";
            liveUrl = "http://203.0.113.10/app/v1/";
        } else {
            lbUrl = "https://lb.livehost.example/";
            appUrl = "https://app.livehost.example/app/v1/";
            secureAppUrl = "https://app.livehost.example/app/v1/";
            liveUrl = "https://live.livehost.example/app/v1/";
        }

        // Hosts resolve here.
        hostResolver = HostResolver.getInstance();
        // Using this instance to determine if current phone network has been proxied.
        hostResolver.setValidator(new StringValidator() {
            // The host argument is ignored: every host counts as valid exactly when the device has
            // a system HTTP proxy configured.
            @Override
            public boolean isValid(String host) {
                return hasSystemProxy();
            }
        });

        // Verbose resolver logging in debug builds.
        if (AppConfig.logEnabled) {
            HostResolver.Logger.setEnabled(true);
        }

        // Warm up resolution of the known hosts.
        hostResolver.resolve("app.livehost.example");
        hostResolver.resolve("lb.livehost.example");
        hostResolver.resolve("rtc.livehost.example");
        hostResolver.resolve("mqtt.livehost.example");

        // API client fields initial.
        gson = new GsonBuilder()
                .setVersion(1.0) // Field#version
                .setDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'")
                .create();

        userSession = AccountManager.getInstance();

        // Logs full request and response bodies; it is attached only in log-enabled builds and
        // only as an application interceptor, so it does not see the headers added by the network
        // interceptor below.
        HttpLoggingInterceptor logInterceptor = new HttpLoggingInterceptor();
        logInterceptor.setLevel(HttpLoggingInterceptor.Level.BODY);

        OkHttpClient.Builder httpBuilder = new OkHttpClient.Builder();
        // Lookup order: HostResolver first, converting each returned string with
        // InetAddress.getByName, then Dns.SYSTEM if the resolver gave null or an empty list, or if
        // any conversion threw. For example, two strings from the resolver yield two InetAddress
        // entries in the same order, while one failing conversion discards the whole list.
        httpBuilder.dns(new Dns() {
            @Override
            public List<InetAddress> lookup(String hostname) throws UnknownHostException {
                List<InetAddress> addressList = null;

                // Resolve impl.
                List<String> hostAddress = hostResolver.resolve(hostname);
                try {
                    if (hostAddress != null && !hostAddress.isEmpty()) {
                        addressList = new ArrayList<>(hostAddress.size());
                        for (String address : hostAddress) {
                            addressList.add(InetAddress.getByName(address));
                        }
                        return addressList;
                    }
                } catch (Exception ex) {
                    // Falls back to the system resolver below
                    // while the InetAddress#getByName(String) throws exceptions.
                }

                // Using system resolve method while the resolver returns no ips.
                addressList = SYSTEM.lookup(hostname);
                return addressList;
            }
        }).addNetworkInterceptor(new Interceptor() {
            // Cached on the first request so the Android ID is read once for the life of this
            // interceptor, which lives as long as httpClient.
            String deviceId;

            @Override
            public Response intercept(Chain chain) throws IOException {
                // Read on every request, so a token stored from an earlier response is sent on the
                // next one.
                final String authorization = userSession.getAuthorization();

                if (deviceId == null) {
                    deviceId = DeviceInfo.getAndroidId();
                }

                Request.Builder builder = chain.request().newBuilder();
                // addHeader appends, so any value of these names already on the request is kept
                // alongside the new one.
                builder.addHeader("deviceid", deviceId);
                builder.addHeader("appid", XQApp.getApplication().getPackageName());
                builder.addHeader("device", "android");

                if (authorization != null) {
                    builder.addHeader("Authorization", authorization);
                    if (AppConfig.logEnabled) {
                        Log.d("OkHttp", String.format("%s : %s", "Authorization", authorization));
                    }
                }

                // A Content-Type already on the request is left alone; header() here replaces
                // rather than appends.
                if (chain.request().header("Content-Type") == null) {
                    builder.header("Content-Type", "application/json;charset=UTF-8");
                }

                Request request = builder.build();

                Response response;
                // In log-enabled builds the message of a connection failure is also toasted on the
                // main thread, and the exception is still rethrown so the call fails as usual.
                if (AppConfig.logEnabled) {
                    try {
                        response = chain.proceed(request);
                    } catch (IOException ex) {
                        Observable.just(ex.getMessage())
                                .subscribeOn(Schedulers.io())
                                .observeOn(AndroidSchedulers.mainThread())
                                .subscribe(new Consumer<String>() {
                                    @Override
                                    public void accept(String text) throws Exception {
                                        if (text != null) {
                                            Toast.makeText(XQApp.getApplication()
                                                    .getApplicationContext(), text, Toast.LENGTH_SHORT)
                                                    .show();
                                        }
                                    }
                                });
                        throw ex;
                    }
                } else {
                    response = chain.proceed(request);
                }

                // A 401 status posts an OnlineRetryEvent, and handleErrorResponse may post another
                // if the body also carries one of its retry codes.
                switch (response.code()) {
                    case 401:
                        EventBus.getInstance().post(new OnlineRetryEvent());
                        break;
                    default:
                        break;
                }

                // Runs for every response, success or not; the body stays readable for the caller
                // because handleErrorResponse only reads a clone of the buffered bytes.
                handleErrorResponse(response);

                // Update authorization field.
                String authField = response.header("Authorization");
                // A missing header leaves the stored authorization untouched.
                if (authField != null) {
                    userSession.setAuthorization(authField);
                }

                return response;
            }
        });

        // Each of connect, read and write gets a 5-second limit, and OkHttp may retry silently
        // after a connection failure.
        httpBuilder.retryOnConnectionFailure(true)
                .connectTimeout(5, TimeUnit.SECONDS)
                .readTimeout(5, TimeUnit.SECONDS)
                .writeTimeout(5, TimeUnit.SECONDS);

        if (AppConfig.logEnabled) {
            httpBuilder.addInterceptor(logInterceptor);
        }

        httpClient = httpBuilder.build();

        // The same converter and call-adapter factories serve all four Retrofit instances, so
        // every service returns RxJava 2 types and uses the custom Gson.
        GsonConverterFactory gsonConverterFactory = GsonConverterFactory.create(gson);
        RxJava2CallAdapterFactory rxCallAdapterFactory = RxJava2CallAdapterFactory.create(); // RxJava

        appRetrofit = new Retrofit.Builder()
                .client(httpClient)
                .baseUrl(appUrl)
                .addConverterFactory(gsonConverterFactory)
                .addCallAdapterFactory(rxCallAdapterFactory)
                .build();

        // Built from its own base URL, which equals appUrl in both branches of the build-type
        // choice.
        secureAppRetrofit = new Retrofit.Builder()
                .client(httpClient)
                .baseUrl(secureAppUrl)
                .addConverterFactory(gsonConverterFactory)
                .addCallAdapterFactory(rxCallAdapterFactory)
                .build();

        lbRetrofit = new Retrofit.Builder()
                .client(httpClient)
                .baseUrl(lbUrl)
                .addConverterFactory(gsonConverterFactory)
                .addCallAdapterFactory(rxCallAdapterFactory)
                .build();

        liveRetrofit = new Retrofit.Builder()
                .client(httpClient)
                .baseUrl(liveUrl)
                .addConverterFactory(gsonConverterFactory)
                .addCallAdapterFactory(rxCallAdapterFactory)
                .build();
    }

    /**
     * Returns true only when a non-empty, printable body containing the text errCode was parsed as
     * an ErrorResponse. Buffering the whole body with request(Long.MAX_VALUE) and reading a clone
     * leaves the original bytes for the converter. Any exception, such as malformed JSON, is
     * caught and yields false.
     */
    private static boolean handleErrorResponse(Response response) {
        try {
            BufferedSource source = response.body().source();
            source.request(Long.MAX_VALUE); // Buffer the entire body.
            Buffer buffer = source.buffer();
            Charset charset = utf8Charset;
            MediaType contentType = response.body().contentType();
            if (contentType != null) {
                try {
                    // Uses the charset named in Content-Type, or UTF-8 if it names none; an
                    // unknown charset name ends the check with false.
                    charset = contentType.charset(utf8Charset);
                } catch (UnsupportedCharsetException e) {
                    return false;
                }
            }
            if (!isPrintableText(buffer)) {
                return false;
            }
            if (buffer.size() != 0) {
                String data = buffer.clone().readString(charset);
                // A plain substring test: any body containing errCode, even inside another field's
                // text, is parsed as an error.
                if (data.contains("errCode")) {
                    String toastText = null;
                    ErrorResponse error = new Gson().fromJson(data, ErrorResponse.class);

                    // Known codes map to side effects: two post a LogoutEvent, three pick a
                    // localized toast and two post an OnlineRetryEvent; any other code only
                    // reaches the toast rules below.
                    switch (error.errCode) {
                        case 1010006:
                        case 1090003:
                            EventBus.getInstance().post(new LogoutEvent());
                            break;
                        case 1060005:
                            toastText = XQApp.getApplication()
                                    .getString(R.string.living_comment_voice_failed_too_many);
                            break;
                        case 1060006:
                            toastText = XQApp.getApplication()
                                    .getString(R.string.living_comment_voice_failed_forbidden);
                            break;
                        case 1060007:
                            toastText = XQApp.getApplication()
                                    .getString(R.string.living_comment_voice_failed_silent);
                            break;
                        case 1070001:
                        case 1090004:
                            EventBus.getInstance().post(new OnlineRetryEvent());
                            break;
                        default:
                            // Do nothing.
                            break;
                    }

                    // These run after the switch. Log-enabled builds always toast the code and the
                    // description, so code 42 with description busy gives 42:busy. Other builds
                    // toast the description when the server sets showInClient, replacing any
                    // localized text chosen above.
                    if (AppConfig.logEnabled) {
                        toastText = String.format(Locale.getDefault(), "%d:%s", error.errCode, error.errDesc);
                    } else if (error.showInClient) {
                        toastText = error.errDesc;
                    }

                    if (toastText != null) {
                        // observeOn moves delivery to the main thread, since this runs on an
                        // OkHttp thread and a toast must be shown from the main thread.
                        Observable.just(toastText)
                                .subscribeOn(Schedulers.io())
                                .observeOn(AndroidSchedulers.mainThread())
                                .subscribe(new Consumer<String>() {
                                    @Override
                                    public void accept(String text) throws Exception {
                                        Toast.makeText(XQApp.getApplication().getApplicationContext(),
                                                text, Toast.LENGTH_SHORT).show();
                                    }
                                });
                    }

                    // True even when no toast or event resulted, as long as the payload parsed.
                    return true;
                }
            }
        } catch (Exception ex) {
            if (AppConfig.logEnabled) {
                ex.printStackTrace();
            }
        }
        return false;
    }

    /**
     * Text heuristic: examines at most the first 16 code points of a copy of up to 64 bytes and
     * rejects any control character that is not whitespace. For example, a body starting with a
     * NUL byte is rejected, one starting with a newline passes, and an empty buffer passes because
     * the loop exits at once.
     */
    private static boolean isPrintableText(Buffer buffer) throws EOFException {
        try {
            Buffer prefix = new Buffer();
            long byteCount = buffer.size() < 64 ? buffer.size() : 64;
            // Copies instead of reading, so the caller's buffer keeps all its bytes; a 10-byte
            // body copies 10 bytes and a 500-byte body copies 64.
            buffer.copyTo(prefix, 0, byteCount);
            for (int i = 0; i < 16; i++) {
                if (prefix.exhausted()) {
                    break;
                }
                int codePoint = prefix.readUtf8CodePoint();

                if (Character.isISOControl(codePoint) && !Character.isWhitespace(codePoint)) {
                    return false;
                }
            }
            return true;
        } catch (EOFException ex) {
            return false; // Truncated UTF-8 sequence.
        }
    }

    // Lazily created service instances

    public static ConfigAPI getConfigApi() {
        // Each getter builds its service once from one of the four Retrofit instances and returns
        // the cached proxy afterwards.
        if (configApi == null) {
            configApi = appRetrofit.create(ConfigAPI.class);
        }
        return configApi;
    }

    public static LoginAPI getLoginApi() {
        if (loginApi == null) {
            // Login uses the secure app base URL; config, user, live, props and payment use
            // appUrl, KM uses liveUrl and LB uses lbUrl.
            loginApi = secureAppRetrofit.create(LoginAPI.class);
        }
        return loginApi;
    }

    public static UserAPI getUserApi() {
        if (userApi == null) {
            userApi = appRetrofit.create(UserAPI.class);
        }
        return userApi;
    }

    public static LiveAPI getLiveApi() {
        if (liveApi == null) {
            liveApi = appRetrofit.create(LiveAPI.class);
        }
        return liveApi;
    }

    public static KmAPI getKmApi() {
        if (kmApi == null) {
            kmApi = liveRetrofit.create(KmAPI.class);
        }
        return kmApi;
    }

    public static LbAPI getLbApi() {
        if (lbApi == null) {
            lbApi = lbRetrofit.create(LbAPI.class);
        }
        return lbApi;
    }

    public static PropsAPI getPropsApi() {
        if (propsApi == null) {
            propsApi = appRetrofit.create(PropsAPI.class);
        }
        return propsApi;
    }

    public static PaymentAPI getPaymentApi() {
        if (paymentApi == null) {
            paymentApi = appRetrofit.create(PaymentAPI.class);
        }
        return paymentApi;
    }

    /**
     * On API 14 and later this reads the JVM proxy system properties, treating a missing port as
     * -1; older versions ask android.net.Proxy using the application context. It returns true only
     * when a host and a port other than -1 are both found.
     */
    public static boolean hasSystemProxy() {
        String host;
        int port;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            host = System.getProperty("http.proxyHost");
            String portText = System.getProperty("http.proxyPort");
            port = Integer.parseInt(portText != null ? portText : "-1");
        } else {
            host = Proxy.getHost(XQApp.getApplication());
            port = Proxy.getPort(XQApp.getApplication());
        }
        return host != null && port != -1;
    }
}
