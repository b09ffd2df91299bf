/*
 * Runs one server fetch off the main thread and feeds the answer back to FrequentLocationService.
 * doInBackground calls FrequentLocationRequest.sendRequest. onPostExecute then runs on the main
 * thread: it stores the raw response on the service and saves it to the preference cache when its
 * err flag is false. It then filters the response by the requested types and passes the result to
 * the callback.
 */
package com.xiaomi.metok.frequentlocation;

import android.os.AsyncTask;
import android.os.RemoteException;

import com.xiaomi.metok.Logger;

import org.json.JSONObject;

class FetchServerTask extends AsyncTask {
    private IFrequentLocationServiceCompleted callback;
    private String requestType;
    final FrequentLocationService service;

    @Override
    protected Object doInBackground(Object[] params) {
        return requestFromServer((Void[]) params);
    }

    @Override
    protected void onPostExecute(Object result) {
        handleResponse((String) result);
    }

    FetchServerTask(FrequentLocationService service, String requestType, IFrequentLocationServiceCompleted callback) {
        this.service = service;
        this.callback = callback;
        this.requestType = requestType;
    }

    protected void handleResponse(String response) {
        // The response replaces cachedResponse even when null, so the filter below yields null for
        // a failed request.
        this.service.cachedResponse = response;
        if (this.service.cachedResponse != null && !this.service.cachedResponse.isEmpty()) {
            try {
                JSONObject respObject = new JSONObject(this.service.cachedResponse);
                boolean err = respObject.getBoolean("err");
                // Only a parsable response with err false is persisted. A parse failure or a
                // missing err field is logged and nothing is saved, yet the callback below still
                // runs.
                if (!err) {
                    long now = System.currentTimeMillis();
                    this.service.saveCache(this.service.cachedResponse, now);
                }
            } catch (Exception e) {
                Logger.logDebugException("getMetokAddressInfoFromServer..Exception", e);
            }
        }
        String result = this.service.filterByFrequentTypes(this.requestType, this.service.cachedResponse);
        // With a null callback the result is still computed and cached, but it is not delivered.
        if (this.callback != null) {
            try {
                this.callback.onResult(result);
            } catch (RemoteException e) {
                Logger.logDebugException("getMetokAddressInfoFromServer..RemoteException", e);
            }
        }
    }

    protected String requestFromServer(Void... voids) {
        Logger.logDebug("getMetokAddressInfo....FromServer");
        return FrequentLocationRequest.sendRequest();
    }
}
