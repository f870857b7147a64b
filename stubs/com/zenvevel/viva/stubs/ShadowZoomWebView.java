/*
 * STAND-IN for the device's WebView zoom controls: Robolectric's WebView returns null from
 * getZoomControls, where a device's returns a View. Named in robolectric.properties.
 */
package com.zenvevel.viva.stubs;

import android.view.View;
import android.webkit.WebView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowWebView;

@Implements(WebView.class)
public class ShadowZoomWebView extends ShadowWebView {

	@RealObject
	private WebView webView;

	@Implementation
	protected View getZoomControls() {
		return new View(webView.getContext());
	}
}
