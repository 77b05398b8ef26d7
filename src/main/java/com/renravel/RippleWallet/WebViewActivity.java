/*
 * Shows a payment approval page in a WebView and reports the outcome to the caller through
 * setResult. Links, token, email and default values arrive as intent extras. When navigation
 * reaches the return URL, ExecutePayment POSTs to the execute link with a bearer token on a
 * background thread, then parses the JSON reply on the UI thread. An approved or completed status
 * finishes with RESULT_OK plus the email and capture id. A cancel URL, any other status or an
 * unparsable reply finishes with RESULT_CANCELED. A failed request only shows an error dialog, and
 * its OK button closes the activity.
 */
package com.renravel.RippleWallet;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

public class WebViewActivity extends Activity
{
    private WebView webView;

    /**
     * These fields hold copies of the launch extras. returnurl, errormessage, sale_id and
     * emailaddress are overwritten with the outcome before it is sent back.
     */
    private String confirmationlink;
    private String executelink;
    private String accessToken;
    private String returnurl;
    private String errormessage;
    private String sale_id;
    private String data_passphrase;
    private String emailaddress;

    Intent intent = getIntent();

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        Bundle extras = getIntent().getExtras();

        // Without extras, every field stays null.
        if (extras != null)
        {
            this.confirmationlink = extras.getString("confirmationlink");
            this.accessToken =  extras.getString("accessToken");
            this.executelink = extras.getString("executelink");
            this.returnurl = extras.getString("returnurl");
            this.emailaddress = extras.getString("emailaddress");
            this.errormessage = extras.getString("errormessage");
            this.sale_id = extras.getString("sale_id");
        }

        setContentView(R.layout.webview);

        // An indeterminate spinner that stays up until onPageFinished first fires.
        final ProgressDialog progressDialog = ProgressDialog.show(WebViewActivity.this, "", "Loading...", true);

        webView = findViewById(R.id.webView1);

        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient()
        {
            // The String overload and the LOLLIPOP request overload both route to one private
            // check, so URL matching is the same on every API level.
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                return shouldOverrideUrlLoading(url);
            }

