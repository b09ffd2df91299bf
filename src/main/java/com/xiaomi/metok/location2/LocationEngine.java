/*
 * Runs the location provider's fix cycle. start() loads the black list, offline cache and hit
 * counters and starts an UpdateThread. setRequest() sets the interval and wakes the thread, which
 * calls fixCurrentLocation() and reportLocation() to pass fixes to the PositionListener. A fix is
 * the recent lastLocation when it is fresh enough, else the server reply accepted by
 * LocationVerifier. When neither is available the system network provider is asked, and its answer
 * comes back later through onLocation(). Accepted fixes fill the offline cell/Wi-Fi cache, which
 * is also queried, and counts of local versus server hits are kept in SharedPreferences.
 */
package com.xiaomi.metok.location2;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.SystemClock;
import android.os.WorkSource;
import android.text.format.DateUtils;

import com.android.location.provider.ProviderRequestUnbundled;
import com.xiaomi.metok.CellMonitor;
import com.xiaomi.metok.LocationListener3;
import com.xiaomi.metok.LocationProvider;
import com.xiaomi.metok.Logger;
import com.xiaomi.metok.MetokApplication;
import com.xiaomi.metok.MetokConfig;
import com.xiaomi.metok.WifiMonitor;
import com.xiaomi.metok.location.LocationUsageManager;
import com.xiaomi.metok.model.CellRecord;
import com.xiaomi.metok.model.WifiAp;

import java.io.FileDescriptor;
import java.io.PrintWriter;
import java.util.HashSet;
import java.util.List;

import org.json.JSONObject;

public class LocationEngine implements LocationListener3 {

	private Context mContext;
	private boolean mEnabled;
	private Location lastLocation; //再次请求地理位置时，如果间隔时间很短，则把之前的地理位置返回
	private long mUpdateTime;
	private long lastFixNanos; //上次定位请求后得到的地理位置的系统时间
	/**
	 * Package names read from the comma-separated config list; a caller whose tag contains any of
	 * them is sent straight to the system provider.
	 */
	private final HashSet blackList = new HashSet();
	
    /**
     * Shared LocationCache instance, null until start() sets it.
     */
    private LocationCache offlineCache;
    
    /**
     * Its looper is passed to the system locator, so system fixes reach onLocation on that
     * looper's thread.
     */
    private  Handler handler;
    
	//UpdateThread 变量
    private UpdateThread updateThread;
    /**
     * Milliseconds between scheduled fixes; a day until a request sets it, and read by
     * UpdateThread after each fix.
     */
    long updateInterval;
    /**
     * Set by setRequest and cleared by UpdateThread before each fix; volatile because both threads
     * touch it.
     */
    volatile boolean forceUpdate;
    /**
     * Wall-clock time of the next scheduled fix; Long.MAX_VALUE means none is due until a forced
     * request.
     */
    long nextUpdateTime;
    
    //ProviderRequestUnbundled 变量
    private ProviderRequestUnbundled providerRequest;
    private PositionListener listener;
    
    //LocationProvider
    private LocationProvider systemLocator;
    
    //参数，统计用
    private int localCount,serverCount;
	/**
	 * Holds the local and server hit counters and their ratio; opened in start() after enable()
	 * has already started the thread.
	 */
	private SharedPreferences prefs;
	
	public LocationEngine(Context context, Handler handler) {
	    this.mContext = context;
	    this.handler=handler;
	}
	
	// start engine
	public void start(PositionListener listener) {
		Logger.logInfo("LP: engine started");
		this.listener=listener;
		// These are set before enable() starts the thread, so the new thread waits for setRequest
		// to force a fix instead of fixing at once.
		updateInterval = DateUtils.DAY_IN_MILLIS;
		nextUpdateTime = Long.MAX_VALUE;
		systemLocator = LocationProvider.getInstance();
		LocationCache.init(mContext);
		offlineCache = LocationCache.getInstance();
		loadBlackList(); //load black list
		enable();
		// Counters persist across restarts; each starts at 0 when its key is absent.
		prefs = mContext.getSharedPreferences("statisticPercentSP", Activity.MODE_PRIVATE);
		serverCount = prefs.getInt("serverLocationNumber", 0);
		localCount  = prefs.getInt("localLocationNumber", 0);
	}
	// stop engine
	public void stop() {
	  // With no request kept, dump() prints only the enabled flag.
	  providerRequest=null;
	  disable();
	  Logger.logDebug("engine stopped");
	}
	
