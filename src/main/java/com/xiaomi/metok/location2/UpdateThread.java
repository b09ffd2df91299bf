/*
 * Runs the engine's fix loop on its own thread. While paused, or while location is off in the
 * config, it sleeps until interrupted. Otherwise it waits until engine.nextUpdateTime unless
 * engine.forceUpdate is set, then fixes, schedules the next fix one updateInterval later and
 * reports any non-null result. requestUpdate() and pauseUpdates() change the paused flag and
 * interrupt the current sleep, and the loop re-checks its conditions after every wakeup.
 */
package com.xiaomi.metok.location2;

import android.location.Location;

import com.xiaomi.metok.Logger;
import com.xiaomi.metok.MetokConfig;

class UpdateThread extends Thread {

    final LocationEngine engine;
    private boolean paused = false;
    
    public UpdateThread(LocationEngine engine, String name) {
        super(name);
        this.engine = engine;
    }

    public void requestUpdate() {
        if (paused)
            paused = false;
        interrupt();
    }

    public void pauseUpdates() {
        paused = true;
        interrupt();
    }
    
    @Override
    public void run() {
		while(true)
		{
			if(paused)
			{
				try{
					sleep(Long.MAX_VALUE);
				}catch(Exception e){
				}
			}
			else
			{
				//定位功能关闭时一直休眠，直到被中断
				while(!MetokConfig.getInstance().isLpEnabled())
				{
					try{
						sleep(Long.MAX_VALUE);
					}catch(Exception e){
					}
				}
				if(engine.forceUpdate==false)
				{
					long now = System.currentTimeMillis();
					Logger.logInfo("LP: now:" + now + ", nextUpdate=" + engine.nextUpdateTime);
					Logger.logInfo("LP: mForceUpdate:" + engine.forceUpdate);
					Logger.logInfo("LP: time < mNextUpdate:" + (now < engine.nextUpdateTime));
					while(!paused && engine.forceUpdate==false && (now < engine.nextUpdateTime))
					{
						try{
							sleep(engine.nextUpdateTime - now);
						}catch(Exception e){
						}
						now=System.currentTimeMillis();
					}
					// A pause during the wait cancels the scheduled fix.
					if(paused)
						continue;
				}
				
				engine.forceUpdate = false;
				Logger.logInfo("LP: metok lp fixCurrentposition");
				Location currentPosition = engine.fixCurrentLocation();
				// Example: with a 60000 ms interval, a fix ending at time T schedules the next one
				// at T+60000.
				engine.nextUpdateTime = System.currentTimeMillis()+engine.updateInterval;
				if(currentPosition!=null)
					engine.reportLocation(currentPosition);
			}
		}
	}	
}
