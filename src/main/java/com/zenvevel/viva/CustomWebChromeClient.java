package com.zenvevel.viva;

import android.content.Context;
import android.webkit.WebChromeClient;

/**
 * The chrome client of the hybrid page. The page's alerts, titles and progress take the web
 * view's default handling.
 */
public class CustomWebChromeClient extends WebChromeClient {

	public CustomWebChromeClient(Context context) {
	}
}
