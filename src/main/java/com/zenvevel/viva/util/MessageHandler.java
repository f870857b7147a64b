/*
 * A Handler subclass that silently drops every message it receives.
 */
package com.zenvevel.viva.util;

import android.os.Handler;
import android.os.Message;

public class MessageHandler extends Handler {

	@Override
	public void handleMessage(Message msg) {}
}
