/*
 * Shows a web page, or an HTML string from the intent, in a WebView, started through openUrl,
 * which packs the address, orientation and loading-bar choice into extras that onCreate reads
 * back. onCreate wires a chrome client for location prompts and alerts, and a view client that
 * drives the progress bar, reloads failed addresses and sends links the page follows to
 * GCViews.openExternal instead of loading them here. Back walks the WebView history before the
 * activity closes.
 */
package com.talritro.gtviewer;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.view.WindowManager;
import android.webkit.GeolocationPermissions;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.talritro.Diba.R;

import unnamed.BaseActivity;

public class WebViewer extends BaseActivity {
	@Override
	public void onBackPressed() {
		// The activity closes only once the WebView has no earlier page to return to.
		WebView webview = (WebView) findViewById(R.id.webkit);
		if (webview.canGoBack()) {
			webview.goBack();
		} else {
			finish();
		}
	}

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.webview);

		final WebView webview = (WebView) findViewById(R.id.webkit);

		Intent intent = getIntent();
		// Orientation is unspecified when the extra is absent; openUrl(activity, url) always
		// passes portrait.
		setRequestedOrientation(intent.getIntExtra("SCREEN_ORIENTATION", ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED));
		final String pageUrl = intent.getStringExtra("URL");
		// The loading bar shows unless the caller asked for none; openUrl(activity, url) asks for it.
		final boolean showLoadingBar = intent.getBooleanExtra("LOADING_SPINNER", true);
		if (!showLoadingBar) {
			findViewById(R.id.progressBar1).setVisibility(View.INVISIBLE);
		}
		// FULL_SCREEN defaults to false and neither openUrl overload sets it.
		if (intent.getBooleanExtra("FULL_SCREEN", false)) {
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		}

		webview.setWebChromeClient(new WebChromeClient() {
			@Override
			public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
				// Location is granted and remembered only for an origin with the page's scheme,
				// host and port; a refusal is not retained, so the prompt can come again.
				final boolean allow = isSameOrigin(origin, pageUrl);
				callback.invoke(origin, allow, allow);
			}

			@Override
			public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
				// Alerts appear as a short toast and are confirmed at once, so the page's script
				// goes on. Returning true stops the WebView from showing its own dialog.
				Toast.makeText(WebViewer.this, message, Toast.LENGTH_SHORT).show();
				result.confirm();
				return true;
			}
		});

		webview.setWebViewClient(new WebViewClient() {
			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);

				((ProgressBar) findViewById(R.id.progressBar1)).setVisibility(View.INVISIBLE);
			}

			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				super.onPageStarted(view, url, favicon);

				// Shown only when the caller allowed it; onPageFinished hides it in every case.
				if (showLoadingBar) {
					((ProgressBar) findViewById(R.id.progressBar1)).setVisibility(View.VISIBLE);
				}
			}

			// The address whose load failed last; a failing address is reloaded once, not again
			// until another address has failed.
			private String failedUrl;

			@Override
			public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
				super.onReceivedError(view, errorCode, description, failingUrl);
				// TextUtils.equals treats two nulls as equal. Traced: A fails and is reloaded, A
				// fails again and is left; B then fails and is reloaded, after which a failing A
				// is reloaded once more.
				if (!TextUtils.equals(failingUrl, failedUrl)) {
					failedUrl = failingUrl;
					webview.reload();
				}

			}

			/**
			 * Indicate, if URL loading was managed by application.
			 */
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// Returning true keeps the WebView from loading the address itself.
				Log.i("ARmenuListshouldOverrid", url);
				GCViews.openExternal(WebViewer.this, url);
				return true;
			}
		});

		final WebSettings settings = webview.getSettings();
		settings.setJavaScriptEnabled(true);
		webview.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);

		// The twitter entries send their timeline as HTML, with URL as its base.
		if (intent.getStringExtra("HTML") != null) {
			// Relative links and resources in the HTML resolve against URL; without HTML the URL
			// itself is loaded.
			webview.loadDataWithBaseURL(pageUrl, intent.getStringExtra("HTML"), "text/html", "utf-8", null);
		} else {
			webview.loadUrl(getIntent().getStringExtra("URL"));
		}
	}

	@Override
	public boolean onKeyDown(final int keyCode, final KeyEvent event) {
		// Before API 5 the framework does not route the back key to onBackPressed, so the first,
		// unrepeated press is passed on by hand.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ECLAIR && keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			onBackPressed();
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Creates menu.
	 */
	@Override
	public boolean onPrepareOptionsMenu(final Menu menu) {
		// Clearing first keeps the single item, id 0, from being added again each time the menu is
		// prepared.
		menu.clear();
		menu.add(Menu.NONE, 0, Menu.NONE, "Copiar URL");
		super.onCreateOptionsMenu(menu);
		return true;
	}

	public static void openUrl(final Activity activity, final String url) {
		openUrl(activity, url, ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, true);
	}

	/**
	 * Uri.getPort gives -1 when no port is written, so an origin that omits the port does not
	 * match a page address giving 443 explicitly.
	 */
	private static boolean isSameOrigin(final String origin, final String url) {
		if (origin == null || url == null) {
			return false;
		}
		final Uri a = Uri.parse(origin);
		final Uri b = Uri.parse(url);
		return a.getScheme() != null && a.getScheme().equalsIgnoreCase(b.getScheme())
				&& a.getHost() != null && a.getHost().equalsIgnoreCase(b.getHost())
				&& a.getPort() == b.getPort();
	}

	public static void openUrl(final Activity activity, final String url, final int screenOrientation, final boolean showLoadingBar) {
		Log.i("WebViewer", url);
		// Any exception while building or starting the intent is only logged, so the caller gets
		// no sign the page did not open.
		try {
			final Intent webviewerIntent = new Intent(activity.getBaseContext(), WebViewer.class);

			webviewerIntent.putExtra("URL", url);
			webviewerIntent.putExtra("SCREEN_ORIENTATION", screenOrientation);
			webviewerIntent.putExtra("LOADING_SPINNER", showLoadingBar);

			activity.startActivity(webviewerIntent);
		} catch (final Exception e) {
			Log.e("WebViewer", e.getMessage());
		}
	}
}
