/*
 * Shows the sign-up web page inside the base web view activity, with JavaScript and image loading
 * turned on. A menu item returns RESULT_OK to the caller and closes the screen. showCamera opens
 * this app's search action.
 */
package com.evvivia.kooaba.paperboy;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebViewClient;

import com.evvivia.kooaba.paperboy.util.LogUtils;

public class SignUpActivity extends AbstractWebViewWithProgressActivity {
    
    static final String SIGNUP_URL = "https://accounts.example/signup";
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
                
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setLoadsImagesAutomatically(true);
        // A plain WebViewClient keeps link navigation inside this web view.
        webView.setWebViewClient(new WebViewClient());
        
        try {
            // If loading throws, the error is logged and the base activity's unexpected-exception
            // dialog is shown.
            webView.loadUrl(SIGNUP_URL);
        } catch (RuntimeException e) {
            LogUtils.logError("Search result not found", e);
            showDialog(DIALOG_UNEXPECTED_EXCEPTION);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.signup_menu, menu);
        return true;
    }

    @Override
    public boolean onMenuItemSelected(int featureId, MenuItem item) {
        boolean handled;
        if (item.getItemId() == R.id.signup_menu_back) {
            // RESULT_OK is set before finish so the caller receives it.
            setResult(RESULT_OK);
            finish();
            handled = true;
        } else {
            handled = super.onMenuItemSelected(featureId, item);
        }
        return handled;
    }
    
    
    /**
     * Open camera
     */
    public void showCamera(View view) {
        Intent intent = new Intent("com.evvivia.kooaba.paperboy.action.SEARCH");
        // setPackage limits the implicit SEARCH action to activities of this app.
        intent.setPackage(getApplication().getPackageName());
        startActivity(intent);
    }
}
