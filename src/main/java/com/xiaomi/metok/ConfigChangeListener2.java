package com.xiaomi.metok;

/**
 * Told by MetokConfig.update() after the settings were reloaded.
 */
public interface ConfigChangeListener2 {

	void onConfigurationChanged();
}
