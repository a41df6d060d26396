// Stand-in for Apache Cordova's CordovaActivity (Cordova is not served): an Activity that reads
// res/xml/config.xml for the start page and the plug-ins to load at start, hosts the page in a
// CordovaWebView and passes its lifecycle on to the web view and those plug-ins.
package org.apache.cordova;

import android.app.Activity;
import android.content.res.XmlResourceParser;
import android.os.Bundle;
import android.util.Log;

import org.xmlpull.v1.XmlPullParser;

import java.util.ArrayList;
import java.util.List;

public class CordovaActivity extends Activity {
    private static final String TAG = "CordovaActivity";

    protected CordovaWebView appView;
    protected String launchUrl;

    /** Class names of the config.xml features marked onload, created with the web view. */
    private final List<String> startupPluginClasses = new ArrayList<>();
    private boolean started;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        loadConfig();
    }

    /**
     * Reads res/xml/config.xml: {@code <content src>} (relative to the app's www assets unless it
     * is a full URL) and {@code <feature>} entries whose {@code onload} param is true.
     */
    protected void loadConfig() {
        int id = getResources().getIdentifier("config", "xml", getPackageName());
        String src = "index.html";
        if (id != 0) {
            XmlResourceParser parser = getResources().getXml(id);
            try {
                String pluginClass = null;
                boolean onload = false;
                for (int type = parser.getEventType(); type != XmlPullParser.END_DOCUMENT; type = parser.next()) {
                    if (type == XmlPullParser.START_TAG) {
                        String name = parser.getName();
                        if ("content".equals(name)) {
                            src = parser.getAttributeValue(null, "src");
                        } else if ("feature".equals(name)) {
                            pluginClass = null;
                            onload = false;
                        } else if ("param".equals(name)) {
                            String paramName = parser.getAttributeValue(null, "name");
                            String value = parser.getAttributeValue(null, "value");
                            if ("android-package".equals(paramName)) {
                                pluginClass = value;
                            } else if ("onload".equals(paramName)) {
                                onload = "true".equals(value);
                            }
                        }
                    } else if (type == XmlPullParser.END_TAG && "feature".equals(parser.getName())) {
                        if (onload && pluginClass != null) {
                            startupPluginClasses.add(pluginClass);
                        }
                    }
                }
            } catch (Exception e) {
                Log.e(TAG, "config.xml could not be read", e);
            } finally {
                parser.close();
            }
        }
        launchUrl = src.contains("://") ? src : "file:///android_asset/www/" + src;
    }

    /** Creates the web view with the start-up plug-ins and shows it. */
    protected void init() {
        List<CordovaPlugin> plugins = new ArrayList<>();
        // Only onload plug-ins are ever created in this stub; Cordova creates the others on their
        // first call from the page.
        for (String className : startupPluginClasses) {
            try {
                plugins.add((CordovaPlugin) Class.forName(className).newInstance());
            } catch (Exception e) {
                Log.e(TAG, "plug-in " + className + " could not be created", e);
            }
        }
        appView = new CordovaWebView(this, plugins);
        setContentView(appView.getView());
        if (started) {
            appView.handleStart();
        }
    }

    public void loadUrl(String url) {
        if (appView == null) {
            init();
        }
        appView.loadUrl(url);
    }

    @Override
    protected void onStart() {
        super.onStart();
        started = true;
        if (appView != null) {
            appView.handleStart();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (appView != null) {
            appView.handleResume();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (appView != null) {
            appView.handlePause();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        started = false;
        if (appView != null) {
            appView.handleStop();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (appView != null) {
            appView.handleDestroy();
        }
    }
}
