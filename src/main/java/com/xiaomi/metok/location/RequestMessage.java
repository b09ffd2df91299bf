/*
 * Carries a provider request and its work source together as one handler message object, which
 * LocationHandler reads for message 3.
 */
package com.xiaomi.metok.location;

import android.os.WorkSource;

import com.android.location.provider.ProviderRequestUnbundled;

class RequestMessage {
	public ProviderRequestUnbundled request;
	public WorkSource workSource;
	
	public RequestMessage(ProviderRequestUnbundled request, WorkSource workSource) {
		this.request = request;
		this.workSource = workSource;
	}
}
