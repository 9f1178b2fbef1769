/*
 * Shows the web page given in the "URL" extra in a WebView with JavaScript on and a bridge object
 * named "Android". Links under ApplicationSetting.URL stay in the view and any other link is
 * passed to an external app. The bridge methods close the screen, show toasts, open nested pages,
 * or check, launch or open the store page for an app, and they report results by storing a value
 * in appCheckCode or m_adID and posting to a Handler. Each handler, running on the thread that
 * created it during construction, calls a page function through a javascript: URL and then resets
 * its field to "".
 */
package com.quavolia.liveclub.ui;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.webkit.JavascriptInterface;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.igaworks.IgawCommon;
import com.quavolia.liveclub.ApplicationSetting;
import com.quavolia.liveclub.R;
import com.quavolia.liveclub.util.Util;

public class WebViewActivity extends Activity {

    WebView webview;

    private ApplicationSetting m_app;

    private String TAG = "WebViewActivity";
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_webview);
        m_app = (ApplicationSetting) getApplicationContext();
        // The URL extra is loaded unchanged at the end of onCreate.
        String w_url = getIntent().getStringExtra("URL");

        webview = (WebView) findViewById(R.id.webview);
        webview.setWebChromeClient(new WebChromeClient());


        webview.addJavascriptInterface(new WebViewCall(), "Android");
        webview.getSettings().setBuiltInZoomControls(false);
        webview.setVerticalScrollbarOverlay(true);
        webview.setWebViewClient(new WebClient());
        webview.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onJsAlert(WebView view, String url, String message,
                                     final JsResult result) {
                return super.onJsAlert(view, url, message, result);
            }

            @Override
            public boolean onJsConfirm(WebView view, String url,
                                       String message, final JsResult result) {
                return super.onJsConfirm(view, url, message, result);
            }

        });

        WebSettings set = webview.getSettings();

        set.setLoadWithOverviewMode(true);
        set.setUseWideViewPort(true);
        set.setJavaScriptEnabled(true);
        set.setPluginState(WebSettings.PluginState.ON_DEMAND);
        set.setSupportZoom (false);
        set.setBuiltInZoomControls(false);
        set.setDisplayZoomControls(false);
        set.setJavaScriptCanOpenWindowsAutomatically(true);
        set.setSupportMultipleWindows(false);
        set.setLoadsImagesAutomatically(true);

        set.setUseWideViewPort(true);
        // No cache is used for loading, and onDestroy clears the cache again.
        set.setCacheMode(WebSettings.LOAD_NO_CACHE);

        webview.loadUrl(w_url);
    }

    @Override
    protected void onResume() {
        super.onResume();
        IgawCommon.startSession(this);
    }
    @Override
    protected void onPause() {
        super.onPause();
        IgawCommon.endSession();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        webview.clearCache(true);
        webview.freeMemory();
    }

    class WebClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Only the app's own pages load here, where the "Android" bridge is exposed; any other
            // link opens in the app that handles it, if there is one.
            if (url.startsWith(ApplicationSetting.URL + "/"))
                view.loadUrl(url);
            else try {
                // With no app to handle the link nothing opens; returning true keeps every link
                // from loading in the view by default.
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
            } catch (ActivityNotFoundException anfe) {
            }
            return true;
        }
    }

    private String appCheckCode = "";
    private Handler handlerWebviewCheckApp = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Escaping lets any code sit inside the single-quoted argument, e.g. "a'b" is passed
            // as getCheckApp('a\'b').
            webview.loadUrl("javascript:getCheckApp('"+escapeJs(appCheckCode)+"')");
            appCheckCode = "";
        }
    };

    private static String escapeJs(String p_value) {
        // String.valueOf turns a null into the text "null", so the loop never sees null.
        String w_value = String.valueOf(p_value);
        StringBuilder w_sb = new StringBuilder(w_value.length());
        for (char c : w_value.toCharArray()) {
            switch (c) {
                case '\\': w_sb.append("\\\\"); break;
                case '\'': w_sb.append("\\'"); break;
                case '"': w_sb.append("\\\""); break;
                default:
                    if (c < 0x20 || c == 0x2028 || c == 0x2029 || c == '<' || c == '>' || c == '%')
                        w_sb.append(String.format("\\u%04x", (int) c));
                    else
                        w_sb.append(c);
            }
        }
        return w_sb.toString();
    }

    private String m_adID = "";

    private Handler handlerGetInstallApp = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // m_adID already holds the full argument list, e.g. "'0', 'ad7'" gives
            // getInstallApp('0', 'ad7').
            webview.loadUrl("javascript:getInstallApp("+m_adID+")");
            m_adID = "";
        }
    };

    private Handler handlerGetInstallCheckApp = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            webview.loadUrl("javascript:getInstallCheckApp("+m_adID+")");
            m_adID = "";
        }
    };

    public class WebViewCall {

        @JavascriptInterface
        public void appclose() {
            finish();
        }
        @JavascriptInterface
        public void MsgToast(String msg) {
            Toast.makeText(WebViewActivity.this, msg, Toast.LENGTH_LONG).show();
        }

        @JavascriptInterface
        public void webViewCall(String url) {
            // Opens the given URL in a new instance of this screen, stacked on top of the current
            // one.
            Intent w_intent = new Intent(WebViewActivity.this, WebViewActivity.class);
            w_intent.putExtra("URL", url);
            startActivity(w_intent);
        }

        @JavascriptInterface
        public void CheckApp(final String p_code) {
            appCheckCode = p_code;
            // The handler runs the page callback on the handler's own thread and then clears the
            // code.
            handlerWebviewCheckApp.sendEmptyMessage(0);
        }

        @JavascriptInterface
        public void InstallApp(String p_packge, String p_AdId) {

            if(Util.getCheckInstallPackage(WebViewActivity.this, p_packge) == true) {
                // '0' tells the page the package is already installed, and '1' that the store was
                // opened for it.
                m_adID = "'0', '"+escapeJs(p_AdId)+"'";
                handlerGetInstallApp.sendEmptyMessage(0);
            } else {
                try {
                    // Falls back to the web store page when no app handles market: URIs.
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + p_packge)));
                } catch (ActivityNotFoundException anfe) {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + p_packge)));
                }

                m_adID = "'1', '"+escapeJs(p_AdId)+"'";
                handlerGetInstallApp.sendEmptyMessage(0);
            }
        }

        @JavascriptInterface
        public void InstallCheckApp(String p_packge, String p_AdId) {

            if(Util.getCheckInstallPackage(WebViewActivity.this, p_packge) == true) {
                // An installed package is launched through its launch intent before the page is
                // told '0'.
                startActivity(getPackageManager().getLaunchIntentForPackage(p_packge));
                m_adID = "'0', '"+escapeJs(p_AdId)+"'";
                handlerGetInstallCheckApp.sendEmptyMessage(0);
            } else {
                try {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + p_packge)));
                } catch (ActivityNotFoundException anfe) {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + p_packge)));
                }

                m_adID = "'1', '"+escapeJs(p_AdId)+"'";
                handlerGetInstallCheckApp.sendEmptyMessage(0);
            }
        }
    }
}
