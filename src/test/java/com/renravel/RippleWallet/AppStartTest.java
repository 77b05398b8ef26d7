package com.renravel.RippleWallet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.webkit.WebView;

import com.microsoft.appcenter.AppCenter;
import com.microsoft.appcenter.analytics.Analytics;
import com.microsoft.appcenter.crashes.Crashes;
import com.pushwoosh.Pushwoosh;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest
{
    @Test
    public void launcherStartsCordovaWithThePluginAndTheServices() throws Exception
    {
        MainActivity activity = PageCall.launch(PageCall.launcherIntent());

        assertEquals("com.renravel.RippleWallet", MainActivity.PACKAGE_NAME);
        assertEquals("file:///android_asset/www/index.html",
                shadowOf((WebView) activity.findViewById(100)).getLastLoadedUrl());
        assertEquals(View.IMPORTANT_FOR_AUTOFILL_NO_EXCLUDE_DESCENDANTS,
                activity.getWindow().getDecorView().getImportantForAutofill());
        assertTrue(AppCenter.isConfigured());
        assertTrue(Analytics.isEnabled().get());
        assertTrue(Crashes.isEnabled().get());
        assertTrue(Pushwoosh.getInstance().isRegisteredForPushNotifications());

        PageCall page = PageCall.call(activity, "retrieveKey", "[]");
        assertEquals("com.renravel.RippleWallet", page.replies.get(0).getStrMessage());
    }
}
