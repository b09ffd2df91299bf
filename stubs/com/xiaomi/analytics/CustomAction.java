/*
 * Stand-in for the analytics SDK's custom action type (returned by Actions.newCustomAction()):
 * an ordered set of named parameters built with addParam; getParams() shows what was added.
 */
package com.xiaomi.analytics;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

public class CustomAction {
    private final Map<String, String> mParams = new LinkedHashMap<>();

    CustomAction() {
    }

    public CustomAction addParam(String key, String value) {
        mParams.put(key, value);
        return this;
    }

    public Map<String, String> getParams() {
        return Collections.unmodifiableMap(mParams);
    }

    @Override
    public String toString() {
        return "CustomAction" + mParams;
    }
}
