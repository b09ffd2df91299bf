/*
 * Runs on its own thread to enrich a stored fence: for each BSSID in the fence's list it asks the
 * server for related cells and more access points, writes them back to the fence's database row,
 * and then hands the fence to the keeper's handler to start monitoring.
 */
package com.xiaomi.metok.geofence;

import com.xiaomi.metok.MetokDatabaseHelper;
import com.xiaomi.metok.Logger;
import com.xiaomi.metok.dao.DaoSession;
import com.xiaomi.metok.dao.GeoFence;
import com.xiaomi.metok.dao.GeoFenceDao;

import de.greenrobot.dao.query.Query;
import de.greenrobot.dao.query.QueryBuilder;

import org.json.JSONObject;

class FenceCellFiller implements Runnable{
	final GeoFenceKeeper keeper;
	final GeoFence fence;
	
	FenceCellFiller(GeoFenceKeeper geoFenceKeeper, GeoFence geoFence){
		this.keeper = geoFenceKeeper;
		this.fence = geoFence;
	}
	
	@Override
	public void run(){
		String bssids = fence.getWifi_bssids();
		if(bssids != null)
		{
			// The split is taken once, so access points appended from a response are stored but
			// are not themselves looked up.
			for(String bssid : bssids.split(",")){
				if(bssid.indexOf(":") >= 0){
					String response = GeoFenceRequests.fetchLocCellsByBssid(bssid, 200);
					if(response == null || response.isEmpty()) continue;
					
					try{
						JSONObject json = new JSONObject(response);
						String cells = json.optString("cells");
						String wifis = json.optString("wifis");
						if(wifis != null && !"".equals(wifis)){
							bssids += "," + wifis;
						}
						DaoSession daoSession = MetokDatabaseHelper.getSession(keeper.mContext);
						GeoFenceDao dao = daoSession.getGeoFenceDao();
						QueryBuilder queryBuilder = dao.queryBuilder().where(GeoFenceDao.Properties.Id.eq(fence.getId()));
						Query query = queryBuilder.build();
						// The row is read again by id on each pass, so each write replaces the
						// cells with the latest response and carries the BSSID list grown so far.
						GeoFence geoFence = (GeoFence) query.unique();
						if(geoFence != null){
							geoFence.setCells(cells);
							geoFence.setWifi_bssids(bssids);
							dao.updateInTx(geoFence);
						}
					}catch(Exception e){
						Logger.logDebugException("fill cells end fail: ", e);
					}
					finally{
						MetokDatabaseHelper.closeSession();
					}
				}
			}
		}
		
		// The start message is posted even when no lookup succeeded or the fence had no BSSIDs.
		GeoFenceKeeper geoFenceKeeper = GeoFenceKeeper.getInstance(keeper.mContext);
		geoFenceKeeper.sendMessage(geoFenceKeeper.obtainMessage(GeoFenceKeeper.MSG_START_GEOFENCE, fence));
	}
}
