/*
 * Application entry point that runs the app's background work on one worker thread. onCreate
 * publishes the instance, creates a HandlerThread with a MainHandler on its looper, and runs init
 * to construct the monitors and managers. It then posts message 101 so that the Wi-Fi, cell and
 * location monitors start 15 seconds later through run. Wi-Fi connections trigger
 * scheduleConfigUpdate, which posts message 102; handling that message sets ready.
 */
package com.xiaomi.metok;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.StrictMode;
import android.text.format.DateUtils;
import android.util.Log;

import com.xiaomi.metok.cleaner.LocationCleaner;
import com.xiaomi.metok.location.LocationUploadManager;
import com.xiaomi.metok.location.LocationUsageManager;
import com.xiaomi.metok.location2.LocalProviderDownloadManager;
import com.xiaomi.metok.location2.LocationVerifier;
import com.xiaomi.metok.steps.StepCounter;

import java.util.Random;

import miui.external.b;
import miui.os.Build;

public class MetokApplication extends b {
	private static MetokApplication instance;
	private Handler mHandler;
	private LocalProviderDownloadManager core;
	private HandlerThread workerThread;
	private String tag;
	boolean firstBoot;
	boolean ready;
	private NetworkListener networkCallback;

	static {
		instance = null;
	}

	public MetokApplication() {
		// Built in the constructor so that it exists when init registers it with NetworkMonitor.
		networkCallback = new NetworkCallback(this);
	}

	public static MetokApplication getInstance() {
		return instance;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Set first because monitor constructors, such as CellMonitor's, reach the application
		// through getInstance.
		instance = this;
		if (MetokConfig.isTestMode()) {
			enableStrictMode();
		}
		ready = false;
		firstBoot = false;
		workerThread = new HandlerThread("metok_app");
		workerThread.start();
		// Must exist before init, because CellMonitor's constructor binds its handler to this
		// looper.
		mHandler = new MainHandler(this, workerThread.getLooper());
		init();
		mHandler.sendEmptyMessageDelayed(101, 15 * DateUtils.SECOND_IN_MILLIS);
	}

	@Override
	public void onTrimMemory(int level) {
		super.onTrimMemory(level);
	}

	public Handler getHandler() {
		return mHandler;
	}

	public boolean isReady() {
		return ready;
	}

	public void setTag(String tag) {
		this.tag = tag;
	}

	public String getTag() {
		return tag;
	}

	private void enableStrictMode() {
		StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder().detectLeakedSqlLiteObjects()
				.detectLeakedClosableObjects().detectLeakedRegistrationObjects().penaltyLog().build());
	}

	private void init() {
		MetokConfig.init(instance);
		NetworkMonitor.init(instance);
		// Only builds where neither flag is set register the network listener, and with it config
		// scheduling on Wi-Fi connect.
		if (!Build.IS_CTS_BUILD && !Build.IS_CTA_BUILD) {
			NetworkMonitor.getInstance().addNetworkListener(networkCallback);
		}

		WifiMonitor.init(instance);
		CellMonitor.init(instance);
		LocationMonitor.init(instance);
		DeviceStateTracker.init();
		StepCounter.init(instance);
		LocationProvider.init(instance);
		LocationVerifier.init(instance);
		MetokConfig.getInstance().setFirstStartTime();
		LocationUsageManager.getInstance(instance).start();
		new LocationUploadManager(instance).start();
		LocationCleaner.getInstance(instance);
		// Receives the same worker looper that mHandler uses.
		core = LocalProviderDownloadManager.getInstance(instance,
				workerThread.getLooper());
		core.start();
	}

	final void run() {
		WifiMonitor.getInstance().start();
		CellMonitor.getInstance().start();
		LocationMonitor.getInstance().start();
	}

	final void scheduleConfigUpdate() {
		if (MetokConfig.getInstance().isFirstBoot() && !MetokConfig.isTestMode()) {
			firstBoot = true;
			// nextInt(120) yields 0..119, so the delay is 1 to 120 minutes. For example, a draw of
			// 37 gives 38 minutes, which is 2,280,000 ms.
			long delay = ((new Random(System.currentTimeMillis())).nextInt(120) + 1) * DateUtils.MINUTE_IN_MILLIS;
			Logger.logDebug("metok first boot, delay(min) = " + (delay / DateUtils.MINUTE_IN_MILLIS));
			Log.d("metok", "metok first boot, delay(min) = " + (delay / DateUtils.MINUTE_IN_MILLIS));
			mHandler.sendEmptyMessageDelayed(102, delay);
		} else if (!firstBoot) {
			mHandler.sendEmptyMessageDelayed(102,
					15 * DateUtils.SECOND_IN_MILLIS);
		}
	}
}
