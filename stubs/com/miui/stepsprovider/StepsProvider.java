/*
 * Stand-in for the device's steps provider (content://com.miui.providers.steps/item): a table with
 * the columns StepCounter reads (_id, _begin_time, _end_time, _mode, _steps; times in ms since the
 * epoch) that a test fills.
 */
package com.miui.stepsprovider;

import android.net.Uri;

import stubprovider.TableProvider;

public class StepsProvider extends TableProvider {
    public static final String AUTHORITY = "com.miui.providers.steps";
    public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/item");

    public StepsProvider() {
        super("item", "_begin_time INTEGER, _end_time INTEGER, _mode INTEGER, _steps INTEGER");
    }
}
