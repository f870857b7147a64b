package com.zenvevel.viva;

import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.TextView;

import com.zenvevel.viva.offline.OfflineContentSettings;

import java.util.Locale;

public class CustomWebView extends WebView {

	public static String userAgent;

	private Context context;

	private WebSettings webSettings;

	private static TextView header;

	private static TextView header2;

	private OnClickListener hideHeaders = new OnClickListener() {
		public void onClick(View v) {
			header.setVisibility(View.INVISIBLE);
			header2.setVisibility(View.INVISIBLE);
		}
	};

	public CustomWebView(Context context) {
		super(context);

		if (!isInEditMode()) {
			Initialize(context);
		}
	}

	public CustomWebView(Context context, AttributeSet attrs) {
		super(context, attrs);

		if (!isInEditMode()) {
			Initialize(context);
		}
	}

	public CustomWebView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		if (!isInEditMode()) {
			Initialize(context);
		}
	}

	private void Initialize(Context context) {
		this.context = context;

		setHorizontalScrollBarEnabled(false);
		setVerticalScrollBarEnabled(false);

		this.webSettings = getSettings();

		this.webSettings.setJavaScriptEnabled(true);
		this.webSettings.setCacheMode(WebSettings.LOAD_DEFAULT);

		userAgent = ConstructUserAgent();

		this.webSettings.setUserAgentString(userAgent);

		// Passing in the class instance that gives us our JavaScript API for
		// Native Android Access. CustomWebViewClient opens other sites outside, so only the app's
		// own pages reach it.
		CustomJavaScriptAPI myJS = new CustomJavaScriptAPI(context);
		addJavascriptInterface(myJS, "whoopJS");

		// Canned methods that allow us to use the webView in LocalContent
		// mode.
		setWebChromeClient(new CustomWebChromeClient(context));
		setWebViewClient(new CustomWebViewClient(context));

		header = (TextView) ((HybridActivity) context).findViewById(R.id.Header);
		header2 = (TextView) ((HybridActivity) context).findViewById(R.id.Header2);
		header2.setOnClickListener(hideHeaders);

		if (OfflineContentSettings.getConnectedMode()) {
			ShowOfflineMode(View.INVISIBLE);
		} else {
			ShowOfflineMode(View.VISIBLE);
		}
	}
	
	public static void ShowOfflineMode(int visibility){
		if(header != null && header2 != null){
			header.setVisibility(visibility);
			header2.setVisibility(visibility);
		}
	}

	/**
	 * Constructs the user agent.
	 * 
	 * @return - the correct user agent for the device
	 */
	private String ConstructUserAgent() {
		String userAgent;
		String screenSize;

		Display display = ((WindowManager) this.context
				.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

		int width = display.getWidth();
		int height = display.getHeight();

		if (Build.MODEL.equalsIgnoreCase("MB511")) {
			if (height < width) {
				screenSize = String.valueOf(width) + "x" + String.valueOf(height);
			} else {
				screenSize = String.valueOf(height) + "x" + String.valueOf(width);
			}
		} else {
			if (height > width) {
				screenSize = String.valueOf(width) + "x" + String.valueOf(height);
			} else {
				screenSize = String.valueOf(height) + "x" + String.valueOf(width);
			}
		}
		
		// General format:
		// Mozilla/5.0 (Linux; U; Android; 480x854; MB526; 2.3.3; en_US)
		userAgent = "Mozilla/5.0 (Linux; U; Android; " +							// static string
				screenSize + 														// screen size
				"; " +
				Build.MODEL +														// device model
				"; " +
				Build.VERSION.RELEASE + 											// firmware
				"; " +
				Locale.getDefault().toString() + 									// language and country
				")";
		Log.d("WHOOP", "UserAgent: " + userAgent);

		return userAgent;
	}
}
