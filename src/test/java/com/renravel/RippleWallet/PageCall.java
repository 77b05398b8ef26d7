package com.renravel.RippleWallet;

import android.content.Intent;

import com.microsoft.appcenter.AppCenter;

import java.util.ArrayList;
import java.util.List;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginResult;
import org.apache.cordova.engine.SystemWebView;
import org.json.JSONArray;
import org.json.JSONException;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * One call of the page to the plugin: Robolectric's web view has no JavaScript bridge, so the
 * replies that would reach the page are recorded here instead.
 */
class PageCall extends CallbackContext
{
    final List<PluginResult> replies = new ArrayList<>();
    boolean handled;

    PageCall()
    {
        super("MyHybridPlugin1", null);
    }

    @Override
    public void sendPluginResult(PluginResult pluginResult)
    {
        replies.add(pluginResult);
    }

    String lastReply()
    {
        return replies.get(replies.size() - 1).getMessage();
    }

    /** The launcher intent of the app, as Android starts it. */
    static Intent launcherIntent()
    {
        return RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("com.renravel.RippleWallet");
    }

    static MainActivity launch(Intent intent)
    {
        AppCenter.setNetworkRequestsAllowed(false);
        return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
    }

    /** The Cordova web view that CordovaActivity creates under the id 100. */
    static CordovaWebView cordova(MainActivity activity)
    {
        return ((SystemWebView) activity.findViewById(100)).getCordovaWebView();
    }

    /** Calls the plugin instance that Cordova registered from config.xml. */
    static PageCall call(MainActivity activity, String action, String args) throws JSONException
    {
        PageCall page = new PageCall();
        page.handled = cordova(activity).getPluginManager().getPlugin("MyHybridPlugin")
                .execute(action, new JSONArray(args), page);
        return page;
    }
}
