/*
 * Shows the account-recovery web page inside the progress-tracking WebView activity, with a menu
 * entry to return and a method that opens the search screen. If the recovery URL cannot be loaded,
 * the unexpected-error dialog is shown instead, which finishes the activity.
 */
package com.evvivia.kooaba.paperboy;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebViewClient;

import com.evvivia.kooaba.paperboy.store.PropertyStore;
import com.evvivia.kooaba.paperboy.util.LogUtils;

public class ForgotPasswordActivity extends AbstractWebViewWithProgressActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // These settings are applied after super.onCreate, because the base class creates the
        // WebView there.
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setLoadsImagesAutomatically(true);
        // A plain WebViewClient keeps link navigation inside this WebView.
        webView.setWebViewClient(new WebViewClient());

        try {
            // The URL comes from the "AccountRecoveryURLString" property, with null as its
            // default.
            String accountRecoveryUrl = new PropertyStore(this).getPropertyString("AccountRecoveryURLString", null);
            webView.loadUrl(accountRecoveryUrl);
        } catch (RuntimeException e) {
            LogUtils.logError("Could not open url for password retrieval", e);
            showDialog(DIALOG_UNEXPECTED_EXCEPTION);
        }

    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.forgot_password_menu, menu);
        return true;
    }

    @Override
    public boolean onMenuItemSelected(int featureId, MenuItem item) {
        boolean result = true;
        switch (item.getItemId()) {
        case R.id.forgot_password_back:
            // Returning via the menu reports RESULT_OK to the caller.
            setResult(Activity.RESULT_OK);
            finish();
            break;
        default:
            result = super.onMenuItemSelected(featureId, item);
        }
        return result;
    }

    public void showCamera(final View target) {
        Intent intent = new Intent("com.evvivia.kooaba.paperboy.action.SEARCH");
        // Restricting the package means the search action resolves only within this app.
        intent.setPackage(getApplication().getPackageName());
        startActivity(intent);
    }
}
