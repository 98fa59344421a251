package com.example.developer.smsmessaging;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;

import clinicportal.ClinicPortal;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowProgressDialog;

/**
 * The start, not part of the test run (README): starts the clinic portal stand-in on a free port,
 * points the app at it, opens the launcher activity as a phone does and prints the home screen's
 * rows once the first load is done.
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {
    @Test
    public void start() throws Exception {
        ClinicPortal portal = new ClinicPortal(0);
        System.setProperty("clinic.portal.service", portal.url());
        Context app = RuntimeEnvironment.getApplication();
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Class<? extends Activity> type = Class.forName(launcher.getComponent().getClassName()).asSubclass(Activity.class);
        Activity home = Robolectric.buildActivity(type, launcher).setup().get();
        HomeActivityTest.await(() -> !((ProgressDialog) ShadowProgressDialog.getLatestDialog()).isShowing());
        HomeActivityTest.rows(home).forEach(System.out::println);
        portal.stop();
    }
}