	//开启并初始化更新线程
	public void enable() {
		if(!mEnabled)
		{
			mEnabled=true;
			// A thread paused by disable() is woken by the next request instead of replaced.
			if(updateThread == null)
			{
				updateThread = new UpdateThread(this, "metok_locate");
				updateThread.start();
			}

		}
	}
	
	//关闭更新线程
	public void disable() {
		if(mEnabled)
		{
			mEnabled = false;
			// The thread is left paused; a later enable() keeps it.
			updateThread.pauseUpdates();
			// Clearing lastLocation keeps a later fix from reusing a position captured before the
			// engine was disabled.
			lastLocation = null;
		}
	}
	
	/***
	 * ProviderRequestUnbundled，里面包含了两个条件
	 * 一个是是否提供定位功能的BOOL参数，另一个是两次定位请求的间隔时间参数
	 * **/
    public void setRequest(ProviderRequestUnbundled providerRequest, WorkSource source) {
        // While disabled, requests are only logged.
        if(!mEnabled)
        {
        	Logger.logWarning("metok lp not enabled");
        }
        else
        {
        	if(providerRequest != null)
			{
				// Kept so dump() can print it.
				this.providerRequest = providerRequest;
				if(this.providerRequest.getReportLocation())  //ReportLocation返回true表示启动定位功能，返回false表示停用定位功能
				{
					long interval = this.providerRequest.getInterval();
					Logger.logInfo(String.format("LP: interval = %d, mUpdateInterval = %d", interval, updateInterval));
					// Intervals below the configured minimum are raised to it, and zero or
					// negative intervals keep the current one. If the minimum were 20000 ms, a
					// request for 5000 ms gives 20000 and a request for 0 leaves updateInterval
					// unchanged.
					if(interval > 0 && interval < MetokConfig.getInstance().getLocMinUpdateInterval())
					{
						interval = MetokConfig.getInstance().getLocMinUpdateInterval();
					}
					if(interval > 0)
					{
						updateInterval = interval;
					}
					forceUpdate = true;   //定位更新线程立即更新位置
					// forceUpdate is set before the interrupt so the woken thread sees it and
					// fixes at once instead of sleeping until nextUpdateTime.
					updateThread.requestUpdate();
				}
				else
				{
					Logger.logInfo("LP: pause lp thread");
					// Resetting the schedule means a resumed thread waits for the next forced
					// request rather than a stale time.
					updateThread.pauseUpdates();
					updateInterval = DateUtils.DAY_IN_MILLIS;
					nextUpdateTime = Long.MAX_VALUE;
				}
			}
			else
			{
				Logger.logWarning("metok lp invalid request");
			}
        }
    }  

    
	public long getLastFixNanos()
	{
		return lastFixNanos;
	}
	
	/**
	 * Stores an accepted fix under the serving cell of SIM 0 and, on multi-SIM phones, also under
	 * that of SIM 1, so a lookup by either card's cell can find it.
	 */
	private void addToCache(Location  location)
	{
		CellMonitor cellMoni=CellMonitor.getInstance();
		CellRecord  cellRecord0 = cellMoni.getCellInfo(0);
		//按卡0的基站将该位置加入缓存
		if(cellRecord0 != null)
		{
			Logger.logInfo("LP_CACHE: add position into cache 0");
			offlineCache.putCell(cellRecord0, location);
		}
		//如果是两卡手机的话，会采集两张sim卡的基站，因此需要为基站1也存入一份缓存。
		if(cellMoni.getPhoneCount() > 1)
		{
			CellRecord  cellRecord1 = cellMoni.getCellInfo(1);
			if(cellRecord1 != null)
			{
				Logger.logInfo("LP_CACHE: add position into cache 1");
				offlineCache.putCell(cellRecord1, location);
			}
		}
	}

