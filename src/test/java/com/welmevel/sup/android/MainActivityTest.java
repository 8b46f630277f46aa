package com.welmevel.sup.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void startsAndLoadsTheBaseUrlWithSourceAndTheDeepLinksQuery() {
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("sup://open?campaign=spring"));
        ResolveInfo resolved = RunningApp.context().getPackageManager().resolveActivity(link, 0);
        assertEquals(MainActivity.class.getName(), resolved.activityInfo.name);

        RunningApp app = RunningApp.launchWith(link.setClassName(resolved.activityInfo.packageName, resolved.activityInfo.name));

        String loaded = app.page().getLastLoadedUrl();
        assertTrue(loaded, loaded.startsWith("https://www.example.com/index.php?l=1"));
        assertTrue(loaded, loaded.contains("source=android"));
        assertTrue(loaded, loaded.contains("campaign=spring"));
    }
}
