/*
 * Calls MyHybridPlugin's actions on a freshly launched MainActivity through PageCall and checks
 * what each one answers or starts. The cases are the US locale check, the news page, the share
 * intents wrapped in a chooser, the CSV exports served by the app's FileProvider, and the Cordova
 * error for an unknown action. shared and sharedCsv take the next activity started, so each reads
 * the chooser from the share call made just before it.
 */
package com.renravel.RippleWallet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.webkit.JsPromptResult;
import android.webkit.WebView;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.apache.cordova.ExposedJsApi;
import org.json.JSONException;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

@RunWith(RobolectricTestRunner.class)
public class PluginTest
{
    private MainActivity activity;

    @Before
    public void launch()
    {
        activity = PageCall.launch(PageCall.launcherIntent());
    }

    /** The intent that the plugin shared through a chooser. */
    private Intent shared()
    {
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps the actual share intent in EXTRA_INTENT.
        return chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    }

    /** The CSV file shared through the app's FileProvider, read back through its content:// URI. */
    private String sharedCsv() throws Exception
    {
        Intent file = shared();
        Uri uri = file.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content", uri.getScheme());
        assertEquals("com.renravel.RippleWallet.provider", uri.getAuthority());
        // The read grant lets the receiving app open the content URI.
        assertTrue((file.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        assertEquals("text/csv", file.getType());
        // Reading through the content resolver goes through the FileProvider, so the URI must
        // resolve to the written file.
        try (InputStream in = activity.getContentResolver().openInputStream(uri))
        {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    @Test
    @Config(qualifiers = "en-rUS")
    public void inUSAAnswersOneOnlyOnAUSDevice() throws Exception
    {
        // Under the en-rUS qualifier, the action answers the string 1.
        assertEquals("1", PageCall.call(activity, "inUSA", "[]").lastReply());

        RuntimeEnvironment.setQualifiers("de-rDE");
        // A new launch lets the plugin run in an activity created under de-rDE, and there it
        // answers 0.
        assertEquals("0", PageCall.call(PageCall.launch(PageCall.launcherIntent()), "inUSA", "[]").lastReply());
    }

    @Test
    public void openNewsShowsTheUrlUnderItsTitle() throws Exception
    {
        // The arguments are the URL, then the title, and org.json accepts the single-quoted
        // strings; handled is what execute returned.
        assertTrue(PageCall.call(activity, "openNews", "['https://news.example.org/xrp', 'XRP news']").handled);

        IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(NewsViewActivity.class.getName(), started.intent.getComponent().getClassName());
        NewsViewActivity news = Robolectric.buildActivity(NewsViewActivity.class, started.intent).setup().get();
        // The title argument becomes the activity title, and the URL is what the news page's web
        // view loaded.
        assertEquals("XRP news", news.getTitle().toString());
        assertEquals("https://news.example.org/xrp",
                shadowOf((WebView) news.findViewById(R.id.webView1)).getLastLoadedUrl());
    }

    @Test
    public void shareAppSharesTheStoreLink() throws Exception
    {
        PageCall.call(activity, "shareApp", "[]");

        Intent share = shared();
        assertEquals("XRP Wallet - Buy & Sell Crypto on Ripple Network", share.getStringExtra(Intent.EXTRA_SUBJECT));
        // The text holds the Play Store page for this package.
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT)
                .contains("https://play.google.com/store/apps/details?id=com.renravel.RippleWallet"));
    }

    @Test
    public void shareBackupSharesTheText() throws Exception
    {
        PageCall.call(activity, "shareBackup", "['backup words']");

        // The backup words pass through unchanged as the share text.
        assertEquals("backup words", shared().getStringExtra(Intent.EXTRA_TEXT));
    }

    /** Both exports in one test: FileProvider keeps the cache dir it saw first for the whole JVM. */
    @Test
    public void salesDataAndTransactionsAreSharedAsCsvFiles() throws Exception
    {
        // org.json also accepts the unquoted keys. Each row becomes one line in the column order
        // DATE, PAYPALADDRESS, RATE, XRP, and every line, the last included, ends in a newline.
        PageCall.call(activity, "shareSalesData", "[[{DATE: '2026-12-01', PAYPALADDRESS: 'a@b.example', RATE: '0.5', XRP: '20'},"
                + " {DATE: '2026-12-02', PAYPALADDRESS: 'c@d.example', RATE: '0.6', XRP: '30'}]]");
        assertEquals("DATE,PAYPALADDRESS,RATE,XRP\n2026-12-01,a@b.example,0.5,20\n2026-12-02,c@d.example,0.6,30\n",
                sharedCsv());
        // A row without PAYPALADDRESS makes execute throw JSONException to the caller rather than
        // answer the page.
        assertThrows(JSONException.class,
                () -> PageCall.call(activity, "shareSalesData", "[[{DATE: '2026-12-01', RATE: '0.5', XRP: '20'}]]"));

        // Transaction rows use the keys account and XRPamount and are written under the header
        // Account,XRP Amount.
        PageCall.call(activity, "shareSalesTransactions", "[[{account: 'rAccount1', XRPamount: '12.5'}]]");
        assertEquals("Account,XRP Amount\nrAccount1,12.5\n", sharedCsv());
    }

    @Test
    public void anUnknownActionGetsCordovasInvalidActionError() throws Exception
    {
        // Called directly, execute returns false for an action it does not know.
        assertFalse(PageCall.call(activity, "noSuchAction", "[]").handled);

        // Through the page's own bridge: it asks for the bridge secret, then calls exec.
        WebView webView = activity.findViewById(100);
        // The confirm callback is not needed because the result is read straight from the prompt.
        JsPromptResult prompt = new JsPromptResult(result -> { });
        // A prompt with the default gap_init:0 is how Cordova's page asks the bridge for its
        // secret, and the chrome client puts the secret in the prompt result.
        shadowOf(webView).getWebChromeClient()
                .onJsPrompt(webView, "file:///android_asset/www/index.html", "", "gap_init:0", prompt);
        int secret = Integer.parseInt(prompt.getStringResult());
        ExposedJsApi page = (ExposedJsApi) shadowOf(webView).getJavascriptInterface("_cordovaNative");
        // exec takes the secret, then the service, action, callback id and JSON arguments, and its
        // return value carries the messages queued for the page.
        String reply = page.exec(secret, "MyHybridPlugin", "noSuchAction", "MyHybridPlugin2", "[]");
        // In the encoded message, F marks a failure, 0 means no kept callback and 7 is Cordova's
        // invalid-action status; then come the callback id, and s before the string message.
        assertTrue(reply, reply.contains("F07 MyHybridPlugin2 sInvalid action"));
    }
}
