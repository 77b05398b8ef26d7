/*
 * Stand-in for the RmpAppirater rating prompt library, which no registry here serves. Written from
 * the app's one call: it counts launches, keeps the install time and the user's choices in
 * SharedPreferences, asks the app's condition and shows the rating dialog when it answers true.
 */
package jp.co.recruit_mp.android.rmp_appirater;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

import java.util.Date;

public class RmpAppirater
{
    private static final String PREFS = "rmp_appirater";
    private static final String LAUNCHES = "launches";
    private static final String INSTALL_TIME = "install_time";
    private static final String RATED_DATE = "rated_date";
    private static final String LAST_REMINDER_DATE = "last_reminder_date";
    private static final String DONE_REMINDER = "done_reminder";
    private static final long DAY = 24L * 60 * 60 * 1000;

    public interface ShowRateDialogCondition
    {
        boolean isShowRateDialog(long launchTime, long contentUsageTime, long installTime, int launchTimes,
                                 int remindInterval, Date ratedDate, Date lastReminderDate, boolean doneReminder);
    }

    public static void appLaunched(final Context context, ShowRateDialogCondition condition)
    {
        final SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        long now = System.currentTimeMillis();
        int launches = prefs.getInt(LAUNCHES, 0) + 1;
        long installTime = prefs.getLong(INSTALL_TIME, now);
        prefs.edit().putInt(LAUNCHES, launches).putLong(INSTALL_TIME, installTime).apply();

        Date ratedDate = dateOf(prefs, RATED_DATE);
        Date lastReminderDate = dateOf(prefs, LAST_REMINDER_DATE);
        // Days since the last reminder, or since install when none was done.
        long remindFrom = lastReminderDate != null ? lastReminderDate.getTime() : installTime;
        int remindInterval = (int) ((now - remindFrom) / DAY);

        if (!condition.isShowRateDialog(now, now - installTime, installTime, launches, remindInterval,
                ratedDate, lastReminderDate, prefs.getBoolean(DONE_REMINDER, false)))
        {
            return;
        }

        new AlertDialog.Builder(context)
                .setTitle("Rate this app")
                .setMessage("If you enjoy this app, would you mind taking a moment to rate it?")
                .setPositiveButton("Rate it now", new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int which)
                    {
                        prefs.edit().putLong(RATED_DATE, System.currentTimeMillis()).apply();
                        context.startActivity(new Intent(Intent.ACTION_VIEW,
                                Uri.parse("market://details?id=" + context.getPackageName())));
                    }
                })
                .setNegativeButton("Remind me later", new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int which)
                    {
                        prefs.edit().putLong(LAST_REMINDER_DATE, System.currentTimeMillis())
                                .putBoolean(DONE_REMINDER, true).apply();
                    }
                })
                .show();
    }

    private static Date dateOf(SharedPreferences prefs, String key)
    {
        return prefs.contains(key) ? new Date(prefs.getLong(key, 0)) : null;
    }
}
