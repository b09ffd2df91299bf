/*
 * Shares one network location request among many one-shot listeners. requestLocation registers a
 * listener, then either replays a recent cached location through a NotifyLocationTask or asks
 * WhetstoneLocator for a fresh one with this object as callback. onLocation caches the result and
 * notifyListeners dispatches it to every registered holder before clearing the map, so each
 * registration receives at most one location. init must run before getInstance returns non-null,
 * and the constructor needs MetokApplication's handler to exist.
 */
package com.xiaomi.metok;

import android.content.Context;
import android.location.Location;
import android.os.Handler;
import android.os.Looper;

import com.xiaomi.metok.location2.LocationListener2;
import com.xiaomi.metok.location2.WhetstoneLocator;

import java.util.HashMap;
import java.util.Map;

public final class LocationProvider
  implements LocationListener2
{
  private static LocationProvider sInstance = null;
  private WhetstoneLocator mNlpClient;
  private Context mContext;
  private Handler mHandler;
  private Location mLastLocation;
  private long mLastLocationTime;
  private boolean mRequesting;
  private Map<LocationListener3, ListenerHolder> mListeners;

  public static synchronized void init(Context context)
  {
    if (sInstance == null)
      sInstance = new LocationProvider(context);
  }

  public static LocationProvider getInstance()
  {
    return sInstance;
  }

  private LocationProvider(Context context)
  {
    this.mContext = context;
    this.mNlpClient = WhetstoneLocator.getInstance(this.mContext);

    // Runs on MetokApplication's looper; both the locator's callbacks and the cached-location
    // posts are delivered there.
    this.mHandler = new Handler(MetokApplication.getInstance().getHandler().getLooper());

    this.mListeners = new HashMap<LocationListener3, ListenerHolder>();
  }

  /**
   * Caller must ensure mLastLocation is non-null. Freshness uses the location's own timestamp:
   * with a minimum interval of 30000 ms, a fix 10000 ms old is reused, while one 40000 ms old, or
   * one stamped at or after now, is not.
   */
  private boolean isLastLocationFresh()
  {
    long now = System.currentTimeMillis();

    long lastLocationTime = this.mLastLocation.getTime();
    long interval = now - lastLocationTime;
    Logger.logInfo("NLP: whether use last NLP update: lastLocationTime " + lastLocationTime + ", interval " + interval);

    return (interval > 0L) && (interval < MetokConfig.getInstance().getLocMinUpdateInterval());
  }

  void notifyListeners(Location location)
  {
    synchronized (this.mListeners) {
      this.mRequesting = false;

      for (ListenerHolder holder : this.mListeners.values())
        holder.dispatchLocation(location);
      // Clearing after dispatch makes every listener one-shot; it must call requestLocation again
      // for another update.
      this.mListeners.clear();
    }
  }

  @Override
  public void onLocation(Location location) { this.mLastLocation = location;
    this.mLastLocationTime = System.currentTimeMillis();
    notifyListeners(location);
  }

  public void requestLocation(String batchingMode, LocationListener3 listener, Looper looper)
  {
    synchronized (this.mListeners) {
      // A listener already waiting keeps its first holder and looper; a repeat call does not add a
      // second dispatch.
      if (!this.mListeners.containsKey(listener)) {
        ListenerHolder holder = new ListenerHolder(listener, looper);
        this.mListeners.put(listener, holder);
      }
    }

    if ((null != this.mLastLocation) && (isLastLocationFresh())) {
      Logger.logDebug("use last location");
      Location location = this.mLastLocation;
      // Posting defers delivery until after this method returns, and the cached location then goes
      // to every waiting listener, not only this one.
      this.mHandler.post(new NotifyLocationTask(this, location));
    }
    else if (!this.mRequesting)
      try {
        if (null == this.mNlpClient) {
          this.mNlpClient = WhetstoneLocator.getInstance(this.mContext);
        }
        Logger.logDebug("use nlp location");
        this.mNlpClient.requestLocation(batchingMode, this, this.mHandler.getLooper());
      } catch (Exception e) {
        // On failure the listener stays registered and receives nothing until a later request
        // succeeds.
        Logger.logError("request nlp location error: " + e);
      }
  }

  public void removeListener(LocationListener3 listener)
  {
    synchronized (this.mListeners) {
      // Cancels only when an entry was actually removed and no listener remains waiting.
      if ((this.mListeners.remove(listener) != null) && (this.mListeners.size() <= 0) && (this.mNlpClient != null)) {
        try {
          this.mNlpClient.cancelLocation(this);
        }
        catch (Exception e) {
        }
        this.mRequesting = false;
      }
    }
  }
}
