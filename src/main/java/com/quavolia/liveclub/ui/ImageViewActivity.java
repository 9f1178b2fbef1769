/*
 * Displays an image by loading a server viewer page in a WebView, with the "ImageURL" intent extra
 * passed as the page's url query value. JavaScript, zoom controls and wide viewport are on, and
 * caching is off.
 */
package com.quavolia.liveclub.ui;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.igaworks.IgawCommon;
import com.quavolia.liveclub.ApplicationSetting;
import com.quavolia.liveclub.R;

public class ImageViewActivity extends Activity {

	private ApplicationSetting m_app;
	WebView webview;
	String url = "/imageview/imageviewer.php";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_webview);

		m_app = (ApplicationSetting) getApplicationContext();
		
        // The page path is put after ApplicationSetting.URL, then the "ImageURL" extra is added as
        // the url query value, encoded but for ':' and '/'.
        url = ApplicationSetting.URL + url;
        
        String imgUrl = getIntent().getStringExtra("ImageURL");
        url = url + "?url=" + Uri.encode(imgUrl, ":/");
		
		webview = (WebView) findViewById(R.id.webview);
		webview.setWebChromeClient(new WebChromeClient() {
		});
		webview.getSettings().setBuiltInZoomControls(true);
		webview.setVerticalScrollbarOverlay(true);
		webview.setWebViewClient(new WebClient());
		WebSettings set = webview.getSettings();
		set.setLoadWithOverviewMode(true);
		set.setUseWideViewPort(true);
		set.setJavaScriptEnabled(true);
		set.setPluginState(WebSettings.PluginState.ON_DEMAND);
		set.setSupportZoom(true);
		set.setBuiltInZoomControls(true);
		set.setDisplayZoomControls(true);
		set.setJavaScriptCanOpenWindowsAutomatically(true);
		set.setSupportMultipleWindows(false);
		set.setLoadsImagesAutomatically(true);
		set.setUseWideViewPort(true);
		// LOAD_NO_CACHE makes each load fetch from the network rather than the WebView cache.
		set.setCacheMode(WebSettings.LOAD_NO_CACHE);

		webview.loadUrl(url);
	}

	@Override
	protected void onResume() {
		super.onResume();
		IgawCommon.startSession(this);
	}
	
	protected void onPause() {
		super.onPause();
		IgawCommon.endSession();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();

		// Passing true also removes cached files on disk, not only the in-memory cache.
		webview.clearCache(true);

		webview.freeMemory();
	}

	class WebClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
                view.loadUrl(url);
                return true;
        }
	}
}
