/*
 * A Cordova plugin that the web layer calls by action name; execute matches the name and returns
 * false for names it does not know. The payPaypal and openNews actions start a child activity for
 * a result. payPaypal also saves the callback, the args[2] object and the passphrase in fields,
 * and onActivityResult later sends these back with the outcome in one JSON array. The other
 * actions answer at once with values MainActivity stored, or open share choosers. Two of those
 * choosers write a CSV file to the cache directory and share it through a FileProvider.
 */
package com.renravel.RippleWallet;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.List;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.apache.cordova.camera.FileProvider;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MyHybridPlugin extends CordovaPlugin
{

    /**
     * Holds the callback of the latest payPaypal or openNews call. A newer call replaces the older
     * one, and onActivityResult answers through it.
     */
    private CallbackContext PUBLIC_CALLBACKS = null;
    /**
     * This request code matches the payment activity's result in onActivityResult. Other codes,
     * such as openNews's 4444, go to the base class.
     */
    public final int MY_OP = 115245;
    /**
     * The object passed as args[2] to payPaypal, returned unchanged as element 1 of the result
     * array.
     */
    private JSONObject results = null;
    /**
     * Passphrase from args[4], kept so it can be returned as element 2 of the result array.
     */
    private String data_passphrase = null;
    /**
     * payPaypal resets this to the default. A successful result overwrites it with the address the
     * payment activity reports, while a cancel sends back whatever value it holds.
     */
    private String emailaddress = "dummy@dummy.com";

    /**
     * Each matched branch returns true. A missing or wrongly typed argument makes args.get* throw
     * JSONException out to Cordova.
     */
    public boolean execute(final String action, final JSONArray args, final CallbackContext callbackContext) throws JSONException
    {

        if (action.equals("retrieveKey"))
        {
            callbackContext.success(MainActivity.PACKAGE_NAME);

            return true;
        }

        if (action.equals("inUSA"))
        {
            String locale = MainActivity.LOCALE;
            Log.d("LOCALE", locale);

            int value;

            // Gives the number 1 only for country code US, matched in any case, and 0 for every
            // other country.
            if(locale.equalsIgnoreCase("US")) {
                value = 1;
            } else {
                value = 0;
            }

            callbackContext.success(value);

            return true;
        }

        if (action.equals("payPaypal"))
        {
            Log.d("MyHybridPlugin", "payPaypal");
            // Saved so that onActivityResult can answer once the payment activity closes.
            PUBLIC_CALLBACKS = callbackContext;

            emailaddress = "dummy@dummy.com";



            Context context = this.cordova.getActivity().getApplicationContext();
            Intent myIntent = new Intent(context, WebViewActivity.class);

            // Expected argument layout: 0 confirmation link, 1 execute link, 2 result object, 3
            // access token, 4 passphrase, 5 email address.
            myIntent.putExtra("confirmationlink", args.getString(0));
            myIntent.putExtra("executelink", args.getString(1));
            myIntent.putExtra("accessToken", args.getString(3));
            myIntent.putExtra("data_passphrase", args.getString(4));
            // These are the starting values. errormessage is what comes back if the payment reply
            // cannot be parsed, and sale_id stays empty unless a capture id is found.
            myIntent.putExtra("returnurl", "cancel");
            myIntent.putExtra("errormessage", "Error");
            myIntent.putExtra("sale_id", "");
            myIntent.putExtra("emailaddress", args.getString(5));

            this.results = args.getJSONObject(2);
            this.data_passphrase = args.getString(4);
            // The result arrives in onActivityResult under MY_OP.
            this.cordova.startActivityForResult(this, myIntent, MY_OP);

            PluginResult pluginResult = new PluginResult(PluginResult.Status.NO_RESULT);
            pluginResult.setKeepCallback(true); // Keep callback

            return true;
        }


        if (action.equals("openNews"))
        {
            Log.d("MyHybridPlugin", "openNews");
            PUBLIC_CALLBACKS = callbackContext;

            Context context = this.cordova.getActivity().getApplicationContext();
            Intent myIntent = new Intent(context, NewsViewActivity.class);

            myIntent.putExtra("urllink", args.getString(0));
            myIntent.putExtra("newstitle", args.getString(1));

            // Because 4444 differs from MY_OP, onActivityResult passes this result straight to the
            // base class.
            this.cordova.startActivityForResult(this, myIntent, 4444);

            PluginResult pluginResult = new PluginResult(PluginResult.Status.NO_RESULT);
            pluginResult.setKeepCallback(true); // Keep callback

            return true;
        }

        if (action.equals("shareApp"))
        {
            Log.d("MyHybridPlugin", "shareApp");

            Intent sharingIntent = new Intent(Intent.ACTION_SEND);
            sharingIntent.setType("text/plain");
            sharingIntent.putExtra(Intent.EXTRA_SUBJECT, "XRP Wallet - Buy & Sell Crypto on Ripple Network");
            String shareBody = "\nI'm using XRP Wallet - A simple and secure wallet for your XRP with trading on a peer-to-peer Marketplace!\n\n";
            // The store link uses this fixed id rather than PACKAGE_NAME, so it does not follow
            // the running build's package name.
            String PUBLIC_PACKAGE_NAME = "com.renravel.RippleWallet";
            shareBody = shareBody + "https://play.google.com/store/apps/details?id="+PUBLIC_PACKAGE_NAME+"\n\n";
            sharingIntent.putExtra(android.content.Intent.EXTRA_TEXT, shareBody);
            this.cordova.getActivity().startActivity(Intent.createChooser(sharingIntent, null));

            PluginResult pluginResult = new PluginResult(PluginResult.Status.NO_RESULT);
            pluginResult.setKeepCallback(false);

            return true;
        }

        if (action.equals("shareBackup"))
        {
            Log.d("MyHybridPlugin", "shareBackup");

            Intent shareIntent = new Intent();
            shareIntent.setAction(Intent.ACTION_SEND);
            shareIntent.setType("text/plain");
            // The backup text in args[0] is shared as plain text through whichever app the user
            // picks.
            shareIntent.putExtra(Intent.EXTRA_TEXT, args.getString(0));
            this.cordova.getActivity().startActivity(Intent.createChooser(shareIntent, null));

            PluginResult pluginResult = new PluginResult(PluginResult.Status.NO_RESULT);
            pluginResult.setKeepCallback(false);

            return true;
        }

        if (action.equals("shareSalesData"))
        {
            Log.d("MyHybridPlugin", "shareSalesData");

            try
            {
                JSONArray all_sales = args.getJSONArray(0);
                File outputDir = this.cordova.getActivity().getApplicationContext().getCacheDir();
                // createTempFile adds a unique part to the name, so each share writes a new file
                // in the cache directory.
                File outputFile = File.createTempFile("salesdata", ".csv", outputDir);

                // Each row joins the four fields with commas; for example {DATE:d,
                // PAYPALADDRESS:a, RATE:0.5, XRP:10} becomes the line d,a,0.5,10.
                String sharetext = "DATE,PAYPALADDRESS,RATE,XRP\n";

                for (int i = 0; i < all_sales.length(); i++)
                {
                    JSONObject temp = all_sales.getJSONObject(i);
                    // A row missing any of these keys throws JSONException. The IOException
                    // handler does not catch it, so it leaves execute.
                    sharetext += temp.getString("DATE") + "," + temp.getString("PAYPALADDRESS") + "," + temp.getString("RATE") + "," + temp.getString("XRP") + "\n";
                }

                FileWriter writer = new FileWriter(outputFile);
                writer.write(sharetext);
                writer.flush();
                writer.close();

                Intent intentShareFile = new Intent(Intent.ACTION_SEND);
                Context context = this.cordova.getActivity();

                // getUriForFile throws IllegalArgumentException unless the provider registered
                // under this authority covers the cache directory.
                Uri fileURI = FileProvider.getUriForFile(context, "com.renravel.RippleWallet.provider", outputFile);

                intentShareFile.setType("text/csv");
                intentShareFile.putExtra(Intent.EXTRA_STREAM, fileURI);

                intentShareFile.putExtra(Intent.EXTRA_SUBJECT, "Your Sales Data");
                intentShareFile.putExtra(Intent.EXTRA_TEXT, "Your Sales Data");

                // This read grant on the inner intent lets the chosen app open the content URI.
                intentShareFile.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

                intentShareFile = Intent.createChooser(intentShareFile, "My Sales Data");

                // Every activity that resolves the chooser intent is also granted read and write
                // access to the URI directly.
                List<ResolveInfo> resInfoList = context.getPackageManager().queryIntentActivities(intentShareFile, PackageManager.MATCH_DEFAULT_ONLY);

                for (ResolveInfo resolveInfo : resInfoList)
                {
                    context.grantUriPermission(resolveInfo.activityInfo.packageName, fileURI, Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
                }

                context.startActivity(intentShareFile);
            }

            catch (IOException e)
            {
                // A write or URI failure is only printed. No chooser appears, and the action still
                // returns true.
                e.printStackTrace();
            }

            PluginResult pluginResult = new PluginResult(PluginResult.Status.NO_RESULT);
            pluginResult.setKeepCallback(false);

            return true;
        }

        if (action.equals("shareSalesTransactions"))
        {
            Log.d("MyHybridPlugin", "shareSalesTransactions");

            try
            {
                JSONArray all_transactions = args.getJSONArray(0);
                // The activity's cache directory is the same app cache that shareSalesData uses.
                File outputDir = this.cordova.getActivity().getCacheDir();
                File outputFile = File.createTempFile("transactiondata", ".csv", outputDir);

                // Each row is the account and the XRPamount; for example {account:r1, XRPamount:5}
                // gives r1,5.
                String sharetext = "Account,XRP Amount\n";

                for (int i = 0; i < all_transactions.length(); i++)
                {
                    JSONObject temp = all_transactions.getJSONObject(i);
                    sharetext += temp.getString("account") + "," + temp.getString("XRPamount") + "\n";
                }

                FileWriter writer = new FileWriter(outputFile);
                writer.write(sharetext);
                writer.flush();
                writer.close();

                Intent intentShareFile = new Intent(Intent.ACTION_SEND);
                Context context = this.cordova.getActivity();

                Uri fileURI = FileProvider.getUriForFile(context, "com.renravel.RippleWallet.provider", outputFile);

                intentShareFile.setType("text/csv");
                intentShareFile.putExtra(Intent.EXTRA_STREAM, fileURI);

                intentShareFile.putExtra(Intent.EXTRA_TEXT, "Your Transactions");
                intentShareFile.putExtra(Intent.EXTRA_SUBJECT, "Your Transactions");

                intentShareFile.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

                intentShareFile = Intent.createChooser(intentShareFile, "My Transactions");

                List<ResolveInfo> resInfoList = context.getPackageManager().queryIntentActivities(intentShareFile, PackageManager.MATCH_DEFAULT_ONLY);

                for (ResolveInfo resolveInfo : resInfoList)
                {
                    context.grantUriPermission(resolveInfo.activityInfo.packageName, fileURI, Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
                }

                context.startActivity(intentShareFile);
            }

            catch (IOException e)
            {
                e.printStackTrace();
            }

            PluginResult pluginResult = new PluginResult(PluginResult.Status.NO_RESULT);
            pluginResult.setKeepCallback(false);

            return true;
        }

        return false;
    }

    /**
     * Results under MY_OP become one JSON array, sent through the saved callback with keepCallback
     * set. All other request codes go to the base class.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent)
    {
        if (requestCode == MY_OP)
        {
            // RESULT_OK layout: 0 returnurl, 1 stored object, 2 passphrase, 3 email, 4 empty
            // string, 5 sale id from the activity.
            if (resultCode == this.cordova.getActivity().RESULT_OK)
            {
                Bundle extras = intent.getExtras();
                String message = extras.getString("returnurl");
                this.emailaddress = extras.getString("emailaddress");
                String sale_id = extras.getString("sale_id");
                JSONArray results_array = new JSONArray();
                results_array.put(message);
                results_array.put(this.results);
                results_array.put(this.data_passphrase);
                results_array.put(this.emailaddress);
                // This empty element keeps sale_id at index 5, where the cancel array also places
                // it after errormessage.
                results_array.put("");
                results_array.put(sale_id);

                PluginResult res = new PluginResult(PluginResult.Status.OK,results_array);
                res.setKeepCallback(true); //cb can be reused multiple times for as long as webview is alive
                this.PUBLIC_CALLBACKS.sendPluginResult(res);
            }

            else if (resultCode == this.cordova.getActivity().RESULT_CANCELED)
            {
                // The cancel array always starts with "cancel". Elements 4 and 5 (error message
                // and sale id) are added only when the activity returned an intent, so finishing
                // without setResult gives four elements.
                JSONArray results_array = new JSONArray();
                String message = "cancel";
                results_array.put(message);
                results_array.put(this.results);
                results_array.put(this.data_passphrase);
                results_array.put(this.emailaddress);

                if(intent != null)
                {
                    Bundle extras = intent.getExtras();
                    String errormessage = extras.getString("errormessage");
                    String sale_id = extras.getString("sale_id");
                    results_array.put(errormessage);
                    results_array.put(sale_id);
                }

                PluginResult res = new PluginResult(PluginResult.Status.OK,results_array);
                res.setKeepCallback(true); //cb can be reused multiple times for as long as webview is alive

                if ( this.PUBLIC_CALLBACKS != null )
                {
                    this.PUBLIC_CALLBACKS.sendPluginResult(res);
                }
            }

            else
            {
                // Any other result code under MY_OP sends nothing to the web layer.
                super.onActivityResult(requestCode, resultCode, intent);
            }
        }

        else
        {
            super.onActivityResult(requestCode, resultCode, intent);
        }
    }

}
