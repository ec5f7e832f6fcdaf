/*
 * Shows a web page in a WebView with JavaScript turned on, taking its title and URL from the
 * starting intent.
 */
package com.duowan.meow;

import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import net.tsz.afinal.annotation.view.ViewInject;

/**
 * Shows the page of the extra "url" under the title of the extra "title".
 */
public class WebActivity extends BasicActivity {
    @ViewInject(id = R.id.title_text)
    private TextView mTitleText;
    @ViewInject(id = R.id.webView)
    private WebView mWebView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.web_main);
        mTitleText.setText(getIntent().getStringExtra("title"));
        mWebView.getSettings().setJavaScriptEnabled(true);
        // A plain WebViewClient keeps link navigation inside this WebView instead of handing it to
        // another app.
        mWebView.setWebViewClient(new WebViewClient());
        mWebView.loadUrl(getIntent().getStringExtra("url"));
    }

    /**
     * Closes this screen and returns to the one that started it.
     */
    public void backClk(View v) {
        finish();
    }
}
