/*
 * Reloads the provider's client package set each time the configuration reports a change.
 */
package com.xiaomi.metok.location;

class ConfigReloadListener implements com.xiaomi.metok.ConfigChangeListener2 {

	final NetworkLocationProvider provider;
	
	ConfigReloadListener(final NetworkLocationProvider provider) {
		this.provider = provider;
	}
	@Override
	public void onConfigurationChanged() {
		provider.loadClientPackages();
	}
}
