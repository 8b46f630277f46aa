package com.welmevel.sup.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void startsAndLoadsTheBaseUrlWithSourceAndTheDeepLinksQuery() {
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("sup://open?campaign=spring"));
        ResolveInfo resolved = RunningApp.context().getPackageManager().resolveActivity(link, 0);
        assertEquals(MainActivity.class.getName(), resolved.activityInfo.name);

        // The intent is launched with the class that was resolved, so the activity sees the deep
        // link exactly as the system delivers it.
        RunningApp app = RunningApp.launchWith(link.setClassName(resolved.activityInfo.packageName, resolved.activityInfo.name));

        String loaded = app.page().getLastLoadedUrl();
        assertTrue(loaded, loaded.startsWith("https://www.example.com/index.php?l=1"));
        assertTrue(loaded, loaded.contains("source=android"));
        assertTrue(loaded, loaded.contains("campaign=spring"));
    }

    @Test
    public void anUncaughtExceptionIsRecordedOnceAndEndsTheAppAfterRestartsAndOnceTheClientIsReady() {
        Thread.UncaughtExceptionHandler platform = Thread.getDefaultUncaughtExceptionHandler();
        List<Throwable> ended = new ArrayList<>();
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> ended.add(e));
        try {
            RunningApp app = RunningApp.launchWith(new Intent(Intent.ACTION_MAIN));
            // Two full restarts come before the crash, so the expected single Crashlytics record
            // shows that the handler is not stacked once per start.
            app.controller.pause().stop().restart().start().resume().pause().stop().restart().start().resume();

            RuntimeException crash = new IllegalStateException("crash");
            Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), crash);
            // Logs are filtered by this very throwable, so other Crashlytics lines do not count.
            assertEquals(1, ShadowLog.getLogsForTag("FirebaseCrashlytics").stream().filter(i -> i.throwable == crash).count());
            assertEquals(List.of(crash), ended);

            // After the page reports ready, a later exception is also sent to the page as an
            // onJavaException call before it is passed on.
            app.clientReady("4711");
            RuntimeException later = new IllegalStateException("later");
            Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), later);
            // Runs the main loop so that the posted script reaches the page before it is counted.
            RunningApp.idle();
            assertEquals(1, app.page().scriptsWith("nativeAppInterface.onJavaException('---- android app exception ---- later").size());
            assertEquals(List.of(crash, later), ended);
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(platform);
        }
    }
}
