package com.xiaomi.metok.location;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

class UserSwitchReceiver extends BroadcastReceiver {
	final NetworkLocationProvider provider;
    final Object action;

	UserSwitchReceiver(final NetworkLocationProvider provider, final Object action) {
		this.provider = provider;
		this.action = action;
	}

	@Override
	public void onReceive(final Context context, final Intent intent) {
		final String received = intent.getAction();
		// On a user switch the last fix is dropped, so the next fix cannot reuse it.
		if (((String) action).equals(received)) {
			provider.engine.clearLastLocation();
		}
	}
}
