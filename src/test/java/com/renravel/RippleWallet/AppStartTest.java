/*
 * Launches MainActivity under Robolectric through PageCall, with App Center's network requests
 * turned off, and checks what a start sets up: Cordova's start page, autofill exclusion, App
 * Center with analytics and crash reporting, push registration and the retrieveKey action. Further
 * tests cover the start-in-background extra, the rating dialog and MainActivity's touch guard. The
 * rating tests rely on launches within one test adding up: the third launch is the first to show
 * the dialog, and either answer keeps it away on the next launch.
 */
package com.renravel.RippleWallet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;

import com.microsoft.appcenter.AppCenter;
import com.microsoft.appcenter.analytics.Analytics;
import com.microsoft.appcenter.crashes.Crashes;
import com.pushwoosh.Pushwoosh;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest
{
    @Test
    public void launcherStartsCordovaWithThePluginAndTheServices() throws Exception
    {
        MainActivity activity = PageCall.launch(PageCall.launcherIntent());

        assertEquals("com.renravel.RippleWallet", MainActivity.PACKAGE_NAME);
        // The start page from the app's assets is what the Cordova web view loaded last.
        assertEquals("file:///android_asset/www/index.html",
                shadowOf((WebView) activity.findViewById(100)).getLastLoadedUrl());
        // The decor view is set so that neither it nor any view under it takes part in autofill.
        assertEquals(View.IMPORTANT_FOR_AUTOFILL_NO_EXCLUDE_DESCENDANTS,
                activity.getWindow().getDecorView().getImportantForAutofill());
        assertTrue(AppCenter.isConfigured());
        assertTrue(Analytics.isEnabled().get());
        assertTrue(Crashes.isEnabled().get());
        // The Pushwoosh class here only records that registration was asked for, so this checks
        // the request, not a real registration.
        assertTrue(Pushwoosh.getInstance().isRegisteredForPushNotifications());

        // retrieveKey takes no arguments, and its first reply carries the package name as a plain
        // string.
        PageCall page = PageCall.call(activity, "retrieveKey", "[]");
        assertEquals("com.renravel.RippleWallet", page.replies.get(0).getStrMessage());
    }

    @Test
    public void startInBackgroundMovesTheTaskToTheBack()
    {
        // A plain launch leaves the task in front.
        assertFalse(shadowOf(PageCall.launch(PageCall.launcherIntent())).isTaskMovedToBack());

        // With cdvStartInBackground set to true, the same launch moves the task to the back.
        Intent intent = PageCall.launcherIntent().putExtra("cdvStartInBackground", true);
        assertTrue(shadowOf(PageCall.launch(intent)).isTaskMovedToBack());
    }

    /** Launches the app once more and answers the rating dialog that this launch showed, or null. */
    private static AlertDialog launchForRatingDialog()
    {
        // getLatestAlertDialog keeps returning a dialog from an earlier launch, so only a
        // different instance after this launch counts as shown by it.
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        PageCall.launch(PageCall.launcherIntent());
        AlertDialog latest = ShadowAlertDialog.getLatestAlertDialog();
        return latest == before ? null : latest;
    }

    @Test
    public void ratingDialogShowsOnTheThirdLaunchUntilARemindLater()
    {
        // Launches one and two show nothing.
        assertNull(launchForRatingDialog());
        assertNull(launchForRatingDialog());
        AlertDialog dialog = launchForRatingDialog();
        assertNotNull(dialog);
        assertTrue(dialog.isShowing());

        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // The button's click is handed to the main looper, so idling runs the listener and stores
        // the reminder date and flag before the next launch.
        shadowOf(Looper.getMainLooper()).idle();
        // The fourth launch, right after Remind me later, shows no dialog.
        assertNull(launchForRatingDialog());
    }

    @Test
    public void ratingOpensTheStorePageAndEndsTheDialog()
    {
        launchForRatingDialog();
        launchForRatingDialog();
        AlertDialog dialog = launchForRatingDialog();

        // Rate it now stores the rated date and starts a view intent on the store page.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent store = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // The store URI is built from the app's package name.
        assertEquals("market://details?id=com.renravel.RippleWallet", store.getDataString());
        // With a rated date stored, the next launch shows no dialog.
        assertNull(launchForRatingDialog());
    }

    @Test
    public void touchGuardSwallowsOnlyTheCrosswalkNotReadyError()
    {
        MainActivity activity = PageCall.launch(PageCall.launcherIntent());
        View decor = activity.getWindow().getDecorView();
        long now = SystemClock.uptimeMillis();
        // A single ACTION_DOWN at (10, 10) that reaches the decor view's touch listener.
        MotionEvent touch = MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0);

        // This exception carries the message the guard matches, so dispatchTouchEvent returns
        // false instead of throwing.
        decor.setOnTouchListener((view, event) -> {
            throw new RuntimeException("Crosswalk's APIs are not ready yet");
        });
        assertFalse(activity.dispatchTouchEvent(touch));

        RuntimeException other = new RuntimeException("other");
        decor.setOnTouchListener((view, event) -> {
            throw other;
        });
        // Any other exception propagates unchanged: the very instance the listener threw comes out
        // of dispatchTouchEvent.
        assertSame(other, assertThrows(RuntimeException.class,
                () -> activity.dispatchTouchEvent(touch)));
    }
}
