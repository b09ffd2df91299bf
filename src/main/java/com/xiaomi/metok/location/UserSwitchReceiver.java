/*
 * On the user-switch broadcast, clears the last location held by the provider's engine. The
 * received action is compared with the one registered, so any other intent is ignored.
 */
package com.xiaomi.metok.location;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

class UserSwitchReceiver extends BroadcastReceiver {
	final NetworkLocationProvider provider;
    final String action;

	UserSwitchReceiver(final NetworkLocationProvider provider, final String action) {
		this.provider = provider;
		this.action = action;
	}

	@Override
	public void onReceive(final Context context, final Intent intent) {
		final String received = intent.getAction();
		if (action.equals(received)) {
			provider.engine.clearLastLocation();
		}
	}
}