	//从服务器端获取地理位置数据
	private Location queryServerLocation(Location locServer)
	{
		// On success, locServer gets the returned coordinates and the result is LocationVerifier's
		// verdict on a 100 m fix, which may be null. On an empty reply, an err flag or a parse
		// error the result is null and locServer is marked with accuracy -1, the value
		// fixCurrentLocation tests later.
		Location nlpOut=null;
		String response = LocateRequest.requestLocation();

		if(response != null && !response.isEmpty())
		{
			Location serverFix = new Location("");
			try {
				JSONObject json = new JSONObject(response);
				boolean err = json.getBoolean("err");
				if(err)
				{
					Logger.logWarning("LP: metokserver resp err==" + err);
					// The verifier is also told of the error, with accuracy -1 and no fix.
					LocationVerifier.getInstance().verifyLocation(-1, null);

					if(locServer!=null)
						locServer.setAccuracy(-1);
				}
				else
				{
					Logger.logInfo("LP: metokserver resp sucess");
					
					JSONObject position = json.getJSONObject("position");
					double lat = position.getDouble("lat");
					double lng = position.getDouble("lng");

					//设置network中返回的lat和lng值
					serverFix.setLatitude(lat);
					serverFix.setLongitude(lng);
					// The server fix carries a fixed 100 m accuracy; the accuracy from the reply
					// goes to the verifier separately.
					serverFix.setAccuracy(100);

					if(locServer!=null)
					{
						//set cloud lat and lng
						locServer.setLatitude(lat);
						locServer.setLongitude(lng);
					}
					int accuracy = json.optInt("accuracy", -1); //服务器返回的精度，如果没返回accuracy值，则默认为-1

					Logger.logInfo("LP: accuracy:" + accuracy);
					//由LocationVerifier根据精度校验位置，返回null时由系统定位发起定位请求
					nlpOut = LocationVerifier.getInstance().verifyLocation(accuracy, serverFix);
				}
			} catch (Exception e) {
				Logger.logError("LP: parse metokserver error");
				locServer.setAccuracy(-1);
			}
		}
		else
		{
			if(locServer!=null)
			{
				locServer.setAccuracy(-1);
			}
		}
		return nlpOut;
	}

	
	/**
	 * Builds a position from the offline cache alone. The serving cell (SIM 0, else SIM 1) must be
	 * cached, and then the cached Wi-Fi APs lying within 5000 m of that cell are averaged. Returns
	 * null when no cell is known, when the cell is not cached, or when Wi-Fi is seen but no AP is
	 * usable.
	 */
	private Location getLocalLocation()
	{
		Location locResult=null;
		Logger.logDebug("LP_CACHE: try local cache");
		CellMonitor cellMoni=CellMonitor.getInstance();
		CellRecord cellRecord=cellMoni.getCellInfo(0);
		//卡0没有基站信息时，尝试双卡手机的卡1
		if(cellRecord == null && cellMoni.getPhoneCount() > 1)
		{
			cellRecord = cellMoni.getCellInfo(1);
		}
		
		if(cellRecord == null)
		{
			Logger.logWarning("LP_CACHE: no sim card");
		}
		else
		{
			//在本地cache中查找基站对应的地理位置点
			Location locCell = offlineCache.getCellLocation(cellRecord);
			if(locCell != null)
			{
				List<WifiAp> wifiList = WifiMonitor.getInstance().getWifiList();
				double sumLon = 0;
				double sumLat = 0;
				int count = 0;

				for(int i = 0; i < wifiList.size(); i++)
				{
					WifiAp ap = wifiList.get(i);
					if(ap != null)
					{
						Location locWifi = offlineCache.getWifiLocation(ap);
						if(locWifi != null)
						{
							// An AP more than 5 km from the cell's cached spot is left out of the
							// average.
							if(locWifi.distanceTo(locCell) > 5000)
							{
								Logger.logError("maybe a mobile wifi hotspot");
							}
							else
							{
								sumLat = sumLat + locWifi.getLatitude();
								sumLon = sumLon + locWifi.getLongitude();
								count =count +1;
							}
						}
					}
				}
				locResult = new Location("network");
				Logger.logDebug("locwifi count="+count);
				// Example: two usable APs at latitudes 39.90 and 39.92 give 39.91; the result
				// carries only latitude and longitude.
				if(count != 0)
				{
					//对wifi位置取平均值后就当是最终的地理位置了
					locResult.setLatitude(sumLat/count);
					locResult.setLongitude(sumLon/count);
				}
				else if(wifiList.isEmpty())
				{
					// With no Wi-Fi in view, the cached cell position is returned as is.
					locResult = locCell;
				}
				else
				{
					// Wi-Fi was seen but none matched, so no local answer is given.
					locResult = null;
				}
			}
			else
			{
				Logger.logDebug("locCell in off-line database is null, go to networkserver");
			}
		}
		return locResult;
	}
	