            @TargetApi(Build.VERSION_CODES.LOLLIPOP)
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request)
            {
                String url = request.getUrl().toString();
                return shouldOverrideUrlLoading(url);
            }

            private boolean shouldOverrideUrlLoading(String url)
            {
                Log.i("Whitelist", "shouldOverrideUrlLoading() URL : " + url);

                // The check uses contains, not equals, so a URL with a query string appended still
                // matches. The return URL is intercepted and never loaded, which leaves the result
                // to ExecutePayment.
                if (url.contains("https://example.com/return"))
                {
                    new ExecutePayment().execute();
                    return true;
                }

                else if (url.contains("https://example.com/cancel"))
                {
                    // The full cancel URL, including any query, goes back as returnurl.
                    returnurl = url;
                    Intent returnIntent = new Intent();
                    returnIntent.putExtra("returnurl",returnurl);
                    // Control then reaches return false, so the WebView still loads the cancel URL
                    // while the activity finishes.
                    setResult(RESULT_CANCELED,returnIntent);
                    finish();
                }

                return false;
            }

            @Override
            public void onPageFinished(WebView view, String url)
            {
                // Any exception from dismiss is swallowed, so a page that finishes loading late
                // cannot crash the activity.
                if (progressDialog != null && progressDialog.isShowing())
                {
                    try
                    {
                        progressDialog.dismiss();
                    }

                    catch (Exception e)
                    {

                    }
                }
            }
        });

        webView.loadUrl(this.confirmationlink);

        AlertDialog alertDialog = new AlertDialog.Builder(WebViewActivity.this).create();
        alertDialog.setTitle("Alert");
        // Shown over the page while it loads, naming the address passed in as the emailaddress
        // extra.
        alertDialog.setMessage("Please make sure to use your registered Paypal email address (" + this.emailaddress + ") to pay.");
        alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK",
            new DialogInterface.OnClickListener()
            {
                public void onClick(DialogInterface dialog, int which)
                {
                    dialog.dismiss();
                }
            }
        );

        alertDialog.show();

    }

    /**
     * Performs the execute call. doInBackground does the POST off the UI thread and returns the
     * body or null, and onPostExecute on the UI thread turns that into the activity result. The
     * link and token come from the enclosing activity's fields.
     */
    private class ExecutePayment extends AsyncTask<String, Void, String>
    {

        /**
         * Built when the task is created, but shown only when the request returns null.
         */
        AlertDialog alertDialog = new AlertDialog.Builder(WebViewActivity.this).create();

        @Override
        protected String doInBackground(String... params)
        {
            HttpURLConnection urlConnection = null;
            BufferedReader reader = null;
            String responseJsonStr = null;

            try
            {
                URL url = new URL(executelink);
                urlConnection = (HttpURLConnection) url.openConnection();
                // The POST sends no request body, but the content type is still set to JSON.
                urlConnection.setRequestMethod("POST");

                urlConnection.setRequestProperty("Authorization","Bearer " + accessToken);
                urlConnection.setRequestProperty("Content-Type","application/json");

                urlConnection.connect();

                // For an HTTP error status, getInputStream throws IOException, which lands in the
                // catch below and returns null.
                InputStream inputStream = urlConnection.getInputStream();
                StringBuffer buffer = new StringBuffer();
                if (inputStream == null)
                {
                    // Nothing to do.
                    return null;
                }
                reader = new BufferedReader(new InputStreamReader(inputStream));

                String line;
                while ((line = reader.readLine()) != null)
                {
                    // Lines are joined back with newline characters, so a one-line reply ends with
                    // one trailing newline.
                    buffer.append(line + "\n");
                }

                if (buffer.length() == 0)
                {
                    // Stream was empty.  No point in parsing.
                    return null;
                }
                responseJsonStr = buffer.toString();
            }

            catch (IOException e)
            {
                Log.e("PlaceholderFragment", "Error ", e);
                // If the code didn't successfully get the data, there's no point in attempting to parse it.
                return null;
            }

            finally
            {
                // This runs on every exit, including the early null returns, and closes the
                // connection and the reader.
                if (urlConnection != null)
                {
                    urlConnection.disconnect();
                }

                if (reader != null)
                {
                    try
                    {
                        reader.close();
                    }

                    catch (IOException e)
                    {
                        Log.e("PlaceholderFragment", "Error closing stream", e);
                    }
                }
            }

            return responseJsonStr;
        }

        @Override
        protected void onPostExecute(String json)
        {
            super.onPostExecute(json);

            // Null covers an I/O failure, a missing stream and an empty body. No result is set
            // here, so after OK the activity finishes as RESULT_CANCELED with no data, and
            // MyHybridPlugin answers with its four-element cancel array.
            if(json == null)
            {
                alertDialog.setTitle("Error");
                alertDialog.setMessage("Something went wrong with the payment. You have not been charged. Please try again. If that still doesn't work, please contact us as support@wallet-help.example.");
                alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK",
                        new DialogInterface.OnClickListener()
                        {
                            public void onClick(DialogInterface dialog, int which)
                            {
                                dialog.dismiss();
                                finish();
                            }
                        }
                );

                alertDialog.show();
                return;
            }

            Log.e("json", json);

            try
            {
                JSONObject object = new JSONObject(json);
                // The status match ignores case, so APPROVED and Completed both count as success.
                String status = object.getString("status").toLowerCase();

                if(status.equals("approved") || status.equals("completed"))
                {
                    // The payer's email replaces the caller's address only when both payer and
                    // email_address are present.
                    if(object.has("payer"))
                    {
                        JSONObject payer = object.getJSONObject("payer");

                        if(payer.has("email_address"))
                        {
                            emailaddress = payer.getString("email_address");
                        }
                    }

                    // Reads purchase_units[0].payments.captures[0]. If any step is missing, a
                    // JSONException goes to the catch and the payment is reported as cancelled.
                    JSONObject purchase_units = object.getJSONArray("purchase_units").getJSONObject(0);
                    JSONObject payments = purchase_units.getJSONObject("payments");
                    JSONObject captures = payments.getJSONArray("captures").getJSONObject(0);

                    if(captures.has("id"))
                    {
                        sale_id = captures.getString("id");
                    }

                    returnurl = executelink;
                    Intent returnIntent = new Intent();
                    returnIntent.putExtra("returnurl",returnurl);
                    returnIntent.putExtra("emailaddress",emailaddress);
                    returnIntent.putExtra("sale_id",sale_id);
                    // returnurl is set to the execute link on success.
                    setResult(RESULT_OK,returnIntent);
                    finish();
                }

                else
                {
                    Intent returnIntent = new Intent();
                    returnIntent.putExtra("returnurl","cancel");

                    if(object.has("message"))
                    {
                        errormessage = object.getString("message");
                        returnIntent.putExtra("errormessage",errormessage);
                    }

                    // errormessage is added only when the response carries a message.
                    setResult(RESULT_CANCELED,returnIntent);
                    finish();
                }
            }

            catch (JSONException e)
            {
                // A body that is not JSON or lacks the expected fields cancels with the default
                // error message, so the caller is always answered.
                e.printStackTrace();
                Intent returnIntent = new Intent();
                returnIntent.putExtra("returnurl","cancel");
                returnIntent.putExtra("errormessage",errormessage);
                setResult(RESULT_CANCELED,returnIntent);
                finish();
            }
        }
    }
}
