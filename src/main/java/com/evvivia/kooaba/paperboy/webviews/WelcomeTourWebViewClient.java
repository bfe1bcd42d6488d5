package com.evvivia.kooaba.paperboy.webviews;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.evvivia.kooaba.paperboy.store.PropertyStore;

public class WelcomeTourWebViewClient extends WebViewClient {

    private Activity context;

    public WelcomeTourWebViewClient(Activity context) {
        super();
        this.context = context;
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        boolean override = true;

        // Open the supported publications page in an external viewer
        if (url.equals("shortcut://goto/supportedpublications")) {
            // Read on each tap, so a changed property applies without recreating the client.
            String worksWithURL = new PropertyStore(context).getPropertyString("WorksWithVerticalURLString", null);
            Uri uri = Uri.parse(worksWithURL);
            Intent i = new Intent(Intent.ACTION_VIEW, uri);
            context.startActivity(i);
        } else {
            override = false;
        }

        return override;
    }
}
