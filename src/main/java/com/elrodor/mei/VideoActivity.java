/*
 * Shows the event's video chat page in a WebView under a toolbar with Up. The page address goes
 * through NetHelper.getUrl, so a configured server replaces the host. JavaScript is enabled, and
 * every permission request from the page, such as for the camera or microphone, is granted in
 * full.
 */
package com.elrodor.mei;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.webkit.PermissionRequest;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * The event's video chat: its page in a WebView, which is granted the camera and the microphone
 * that MainActivity asked for.
 */
public class VideoActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null)
            actionBar.setDisplayHomeAsUpEnabled(true);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        WebView webView = (WebView) findViewById(R.id.webView);
        webView.getSettings().setJavaScriptEnabled(true);
        // With a WebViewClient set, links the page follows load inside this WebView rather than in
        // a browser.
        webView.setWebViewClient(new WebViewClient());
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onPermissionRequest(PermissionRequest request) {
                // Grants exactly the resources asked for, without prompting the user.
                request.grant(request.getResources());
            }
        });
        webView.loadUrl(NetHelper.getInstance(this).getUrl("http://api.example/comet/video.html"));
    }
}
