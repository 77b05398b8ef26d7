package com.renravel.RippleWallet;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Shows a news page that MyHybridPlugin.openNews passes, under its title.
 */
public class NewsViewActivity extends Activity
{
    private WebView webView;

    private String urllink;
    private String newstitle;

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        Bundle extras = getIntent().getExtras();

        if (extras != null)
        {
            this.urllink = extras.getString("urllink");
            this.newstitle = extras.getString("newstitle");
        }

        setTitle(this.newstitle);
        setContentView(R.layout.webview);

        webView = findViewById(R.id.webView1);

        webView.getSettings().setJavaScriptEnabled(true);
        // Links inside the news page open here, not in a browser.
        webView.setWebViewClient(new WebViewClient());

        webView.loadUrl(this.urllink);
    }
}
