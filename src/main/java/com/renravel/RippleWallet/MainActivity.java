/*
 * Hosts the Cordova web app. onCreate stores the package name and the locale's country code in
 * static fields that MyHybridPlugin reads. It then starts analytics and crash reporting, registers
 * for push notifications, loads the launch page and sets up a rating prompt. Touch dispatch drops
 * one specific runtime exception so that it does not crash the activity.
 */
package com.renravel.RippleWallet;

import android.os.Build;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;

import com.microsoft.appcenter.AppCenter;
import com.microsoft.appcenter.analytics.Analytics;
import com.microsoft.appcenter.crashes.Crashes;
import com.pushwoosh.Pushwoosh;

import java.util.Date;

import jp.co.recruit_mp.android.rmp_appirater.RmpAppirater;

import org.apache.cordova.CordovaActivity;

public class MainActivity extends CordovaActivity
{

    /**
     * This is null until onCreate runs, and the plugin's retrieveKey action returns it.
     */
    public static String PACKAGE_NAME;
    /**
     * Holds the country of the current locale, such as US, which the plugin's inUSA action
     * compares against.
     */
    public static String LOCALE;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // The autofill flag exists only from API 26, so older devices skip this call.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
            getWindow().getDecorView().setImportantForAutofill(View.IMPORTANT_FOR_AUTOFILL_NO_EXCLUDE_DESCENDANTS);
        }

        PACKAGE_NAME = getApplicationContext().getPackageName();
        LOCALE = this.getBaseContext().getResources().getConfiguration().locale.getCountry();

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            // The task moves to the background at once, but the rest of the setup below still
            // runs.
            if (extras.getBoolean("cdvStartInBackground", false)) {
                moveTaskToBack(true);
            }
        }

        //Start AppCenter analytics and crash reporting
        AppCenter.start(getApplication(), "<APPCENTER_APP_SECRET>",
                Analytics.class, Crashes.class);

        Pushwoosh.getInstance().registerForPushNotifications();

        loadUrl(launchUrl);

        RmpAppirater.appLaunched(MainActivity.this, new RmpAppirater.ShowRateDialogCondition() {

            @Override
            public boolean isShowRateDialog(long launchTime, long contentUsageTime, long installTime, int launchTimes, int remindInterval, Date ratedDate, Date lastReminderDate, boolean doneReminder) {
                // The dialog is shown only when never rated, no reminder has been done yet, and
                // the app has been launched at least 3 times.
                return ratedDate == null && !doneReminder && launchTimes >= 3;
            }
        });
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev)
    {
        try {
            return super.dispatchTouchEvent(ev);
        } catch (RuntimeException ex) {
            // Only this exact message is swallowed, and the touch is then reported as unhandled.
            // Any other runtime exception is rethrown.
            if ("Crosswalk's APIs are not ready yet".equals(ex.getMessage())) {
                // Simply ignore the event
                return false;
            } else {
                throw ex;
            }
        }
    }

}
