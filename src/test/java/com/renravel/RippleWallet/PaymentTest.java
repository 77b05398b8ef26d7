/*
 * Drives the payPaypal action end to end. Each test starts a local PaymentServer and MainActivity,
 * and the page's call starts WebViewActivity for a result. The test then steers that activity's
 * web view to a return or cancel URL, and the result is handed back so that MainActivity answers
 * the page. pay, reach and handBack must run in that order because they share the page and started
 * fields. The cases cover the loading and payer dialogs, a paid order, an unpaid order, a refused
 * token, an absent server, an answer that is not JSON, and the cancel URL.
 */
package com.renravel.RippleWallet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Looper;
import android.webkit.WebView;

import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

import paymentserver.PaymentServer;

@RunWith(RobolectricTestRunner.class)
public class PaymentTest
{
    /**
     * The server checks this as a bearer token, and pay passes it as the payPaypal token argument
     * unless a test gives another.
     */
    private static final String TOKEN = "access-token-1";
    /**
     * The payment page loads this URL first; Robolectric's web view only records it and fetches
     * nothing.
     */
    private static final String CONFIRMATION = "https://pay.example.org/checkout?order=O1";

    private PaymentServer server;
    private MainActivity main;
    private PageCall page;
    /**
     * Kept so handBack can return the payment page's result against the intent that started it.
     */
    private IntentForResult started;

    @Before
    public void start() throws Exception
    {
        server = new PaymentServer(TOKEN);
        main = PageCall.launch(PageCall.launcherIntent());
    }

    @After
    public void stop()
    {
        // Stopped after every test so the server's port and thread do not outlive it.
        server.stop();
    }

    /** The page calls payPaypal, and the payment page starts as Android starts it. */
    private WebViewActivity pay(String executeLink, String token) throws Exception
    {
        // The arguments, in order, are the confirmation URL, the execute link, the order data, the
        // access token, a passphrase and the payer's e-mail.
        page = PageCall.call(main, "payPaypal", new JSONArray().put(CONFIRMATION).put(executeLink)
                .put(new JSONObject().put("order", "O1")).put(token).put("passphrase").put("payer@mail.example").toString());
        // The payment page is started for a result, so it is taken from the activities started for
        // a result.
        started = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(WebViewActivity.class.getName(), started.intent.getComponent().getClassName());
        // Building from the captured intent gives the payment page the extras the plugin put in.
        return Robolectric.buildActivity(WebViewActivity.class, started.intent).setup().get();
    }

    /** The payment page's web view is sent to the URL; its background work and onPostExecute then run. */
    private static void reach(WebViewActivity payment, String url) throws Exception
    {
        WebView webView = payment.findViewById(R.id.webView1);
        // Robolectric's web view does not navigate, so the URL is handed straight to the client's
        // override check, which is where the payment page reacts to it.
        shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, url);
        CountDownLatch backgroundDone = new CountDownLatch(1);
        // The serial executor runs its tasks one at a time in submission order, so this count-down
        // fires only after tasks queued before it have finished.
        AsyncTask.SERIAL_EXECUTOR.execute(backgroundDone::countDown);
        // A hung request fails the test after 20 seconds instead of blocking it.
        assertTrue(backgroundDone.await(20, TimeUnit.SECONDS));
        // Work posted to the main thread from the background, such as onPostExecute, runs only
        // when the main looper is idled.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The finished payment page's result, handed back to MainActivity as Android does. */
    private String handBack(WebViewActivity payment)
    {
        // Only a finished payment page has a result to hand back.
        assertTrue(payment.isFinishing());
        // The result is delivered for the original request, so MainActivity's result handling
        // answers the page through the recorded callback.
        shadowOf(main).receiveResult(started.intent, shadowOf(payment).getResultCode(), shadowOf(payment).getResultIntent());
        return page.lastReply();
    }

    @Test
    public void paymentPageLoadsTheConfirmationWithItsDialogs() throws Exception
    {
        WebViewActivity payment = pay(server.executeLink("O1"), TOKEN);

        WebView webView = payment.findViewById(R.id.webView1);
        assertEquals(CONFIRMATION, shadowOf(webView).getLastLoadedUrl());
        // The loading dialog is the first dialog the payment page shows.
        ProgressDialog loading = (ProgressDialog) ShadowDialog.getShownDialogs().get(0);
        assertEquals("Loading...", shadowOf(loading).getMessage().toString());
        // An alert dialog shown after it names the payer's e-mail in parentheses.
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().contains("(payer@mail.example)"));

