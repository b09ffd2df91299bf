/*
 * Coordinates geofences on one handler thread. It loads stored fences into a cell checker and a
 * Wi‑Fi monitor by fence type, builds user fences from saved Wi‑Fi networks, and keeps a list of
 * app requests whose state it reports. A new fence goes from makeUpFence through the handler and a
 * database insert, then to a FenceCellFiller thread, and back to the handler to start monitoring.
 * Given a fence and an Enter or Leave state, notifyFenceOwner drops repeats, asks for a network
 * location to report the event, broadcasts to the owner packages and fires the request's
 * PendingIntent under a wake lock. The request list is guarded by fenceLock, and message handling
 * by a class-wide lock.
 */
package com.xiaomi.metok.geofence;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.location.Location;
import android.location.LocationManager;
import android.net.wifi.WifiManager;
import android.os.Binder;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;

import com.xiaomi.metok.CellMonitor;
import com.xiaomi.metok.LocationListener3;
import com.xiaomi.metok.LocationProvider;
import com.xiaomi.metok.Logger;
import com.xiaomi.metok.MetokApplication;
import com.xiaomi.metok.MetokConfig;
import com.xiaomi.metok.MetokDatabaseHelper;
import com.xiaomi.metok.dao.DaoSession;
import com.xiaomi.metok.dao.GeoFence;

