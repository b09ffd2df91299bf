/*
 * Feeds motion lifecycle events into the engine. Started clears moving, stopped sets it, and
 * paused and resumed clear and set stillFlag. Every event stamps stateChangeTime, which keeps
 * fixCurrentLocation from reusing a fix made before the change.
 */
package com.xiaomi.metok.location;

import com.xiaomi.metok.LifecycleListener;

class MotionStateListener implements LifecycleListener {
	final LocationEngine engine;
	
	MotionStateListener(final LocationEngine engine) {
		this.engine = engine;
	}
	
	@Override
	public void onStarted() {
		engine.moving = false;
		engine.stateChangeTime = System.currentTimeMillis();
	}

	@Override
	public void onStopped() {
		engine.moving = true;
		engine.stateChangeTime = System.currentTimeMillis();
	}

	@Override
	public void onPaused() {
		engine.stillFlag = false;
		engine.stateChangeTime = System.currentTimeMillis();
	}

	@Override
	public void onResumed() {
		engine.stillFlag = true;
		engine.stateChangeTime = System.currentTimeMillis();
	}

}