        // Finishing the confirmation page dismisses the loading dialog.
        shadowOf(webView).getWebViewClient().onPageFinished(webView, CONFIRMATION);
        assertFalse(loading.isShowing());
    }

    @Test
    public void paidOrderAnswersThePageWithThePayerAndTheCapture() throws Exception
    {
        // Paying the order first makes the server answer COMPLETED with this payer and capture id
        // CAPTURE-O1.
        server.markPaid("O1", "buyer@mail.example");
        WebViewActivity payment = pay(server.executeLink("O1"), TOKEN);
        reach(payment, "https://example.com/return?token=O1");

        assertEquals(Activity.RESULT_OK, shadowOf(payment).getResultCode());
        // The reply is execute link, order data, passphrase, the buyer's e-mail, an empty string
        // and CAPTURE-O1. The payer comes from the server's answer, not from the e-mail the page
        // passed.
        assertEquals(new JSONArray().put(server.executeLink("O1")).put(new JSONObject().put("order", "O1"))
                .put("passphrase").put("buyer@mail.example").put("").put("CAPTURE-O1").toString(), handBack(payment));
    }

    @Test
    public void unpaidOrderCancelsWithTheServersMessage() throws Exception
    {
        WebViewActivity payment = pay(server.executeLink("O1"), TOKEN);
        reach(payment, "https://example.com/return?token=O1");

        assertEquals(Activity.RESULT_CANCELED, shadowOf(payment).getResultCode());
        // For an unpaid order the server answers 200 with PAYER_ACTION_REQUIRED. The reply puts
        // the dummy e-mail in place of the payer, then the server's message, then null for the
        // capture.
        assertEquals("[\"cancel\",{\"order\":\"O1\"},\"passphrase\",\"dummy@dummy.com\","
                + "\"Order O1 has not been approved by the payer\",null]", handBack(payment));
    }

    @Test
    public void refusedTokenOrNoServerShowsTheErrorAndEndsWithoutAResult() throws Exception
    {
        String link = server.executeLink("O1");
        // On the first pass the server refuses the wrong token with 401. On the second pass the
        // token is right, but the server was stopped at the end of the first pass, so nothing
        // answers.
        for (String token : new String[] {"wrong-token", TOKEN})
        {
            WebViewActivity payment = pay(link, token);
            reach(payment, "https://example.com/return?token=O1");

            AlertDialog error = ShadowAlertDialog.getLatestAlertDialog();
            assertEquals("Error", shadowOf(error).getTitle().toString());
            // The payment page stays open on the error dialog and finishes only after its button
            // is pressed.
            assertFalse(payment.isFinishing());
            error.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            // After an error the reply stops after the dummy e-mail, with no message or capture
            // entries.
            assertEquals("[\"cancel\",{\"order\":\"O1\"},\"passphrase\",\"dummy@dummy.com\"]", handBack(payment));

            server.stop();
        }
    }

    @Test
    public void answerThatIsNotJsonCancelsWithTheDefaultError() throws Exception
    {
        // Binding to loopback at port 0 lets the system pick a free port.
        HttpServer notJson = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        notJson.createContext("/", exchange -> {
            // Every path gets 200 and the five bytes hello, which do not parse as JSON.
            exchange.sendResponseHeaders(200, 5);
            exchange.getResponseBody().write("hello".getBytes());
            exchange.close();
        });
        notJson.start();
        try
        {
            WebViewActivity payment = pay("http://127.0.0.1:" + notJson.getAddress().getPort() + "/", TOKEN);
            reach(payment, "https://example.com/return?token=O1");

            assertEquals(Activity.RESULT_CANCELED, shadowOf(payment).getResultCode());
            // The unparsable answer gives the fixed message Error and a null capture.
            assertEquals("[\"cancel\",{\"order\":\"O1\"},\"passphrase\",\"dummy@dummy.com\",\"Error\",null]", handBack(payment));
        }
        finally
        {
            // Stopped in finally, with no delay, so the port is released even when an assertion
            // fails.
            notJson.stop(0);
        }
    }

    @Test
    public void cancelUrlCancelsWithThatUrl() throws Exception
    {
        WebViewActivity payment = pay(server.executeLink("O1"), TOKEN);
        reach(payment, "https://example.com/cancel?token=O1");

        assertEquals(Activity.RESULT_CANCELED, shadowOf(payment).getResultCode());
        // With the cancel URL, the result intent carries that URL under returnurl.
        assertEquals("https://example.com/cancel?token=O1", shadowOf(payment).getResultIntent().getStringExtra("returnurl"));
        // The cancel reply has null for both the message and the capture.
        assertEquals("[\"cancel\",{\"order\":\"O1\"},\"passphrase\",\"dummy@dummy.com\",null,null]", handBack(payment));
    }
}
