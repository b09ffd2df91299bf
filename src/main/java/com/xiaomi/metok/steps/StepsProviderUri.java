/*
 * Holds the content URI of the step records provider that StepCounter queries.
 */
package com.xiaomi.metok.steps;

import android.net.Uri;

class StepsProviderUri {

    public static final Uri CONTENT_URI = Uri.parse("content://com.miui.providers.steps/item");

}
