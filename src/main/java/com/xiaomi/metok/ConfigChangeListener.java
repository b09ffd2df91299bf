/*
 * Handles a configuration change: the service's config is refreshed, its observer reloads, and
 * then the config client applies it if there is one.
 */
package com.xiaomi.metok;

class ConfigChangeListener implements ConfigChangeListener2 {
    final MetokClService service;

    ConfigChangeListener(MetokClService service) {
        this.service = service;
    }

    @Override
    public void onConfigurationChanged() {
        service.updateConfig();
        service.configObserver.reloadConfig();
        if (service.configClient != null) {
            service.configClient.applyConfig();
        }
    }
}
