/*
 * The start, with Robolectric as the Android host: does a TV launcher's part and prints what the
 * screen shows. Run it with: mvn -q test -Dtest=TvLauncher
 */
package com.briroro.tv;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.ViewGroup;
import android.webkit.WebView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class TvLauncher {
    /** Starts what the manifest lists under MAIN + LEANBACK_LAUNCHER, with that intent. */
    static ActivityController<? extends Activity> launch(Bundle state) throws Exception {
        Intent i = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LEANBACK_LAUNCHER).setPackage("com.briroro.tv");
        ActivityInfo a = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(i, 0).get(0).activityInfo;
        i.setClassName(a.packageName, a.name).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        ActivityController<? extends Activity> c = Robolectric.buildActivity(Class.forName(a.name).asSubclass(Activity.class), i);
        return state == null ? c.setup() : c.setup(state);
    }

    /** The content view's child: the WebView, or the failure panel in its place. */
    static Object screen(Activity a) { return ((ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0); }

    @Test public void start() throws Exception {
        Activity a = launch(null).get();
        System.out.println(a.getApplicationInfo().loadLabel(a.getPackageManager()) + ": started " + a.getComponentName().getClassName()
                + ", showing " + shadowOf((WebView) screen(a)).getLastLoadedUrl());
    }
}
