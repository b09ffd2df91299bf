/*
 * Stand-in for the analytics SDK's action factory (com.xiaomi.analytics.Actions): the callers
 * only build custom actions with newCustomAction().addParam(...).
 */
package com.xiaomi.analytics;

public final class Actions {
    private Actions() {
    }

    public static CustomAction newCustomAction() {
        return new CustomAction();
    }
}