	//确定当前位置：优先使用上次位置或服务器结果，否则转由系统网络定位并返回null
	final Location fixCurrentLocation()
	{
		// Called by UpdateThread. A null return always means the system network provider was
		// asked, and its answer will come through onLocation().
		Location locServer=null;
		Location locLocal=null;
		Location nlpOut=null;
		Logger.logError("fixCurrentLocation");

		// Callers with no tag, or whose tag names a black-listed package, skip the cache and
		// server and go straight to the system provider.
		if(!isCallerAllowed())
		{
			Logger.logInfo("LP: use system lp when checkCaller is false");
			systemLocator.requestLocation(LocationManager.NETWORK_PROVIDER, this, handler.getLooper());
			return nlpOut;
		}
		
		int caller_app_count = 0;
		String caller = MetokApplication.getInstance().getTag();
		// caller_app_count is the number of comma-separated packages in the tag, or 0 when the tag
		// is empty; it feeds the usage counters.
		if(caller != null && !caller.isEmpty())
		{
			String[] apps = caller.split(","); //tag为调用本应用的应用列表,是应用程序的包名的集合
			caller_app_count = apps.length;
		}
		else
		{
			Logger.logInfo("LP: Caller package name str: isEmpty or NULL");
		}
		
		if(lastLocation != null)
		{
			long now = System.currentTimeMillis(); 
			long lastLocationTime = lastLocation.getTime();
			// The check interval > 0 rejects a lastLocation stamped in the future. If the minimum
			// were 30000 ms, a fix made 10 s ago is returned again without any lookup.
			long interval = now - lastLocationTime;
			Logger.logInfo("LP: whether use last update: " + "lastLocationTime " + lastLocationTime + ", interval " + interval);

			//如果用户请求2次位置更新的间隔小于MetokConfig.getInstance().getLocMinUpdateInterval()，则直接使用缓存的位置
			if(interval > 0 && interval < MetokConfig.getInstance().getLocMinUpdateInterval())
			{
				Logger.logInfo("LP: use last update");
				LocationUsageManager.getInstance(mContext).updateMetokCount(caller_app_count);
				LocationUsageManager.getInstance(mContext).updateLocalLocation(caller);
				return lastLocation;
			}
		}
		
		//开启离线定位时先查本地缓存
		if(MetokConfig.getInstance().isOfflineLocationEnabled())
		{
			locLocal = getLocalLocation(); 
			//如果离线缓存中没有根据两张sim卡，WIFI mac地址数组等合成一个满足条件的地理点，则返回null
			if(locLocal!=null)
			{
				// The local result is stamped now and counted as a local hit, with the counter
				// incremented from its stored value.
				locLocal.setTime(System.currentTimeMillis()); 
				localCount = prefs.getInt("localLocationNumber", 0);
				localCount ++;
				SharedPreferences.Editor editor = prefs.edit();
				editor.putInt("localLocationNumber", localCount);
				editor.putFloat("percent =", (float)localCount/(localCount+serverCount)).commit();
			}
		}

		//定位到本地缓存后，则进行服务器端的位置请求
		locServer=new Location(LocationManager.NETWORK_PROVIDER);
		// locServer is only a probe: it gets the server coordinates or accuracy -1 and is used for
		// statistics, while nlpOut is the verified fix.
		nlpOut = queryServerLocation(locServer);
		if(nlpOut !=null)
		{
		  // Accepted server fixes are time-stamped and cached under the current cells for later
		  // offline lookups.
		  nlpOut.setTime(System.currentTimeMillis());
		  addToCache(nlpOut);
		}
		
		// A fresh Location has accuracy 0, so a value above -0.5 means queryServerLocation did not
		// mark the reply as failed; only then are statistics updated.
		if(MetokConfig.getInstance().isOfflineLocationEnabled() && locServer.getAccuracy()>-0.5)
		{
			serverCount = prefs.getInt("serverLocationNumber", 0);
			Logger.logDebug("getAccuracy ="+locServer.getAccuracy());
			if(locLocal != null)
			{
				// When both a local and a server position exist, their distance is logged and, in
				// test mode, saved under a time-based key.
				float distance = locLocal.distanceTo(locServer);
				Logger.logDebug("distance is " + distance);
				// locLocal is used only for statistics and the reporter; it is never returned.
				LocationReporter.setReportValues((float)localCount/(localCount+serverCount),locLocal.getLatitude(),locLocal.getLongitude());
				if(MetokConfig.isTestMode())
				{
					long key = System.currentTimeMillis();
					prefs.edit().putLong(Long.toString(key)+" distance=", (long)distance).commit();	
				}
			}
			else
			{
				// A server answer without a local one counts as a server hit. The ratio is
				// local/(local+server), so 3 local and 1 server hits give 0.75.
				serverCount = serverCount + 1;
				SharedPreferences.Editor editor = prefs.edit();
				editor.putInt("serverLocationNumber", serverCount);
				editor.putFloat("percent =", (float)localCount/(localCount+serverCount));
				editor.commit();
				LocationReporter.setReportValues((float)localCount/(localCount+serverCount),-1,-1);
			}
		}

		//服务器端没有返回满意的定位结果，则使用系统的网络定位
		if(nlpOut == null)
		{
			Logger.logDebug("use system lp");
			// The system request answers asynchronously on the handler's looper, and null is
			// returned so UpdateThread reports nothing now.
			systemLocator.requestLocation(LocationManager.NETWORK_PROVIDER, this, handler.getLooper());
		}
		else
		{
			if(locLocal!=null)
			{
				// Usage counts a local hit only when the local cache also produced a position this
				// round.
				LocationUsageManager.getInstance(mContext).updateLocalLocation(caller);
			}

			LocationUsageManager.getInstance(mContext).updateMetokCount(caller_app_count);
		}

		return nlpOut;

	}
	
