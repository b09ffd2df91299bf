/*
 * Runnable that stops the service's location-or-discover work when run.
 */
package com.xiaomi.metok;

class ServiceAction implements Runnable {
    final MetokClService service;
    ServiceAction(MetokClService service)
    {
        this.service = service;
    }

    @Override
    public void run() {
        service.stopLocationOrDiscover();
    }
}