import de.greenrobot.dao.query.DeleteQuery;
import de.greenrobot.dao.query.Query;
import de.greenrobot.dao.query.QueryBuilder;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class GeoFenceKeeper extends Handler implements PendingIntent.OnFinished, LocationListener3{
	
	/**
	 * Message codes for handleMessage. The start and remove codes are package-visible so that
	 * other classes can post them, as FenceCellFiller does with MSG_START_GEOFENCE.
	 */
	private static final int MSG_MAKEUP_FENCE = 1;
	private static final int MSG_FILL_CELLS = 2;
	static final int MSG_START_GEOFENCE = 3;
	static final int MSG_START_GEOFENCES = 4;
	static final int MSG_REMOVE_GEOFENCES = 5;
	private static final int MSG_REQUEST_CURRENT_LOCATION = 6;
	private static final int MSG_REQUEST_CURRENT_LOCATION_TIMEOUT = 7;
	
	/**
	 * Static lock held for the whole of each handleMessage call.
	 */
	private static final Object mLock = new Object();
	Context mContext;

	private WifiFenceMonitor wifiMonitor;
	private CellFenceChecker cellChecker;
	
	private GeoFenceUpdater updater;
	final private PowerManager.WakeLock wakeLock;
	private LocationProvider locationProvider;
	private LocationManager locationManager;
	protected final Object fenceLock;
	/**
	 * GeoFenceRequest entries from addGeoFence; every read and change here happens while holding
	 * fenceLock.
	 */
	private List requests = new ArrayList();
	
	private boolean mStarted;
	/**
	 * Fence and state of the latest notification. sendLocationRequest sets them, and onLocation
	 * uses and clears them.
	 */
	private GeoFence pendingFence = null;
	private String pendingState = null;
	private String tag;
	
	private static GeoFenceKeeper instance = null;
	
	private GeoFenceKeeper(Context context){
		// The app's worker looper: onLocation posts to the server, which the main thread may not.
		super(MetokApplication.getInstance().getHandler().getLooper());
		mContext = context;
		wifiMonitor = new WifiFenceMonitor(mContext, null, this);
		cellChecker = new CellFenceChecker(mContext, null, this);
		updater = GeoFenceUpdater.getInstance(mContext);
		PowerManager powerManager = (PowerManager)mContext.getSystemService(Context.POWER_SERVICE);
		locationManager = (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);
		locationProvider = LocationProvider.getInstance();
		wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "GeoFenceKeeper");
		fenceLock = new Object();
		mStarted = false;
	}
	
	/**
	 * Builds the instance on the first call and keeps the context given then; contexts passed
	 * later are ignored.
	 */
	public static GeoFenceKeeper getInstance(Context context){
		if(instance == null){
			instance = new GeoFenceKeeper(context);
		}
		return instance;
	}
	
	public void start(){
		Logger.logDebug("start GeoFenceKeeper, current state run " + mStarted);
		if(mStarted) return;
		
		updater.start();
		List fences = getAllLocalFences();
		
		// With no stored fences it returns before setting mStarted, so a later start runs again.
		// The updater has already been started either way.
		if(fences == null || fences.isEmpty()){
			Logger.logDebug("no local fences");
			return;
		}
		
		Iterator iterator = fences.iterator();
		do{
			if(!iterator.hasNext()) break;
			
			GeoFence fence = (GeoFence) iterator.next();
			String type = fence.getType();
			if(type == null) continue;
			// A cell_then_wifi or user_wanted fence goes to both the cell checker and the Wi‑Fi
			// monitor; any other type is skipped.
			if(type.equals("cell") || type.equals("cell_then_wifi") || type.equals("user_wanted")){
				cellChecker.addFence(fence);
			}
			if(type.equals("wifi") || type.equals("cell_then_wifi") || type.equals("user_wanted")){
				wifiMonitor.addFence(fence);
			}
		}while(true);
		
		cellChecker.start();
		wifiMonitor.start();
		mStarted = true;
	}
	
	public void stop(){
		// Without a prior start it does nothing; otherwise it also closes the shared database
		// session.
		if(!mStarted) return;
		
		cellChecker.stop();
		wifiMonitor.stop();
		MetokDatabaseHelper.closeSession();
		mStarted = false;
	}
	
	/**
	 * Returns every stored fence, or null if the query throws; start treats null like an empty
	 * list.
	 */
	private List getAllLocalFences(){
		List res = null;
		DaoSession daoSession = MetokDatabaseHelper.getSession(mContext);
		try{
			QueryBuilder builder = daoSession.getGeoFenceDao().queryBuilder();
			Query query = builder.build();
			res = query.list();
		}catch(Exception e){
			Logger.logDebugException("error getLocalFences", e);
		}
		finally{
			MetokDatabaseHelper.closeSession();
		}
		return res;
	}
	
	public void makeUpFence(List ssids, String name){
		// Runs on the caller's thread to capture the first package of the binder caller's uid as
		// owner, then hands the database work to the handler.
		String[] pkgNames = mContext.getPackageManager().getPackagesForUid(Binder.getCallingUid());
		String owner = pkgNames != null ? pkgNames[0] : null;
		Bundle bundle = new Bundle();
		bundle.putStringArrayList("ssids", new ArrayList(ssids));
		bundle.putString("name", name);
		bundle.putString("owner", owner);
		sendMessage(obtainMessage(MSG_MAKEUP_FENCE, bundle));
	}
	
	private void handleMakeUpFence(Bundle bundle){
		ArrayList ssids = bundle.getStringArrayList("ssids");
		String name = bundle.getString("name");
		String owner = bundle.getString("owner");
		try{
			GeoFence fence = genGeoFence(name, ssids, owner);
			String fenceId = GeoFenceUpdater.generateFenceId();
			fence.setFence_id(fenceId);
			DaoSession daoSession = MetokDatabaseHelper.getSession(mContext);
			QueryBuilder builder = daoSession.getGeoFenceDao().queryBuilder().where(com.xiaomi.metok.dao.GeoFenceDao.Properties.Name.eq(name));
			Logger.logDebug("makeUpFenceInternal: name: " + name + ", count = " + builder.list().size());
			// An existing fence with the same name is dropped from both monitors and from the
			// database before the insert, so this path replaces a named fence rather than adding a
			// second one.
			if(builder.list().size()>0){
				cellChecker.removeFenceByName(name);
				wifiMonitor.removeFenceByName(name);
				DeleteQuery dq = builder.buildDelete();
				dq.executeDeleteWithoutDetachingEntities();
			}
			long id = daoSession.getGeoFenceDao().insert(fence);
			// The row id is stored on the fence because FenceCellFiller reloads the row by it.
			fence.setId(id);
			sendMessage(obtainMessage(MSG_FILL_CELLS, fence));
		}catch(Exception e){
			Logger.logDebugException("makeup fence fail", e);
		}
		finally{
			MetokDatabaseHelper.closeSession();
		}
	}
	
	public void removeFence(String name){
		try{
			// Unlike makeUpFence, this runs on the caller's thread; the named fence leaves both
			// monitors before its rows are deleted.
			DaoSession daoSession = MetokDatabaseHelper.getSession(mContext);
			QueryBuilder builder = daoSession.getGeoFenceDao().queryBuilder().where(com.xiaomi.metok.dao.GeoFenceDao.Properties.Name.eq(name));
			int count = builder.build().list().size();
			if(count > 0){
				cellChecker.removeFenceByName(name);
				wifiMonitor.removeFenceByName(name);
				DeleteQuery dq = builder.buildDelete();
				dq.executeDeleteWithoutDetachingEntities();
			}
		}catch(Exception e){
			Logger.logDebugException("remove fence fail", e);
		}
		finally{
			MetokDatabaseHelper.closeSession();
		}
	}
	
	/**
	 * From the cell checker only a fence of type exactly cell counts, and from the Wi‑Fi monitor
	 * only one whose type contains wifi, such as wifi or cell_then_wifi. A user_wanted fence
	 * therefore gives UNKNOWN, as does a keeper that is not started.
	 */
	public String getCurrentFenceName(){
		if(mStarted){
			if(cellChecker != null){
				GeoFence fence = cellChecker.getCurrentFence();
				if(fence!=null && "cell".equals(fence.getType())){
					return fence.getName();
				}
			}
			if(wifiMonitor != null){
				GeoFence fence = wifiMonitor.getCurrentFence();
				if(fence!=null && fence.getType().contains("wifi")){
					return fence.getName();
				}
			}
		}
		
		return "UNKNOWN";
	}
	
	public List getLocationSsids(String name){
		List ssids = null;
		try{
			DaoSession daoSession = MetokDatabaseHelper.getSession(mContext);
			QueryBuilder builder = daoSession.getGeoFenceDao().queryBuilder().where(com.xiaomi.metok.dao.GeoFenceDao.Properties.Name.eq(name));
			if(builder.build().list().size() <= 0) return null;
			
			GeoFence fence = (GeoFence) builder.build().unique();
			if(fence == null) return null;
			
			String wifiSsids = fence.getWifi_ssids();
			if(wifiSsids == null) return null;
			
			// Returns the stored SSIDs split on commas as a fixed-size list, or null when no fence
			// has the name, the fence has no SSIDs, or the lookup throws.
			ssids = java.util.Arrays.asList(wifiSsids.split(","));
		}
		catch(Exception e){
			Logger.logDebugException("getLocationSsids fail", e);
		}
		finally{
			MetokDatabaseHelper.closeSession();
		}
		return ssids;
	}
	
	public void addGeoFence(double latitude, double longitude, float radius,
			long expiration, PendingIntent intent, String owner, String source) {
		synchronized(fenceLock){
			String fenceId = null;
			GeoFenceRequest req = null;
			// Looks for an earlier request with the same coordinates, radius and intent that
			// already has a fence id, for example when an app adds the same circle again with the
			// same PendingIntent.
			for(Iterator iterator = requests.iterator(); iterator.hasNext();){
				req = (GeoFenceRequest) iterator.next();
				if(latitude - req.latitude != 0.0 || longitude - req.longitude != 0.0 || radius - req.mRadius != 0.0f || !intent.equals(req.mIntent) || req.getFenceId()==null)
					continue;
				Logger.logDebug("registerFenceListener need refreash:" + req.getFenceId());
				fenceId = req.getFenceId();
				break;
			}
			
			GeoFenceRequest newRequest = new GeoFenceRequest(latitude, longitude, radius, expiration, intent, owner, source);
			// A match gives its fence id and an Unknown status to the new request and is removed,
			// so the next Enter or Leave is reported even if it equals the old status. Without a
			// match, req still points at the last entry but is left in place.
			if(fenceId != null && !"".equals(fenceId)){
				newRequest.setFenceId(fenceId);
				newRequest.mStatus = "Unknown";
				requests.remove(req);
			}
			Logger.logInfo("registerFenceListener enter: describe " + newRequest.getSource());
			updater.addUserFence(newRequest);
			requests.add(newRequest);
		}
	}
	
	public void removeGeoFenceByIntent(PendingIntent pendingIntent) {
		Logger.logInfo("unregisterFenceListener enter");
		// Drops every request that uses this PendingIntent and has a fence id, and asks the
		// updater to remove those fences; matching requests without an id stay.
		synchronized(fenceLock){
			List removedRequests = new ArrayList();
			List removedFenceIDs = new ArrayList();
			for(Iterator iterator = requests.iterator(); iterator.hasNext();){
				GeoFenceRequest req = (GeoFenceRequest) iterator.next();
				if(pendingIntent.equals(req.mIntent) && req.getFenceId() != null){
					removedRequests.add(req);
					removedFenceIDs.add(req.getFenceId());
					Logger.logDebug("need unregisterFenceListener intent:" + pendingIntent + ", for FencesID "+req.getFenceId());
				}
			}
			requests.removeAll(removedRequests);
			updater.removeLocalFences(removedFenceIDs);
		}
	}

	/**
	 * Removes the listed fences of the requests added with this geoType.
	 */
	public void removeGeoFences(List fenceIDs, String geoType) {
		synchronized(fenceLock){
			List removedRequests = new ArrayList();
			List removedFenceIDs = new ArrayList();
			for(Iterator iterator = requests.iterator(); iterator.hasNext();){
				GeoFenceRequest req = (GeoFenceRequest) iterator.next();
				if(req.getSource().equals(geoType) && fenceIDs.contains(req.getFenceId())){
					removedRequests.add(req);
					removedFenceIDs.add(req.getFenceId());
				}
			}
			// The list is changed after the loop, because removing entries while iterating would
			// break the iterator.
			requests.removeAll(removedRequests);
			updater.removeLocalFences(removedFenceIDs);
		}
	}
	
	public void removeAllFences(String geoType) {
		// Only requests with a fence id are removed, since getFenceIds leaves out the rest.
		removeGeoFences(getFenceIds(geoType), geoType);
	}
	
	public void setTag(String tag) {
		this.tag = tag;
	}
	
	public String getTag() {
		return tag;
	}
	
	/**
	 * The fence ids of the requests added with this geoType; requests still without a fence id
	 * are left out.
	 */
	public List getFenceIds(String geoType) {
		List ids = new ArrayList();
		synchronized(fenceLock){
			for(Iterator iterator = requests.iterator(); iterator.hasNext();){
				GeoFenceRequest req = (GeoFenceRequest) iterator.next();
				if(req.getSource().equals(geoType) && req.getFenceId() != null){
					ids.add(req.getFenceId());
				}
			}
		}
		return ids;
	}
		
	
	@Override
	public void handleMessage(Message message){
		synchronized(mLock){
			switch(message.what){
			case MSG_MAKEUP_FENCE: {
				Bundle bundle = (Bundle) message.obj;
				handleMakeUpFence(bundle);
				break;
			}
			case MSG_FILL_CELLS:{
				GeoFence fence = (GeoFence) message.obj;
				fillCells(fence);
				break;
			}
			case MSG_START_GEOFENCE: {
				GeoFence fence = (GeoFence) message.obj;
				startFence(fence);
				break;
			}
			case MSG_START_GEOFENCES: {
				List fences = (List) message.obj;
				startFences(fences);
				break;
			}
			case MSG_REMOVE_GEOFENCES: {
				List fenceIds = (List) message.obj;
				removeFences(fenceIds);
				break;
			}
			case MSG_REQUEST_CURRENT_LOCATION: {
				// A location is asked for only when the network provider is enabled; otherwise the
				// pending fence and state stay set until a later onLocation.
				if(locationManager.isProviderEnabled("network"))
				{
					// The timeout is queued before the request, so the listener is still removed
					// if requestLocation throws or never answers. An earlier request's timeout
					// gives way to this one's.
					removeMessages(MSG_REQUEST_CURRENT_LOCATION_TIMEOUT);
					sendEmptyMessageDelayed(MSG_REQUEST_CURRENT_LOCATION_TIMEOUT, MetokConfig.getInstance().getNlpTimeout());
                    Logger.logDebug("send request ");
					try{
						locationProvider.requestLocation("network", this, getLooper());
					}catch(Exception e){
						Logger.logDebugException("net requestCurrentLocation", e);
					}
				}
				break;
			}
			case MSG_REQUEST_CURRENT_LOCATION_TIMEOUT: {
				// Clears any other queued timeout before this keeper is removed as a location
				// listener.
				if(hasMessages(MSG_REQUEST_CURRENT_LOCATION_TIMEOUT))
	            {
	                removeMessages(MSG_REQUEST_CURRENT_LOCATION_TIMEOUT);
	            }
				locationProvider.removeListener(this);
				break;
			}
			default: Logger.logError(" Unknown MSG " + message.what); 
			}
		}
	}
	
	private String joinSsids(ArrayList ssids){
		StringBuilder sb = new StringBuilder();
		String ssid = null;
		// The separator is added in the body and the element in the loop update. For example,
		// [home, office] gives home,office, and an empty list gives an empty string.
		for(Iterator iterator = ssids.iterator(); iterator.hasNext(); sb.append(ssid)){
			ssid = (String) iterator.next();
			if(sb.length() != 0){
				sb.append(",");
			}
		}
		return sb.toString();
	}
	
	/**
	 * Builds an unsaved fence that holds the joined SSIDs. When the Wi‑Fi provider cursor is
	 * available, it also collects the BSSIDs of saved networks whose SSID is in the list, ordered
	 * by the provider's marker column, and marks the fence user_wanted with its owner.
	 */
	private GeoFence genGeoFence(String name, ArrayList ssids, String owner){
		GeoFence fence = new GeoFence(null, name, null, null, null,
				joinSsids(ssids), null, null, null, null, null, null, false);
		Cursor wifiCursor = null;
		StringBuilder sb = new StringBuilder();
		try{
			// Saved networks are read from the MIUI Wifi provider via reflection
			Class wifiCls = Class.forName("miui.provider.Wifi");
			Field uriField = wifiCls.getDeclaredField("CONTENT_URI");
			Field ssidField = wifiCls.getDeclaredField("SSID");
			Field bssidField = wifiCls.getDeclaredField("BSSID");
			Field markerField = wifiCls.getDeclaredField("MARKER");
			
			wifiCursor = mContext.getContentResolver().query((android.net.Uri) uriField.get(wifiCls), null, null,
			                null, markerField.get(wifiCls) + " asc ");
			if(wifiCursor != null){
				do{
                    if(!wifiCursor.moveToNext()) break;
                    String ssid = wifiCursor.getString(wifiCursor.getColumnIndex((String) ssidField.get(wifiCls)));
                    String bssid = wifiCursor.getString(wifiCursor.getColumnIndex((String) bssidField.get(wifiCls)));
                    // Skips entries with no BSSID, the all-zero BSSID or the value restore, and
                    // networks whose SSID was not requested.
                    if(bssid != null && !"00:00:00:00:00:00".equals(bssid) && !"restore".equals(bssid) && ssids.contains(ssid)){
                    	if(sb.length() != 0)
                    		sb.append(",");
                    	sb.append(bssid);
                    }
				}while(true);
				fence.setType("user_wanted");
				fence.setWifi_bssids(sb.toString());
				fence.setOwner(owner);
			}
		}catch(Exception e){
			// If reflection or the query fails, the fence is still returned with its SSIDs but
			// without a type, BSSIDs or owner, because those are set only after the loop ends.
			Logger.logDebugException("genGeoFence failed Exception:", e);
		}
        finally{
            if(wifiCursor != null)
                wifiCursor.close();
        }

		return fence;
	}
	
	private void fillCells(GeoFence fence){
		// Runs on a new thread so that the handler thread is not held while the per-BSSID lookups
		// run.
		new Thread(new FenceCellFiller(this, fence)).start();
	}
	
	/**
	 * Routes by type as start does, and also starts each monitor that receives the fence; any
	 * non-null type marks the keeper as started, even one that matches neither monitor.
	 */
	private void startFence(GeoFence fence){
		String type = fence.getType();
		if(type == null) return;
		if("wifi".equals(type) || "cell_then_wifi".equals(type) || "user_wanted".equals(type)){
			Logger.logDebug("start fence wifi");
			wifiMonitor.addFence(fence);
			wifiMonitor.start();
		}
		if("cell".equals(type) || "cell_then_wifi".equals(type) || "user_wanted".equals(type)){
			Logger.logDebug("start fence cell");
			cellChecker.addFence(fence);
			cellChecker.start();
		}
		mStarted = true;
	}
	
	private void removeFenceById(String fenceId){
		cellChecker.removeFenceById(fenceId);
		wifiMonitor.removeFenceById(fenceId);
	}
	
	private void startFences(List fences){
		for(Iterator iterator = fences.iterator(); iterator.hasNext();startFence((GeoFence) iterator.next()));
	}
	
	private void removeFences(List fenceIDs){
		for(Iterator iterator = fenceIDs.iterator(); iterator.hasNext();){
			String fenceId = (String)iterator.next();
			Logger.logDebug("need removeLocalFences ID "+fenceId);
			removeFenceById(fenceId);
		}
	}
	
	private boolean shouldNotifyState(GeoFence fence, String state){
		boolean stateNeedNotify = false;
		boolean wifiInFence = wifiMonitor.isInFence(fence);
		boolean cellInFence = cellChecker.isInFence(fence);
		// 3 is WifiManager's enabled Wi‑Fi state.
		boolean wifiEnabled = 3 == ((WifiManager)mContext.getSystemService(Context.WIFI_SERVICE)).getWifiState();
		boolean simReady = CellMonitor.getInstance().getActiveSimCount() > 0;
		// Decides for composite fences. Without a SIM it never notifies. With Wi‑Fi off, only the
		// cell checker counts. With Wi‑Fi on, Enter needs the Wi‑Fi monitor inside, and Leave
		// needs both monitors outside; for example, a Leave while the cell checker is still inside
		// is held back. Any state other than Enter or Leave gives false.
		if(simReady){
			if(!wifiEnabled){
				if("Leave".equals(state)){
					stateNeedNotify = !cellInFence;
				}
				else if("Enter".equals(state)) {
					stateNeedNotify = cellInFence;
				}
			}else{
				if("Leave".equals(state)){
					stateNeedNotify = !cellInFence && !wifiInFence;
				}else if("Enter".equals(state)){
					stateNeedNotify = wifiInFence;
				}
			}
		}
		
		return stateNeedNotify;
	}
	
	protected void notifyFenceOwner(GeoFence fence, String state){
		if(!MetokConfig.getInstance().isGeofencingEnabled()) return;
		
		if(fence != null) {
            String owner = fence.getOwner();
            String name = fence.getName();
            String type = fence.getType();
            String fenceId = fence.getFence_id();
            if(fenceId != null && !"".equals(fenceId) ){
            	Logger.logDebug("notifyFenceOwner Enter");
                Logger.logDebug((new StringBuilder()).append("fence state: ")
                        .append(state)
                        .append(", name = ")
                        .append(name)
                        .append(", type = ")
                        .append(type)
                        .append(", ID ")
                        .append(fenceId)
                        .append(", owner ").append(owner).toString());
                // Plain cell or wifi fences always notify; cell_then_wifi and user_wanted are
                // checked with shouldNotifyState.
                boolean needNotify = !"cell_then_wifi".equals(type) && !"user_wanted".equals(type);
                if(!needNotify) needNotify = shouldNotifyState(fence, state);
                if(needNotify){
                	GeoFenceRequest request = null;
                	synchronized(fenceLock){
                		for(Iterator iterator = requests.iterator(); iterator.hasNext();){
                			GeoFenceRequest candidate = (GeoFenceRequest) iterator.next();
                			// The first request with this fence id holds the last reported state.
                			// A repeat of that state returns here, before any location request,
                			// broadcast or intent; a new state is recorded.
                			if(fenceId.equals(candidate.getFenceId())){
                				if(state.equals(candidate.mStatus)){
                                    Logger.logDebug("no need notify, state not changed");
                                    return;
                                }
                        		else {
                                    candidate.mStatus = state;
                                }
                				request = candidate;
                                break;
                			}
                		}
                	}
                	
                	// A location is asked for even when no request matched this fence id.
                	sendLocationRequest(fence,state);
                	if(owner != null && !"".equals(owner)){
                		// Each distinct package in the slash-separated owner list gets its own
                		// broadcast. With a matched request, the extras carry its description and
                		// source instead of the fence name and an empty description.
                		List owners = splitOwners(owner);
                		String stateChangeAction = "com.xiaomi.metok.geofencing.state_change";
                		for(Iterator iterator = owners.iterator(); iterator.hasNext();){
                			String packageName = (String)iterator.next();
                			Logger.logDebug("sendBroadcast, " + packageName);
                			String location = fence.getName();
                			String desc = "";
                			if(request != null){
                				location = request.describe();
                				desc = request.getSource();
                			}
                			Intent intent = new Intent(stateChangeAction);
                            intent.putExtra("Location", location);
                            intent.putExtra("Describe", desc);
                            intent.putExtra("State", state);
                            intent.setPackage(packageName);
                            mContext.sendBroadcast(intent);
                		}
                	}
                	// Only a fence tied to a request also fires that request's PendingIntent.
                	if(request!=null){
                		sendNotifyIntent(request, state);
                	}
                }
            }else{
                Logger.logDebug((new StringBuilder()).append("failed to reportFenceState cause no fenceid of ")
                        .append(name).toString());
            }
        }
		
	}
	
	@Override
	public void onLocation(Location location){
		// Reports the pending fence event with the fix; a null location drops the event, and the
		// pending pair is cleared either way.
		if(location != null){		
			GeoFenceRequests.reportGeoFenceEvent(pendingFence, pendingState, location);
		}
		pendingFence = null;
		pendingState = null;
	}
	
	private void sendLocationRequest(GeoFence fence, String state){
		Logger.logDebug("sendLocationRequest");
		// A request that the handler has not yet run is replaced: its message is removed and a
		// timeout is posted so that any registered listener is removed. The pending fence and
		// state are then overwritten, so only the latest event is reported.
		if(hasMessages(MSG_REQUEST_CURRENT_LOCATION)){
			Logger.logDebug("sendLocationRequest has request Messages, remove first");
			removeMessages(MSG_REQUEST_CURRENT_LOCATION);
			sendEmptyMessage(MSG_REQUEST_CURRENT_LOCATION_TIMEOUT);
		}
		pendingFence = fence;
		pendingState = state;
		sendEmptyMessage(MSG_REQUEST_CURRENT_LOCATION);
	}
	
	private void sendNotifyIntent(GeoFenceRequest req,String state){
		Logger.logDebug("sendNotifyIntent");
		PendingIntent pendingIntent = req.mIntent;
		if(pendingIntent!=null){
			Logger.logDebug("sendNotifyIntent: pendingIntent=" + pendingIntent);
			String location = req.describe();
			String source = req.getSource();
			Intent intent = new Intent();
			intent.putExtra("Location", location);
			intent.putExtra("Describe", source);
			intent.putExtra("State", state);
			sendIntent(pendingIntent,intent);
		}
	}
	
	private void sendIntent(PendingIntent pendingIntent, Intent intent){
        // The wake lock is released in onSendFinished after delivery, or at once if the intent was
        // cancelled; in that case every request using the intent is also removed. Receivers need
        // the fine-location permission.
        wakeLock.acquire();
        try{
            pendingIntent.send(mContext, 0, intent, this, null, "android.permission.ACCESS_FINE_LOCATION");
        }
        catch(android.app.PendingIntent.CanceledException ex){
            Logger.logError((new StringBuilder()).append("sendIntent Exception for pendingIntent=").append(pendingIntent).toString());
            wakeLock.release();
            removeGeoFenceByIntent(pendingIntent);
        }
    }

	@Override
	public void onSendFinished(PendingIntent pendingIntent, Intent intent,
			int resultCode, String resultData, Bundle resultExtras) {
		// Pairs with the acquire in sendIntent.
		wakeLock.release();
		
	}
	
	/**
	 * Splits on slashes and skips empty parts and repeats, keeping first-seen order. For example,
	 * a//b/a gives [a, b], and null or an empty string gives an empty list.
	 */
	private List splitOwners(String owners){
		List list = new ArrayList();
		if(owners == null || "".equals(owners)) return list;
		String split[] = owners.split("/");
		for(int i = 0; i < split.length; i++){
			if("".equals(split[i])) continue;
			if(list.contains(split[i])) continue;
			list.add(split[i]);
		}
		return list;
	}
}