	//更新地理位置数据
	final void reportLocation(Location loc){
		// Stamps the fix with the elapsed-realtime clock and keeps it as lastLocation, which
		// fixCurrentLocation may hand back on the next quick request; both UpdateThread and
		// onLocation report through here.
		mUpdateTime = System.currentTimeMillis();
		lastFixNanos = SystemClock.elapsedRealtimeNanos();  
		loc.setElapsedRealtimeNanos(lastFixNanos);
		lastLocation = loc;
		if(listener!=null)
		{
			Logger.logInfo("LP: report position");
			listener.onLocationChanged(lastLocation);
		}
		
	}
	
	//初始化黑名单APP集合
	private void loadBlackList() {
		// Rebuilds blackList from the config's comma-separated list; an empty or null list leaves
		// it empty, so every tagged caller is allowed.
		blackList.clear();
		String black_client_list = MetokConfig.getInstance().getBlackClientList();
		if(black_client_list != null && !black_client_list.isEmpty())
		{
			try {
				String[] black_client_strs = black_client_list.split(","); //黑名单为逗号分隔的包名
				//load HashSet variable blackList
				for(int i = 0, l = black_client_strs.length; i < l; ++i)
					blackList.add(black_client_strs[i]);
			} catch (Exception e) {
				Logger.logErrorException("LP: getBlackClentList Exception:",e);
			}
			
		}
		else
		{
			Logger.logWarning("LP: black_client_list: isEmpty or NULL");
		}
		
	}
	
    private boolean isCallerAllowed()
    {
		// Example: tag "a,b" with "b" black-listed gives false; an empty or null tag also gives
		// false.
		boolean isAllowed = false;
		String caller = MetokApplication.getInstance().getTag();//tag为调用本应用的应用列表
		if(caller != null && !caller.isEmpty())
		{
			isAllowed = true;
			String[] caller_app = caller.split(","); //tag为调用本应用的应用列表,是应用程序的包名的集合
			for(int i = 0, l = caller_app.length; i < l; ++i)
			{
				if(blackList.contains(caller_app[i]))
				{
					isAllowed = false;
					break;
				}
			}
		}
    	return isAllowed;
    }
    
	
	public void dump(FileDescriptor fd, PrintWriter pw, String[] args) 
    {
        StringBuilder s = new StringBuilder();
        s.append("LP: mEnabled=" + mEnabled);
        if (providerRequest != null) {
            s.append(' ').append(providerRequest);
        }
        pw.append(s).append('\n');
    }
    
    public void clearLastLocation(){
    	// Makes the next fix skip reusing a recent position.
    	lastLocation = null;
    }

	@Override
	public void onLocation(Location location) {
		// Receives the system network fixes requested by fixCurrentLocation;
		// LocationVerifier.resolveLocation turns the raw fix into the one reported to the listener
		// and cached.
		Logger.logInfo("LP: nlp report position sucess");
		if(location!=null)
		{
			Location nlpIn = new Location(LocationManager.NETWORK_PROVIDER);
	    		nlpIn.setLatitude(location.getLatitude());
	    		nlpIn.setLongitude(location.getLongitude());
	    		nlpIn.setAccuracy(location.getAccuracy()); 
			Location nlpOut = LocationVerifier.getInstance().resolveLocation(location);
			location.setTime(System.currentTimeMillis());
			reportLocation(nlpOut);
			addToCache(nlpOut);
		}
		
	}
	
}
