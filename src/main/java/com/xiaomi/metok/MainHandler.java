/*
 * Handles the application's two delayed messages on the worker looper. Message 101 starts the
 * monitors through app.run(); message 102 clears the first-boot flag, updates MetokConfig and
 * marks the app ready.
 */
package com.xiaomi.metok;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

class MainHandler extends Handler {
	final MetokApplication app;

	public MainHandler(MetokApplication mtApp, Looper looper) {
		super(looper);
		this.app = mtApp;
	}

	@Override
	public void handleMessage(Message msg) {
		switch (msg.what) {
		case 101:
			app.run();
			break;
		case 102:
			if (app.firstBoot) {
				app.firstBoot = false;
			}
			MetokConfig.getInstance().update();
			if(!app.ready){
				app.ready = true;
			}
			break;
		default:
			Log.w("Metok", "unknown message type ");
			break;
		}
	}
}
