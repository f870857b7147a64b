package com.zenvevel.viva;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.Toast;

public class ExternalWebActivity extends Activity {
	private static final FrameLayout.LayoutParams ZOOM_PARAMS = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.FILL_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM);
	private WebView exBrowser;
	private Button closeButton;

	private String path = "";

	static final int OUTSIDE_ACTIVITY = 101;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

		setContentView(R.layout.external_web_layout);

		// Initialize the web view.
		exBrowser = (WebView) findViewById(R.id.external_webview);
		exBrowser.getSettings().setJavaScriptEnabled(true);
		exBrowser.getSettings().setPluginsEnabled(true);
		exBrowser.clearCache(true);

		// Ensure that we are not opening other activities if someone clicks a
		// link in this WebBrowswer.
		exBrowser.setWebViewClient(new WebViewClient() {

			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				if (url.contains("youtube.com/watch") || url.contains("vnd.youtube") || url.startsWith("mailto:") || url.startsWith("geo:") || url.startsWith("smsto:")
						|| url.startsWith("tel:") || url.startsWith("market:")) {
					Intent outsideURLintent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));

					try {
						startActivityForResult(outsideURLintent, OUTSIDE_ACTIVITY);
					} catch (ActivityNotFoundException e) {
						Toast.makeText(ExternalWebActivity.this, e.getLocalizedMessage(), Toast.LENGTH_LONG).show();
					}
				} else {
					view.loadUrl(url);
				}

				return true;
			}

		});

		// Get the URI from the Intent that launched this activity and cast it
		// to a string that we will hit on the web.
		Bundle extras = getIntent().getExtras();
		path = extras.getString("URL");

		// Adds the zoom ability to the WebView.
		FrameLayout mContentView = (FrameLayout) getWindow().getDecorView().findViewById(android.R.id.content);
		View zoom = exBrowser.getZoomControls();
		mContentView.addView(zoom, ZOOM_PARAMS);
		zoom.setVisibility(View.GONE);

		// Check to see if we are trying to go to "youtube.com".
		if (path.contains("youtube.com")) {
			// Get YouTube Content on the Web.
			exBrowser.getSettings().setUserAgentString("Mozilla/5.0 (Linux; U; Android 1.0; en-us; dream) " + "AppleWebKit/525.10+ (KHTML, like Gecko) "
					+ "Version/3.0.4 Mobile Safari/523.12.2");
		}

		exBrowser.loadUrl(path);

		// Get the button from the activity and make it easy to dismiss this
		// activity.
		closeButton = (Button) findViewById(R.id.button);
		closeButton.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				finish();
			}
		});
		exBrowser.requestFocus();
	}

	@Override
	protected void onDestroy() {
		if (isFinishing()) {
			// Prepare yourself to exit
			exBrowser.stopLoading();
			exBrowser.clearView();
			exBrowser.destroy();
			System.gc();
		}
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK && exBrowser.canGoBack()) {
			exBrowser.goBack();
			return true;
		}

		return super.onKeyDown(keyCode, event);
	}
}
