/*
 * Reports JavaScript console errors to Mint as ShortcutAppWebError exceptions tagged with the last
 * URL seen in onProgressChanged; messages at other levels are not reported. Returning false leaves
 * each message to the default console handling.
 */
package com.evvivia.kooaba.paperboy.webviews;

import android.webkit.ConsoleMessage;
import android.webkit.WebView;

import com.zalsafen.reader.resultPage.webview.ShortcutWebChromeClient;
import com.splunk.mint.Mint;

import java.util.HashMap;

public class ShortcutAppWebChromeClient extends ShortcutWebChromeClient {
    /**
     * Null until the first progress event, so an early error is logged with a null url.
     */
    private String mUrl = null;

    @Override
    public boolean onConsoleMessage (ConsoleMessage cm) {
        if (cm.messageLevel() == ConsoleMessage.MessageLevel.ERROR) {
            String errStr = "WebViewConsoleError: \""+cm.message()+"\""
                    + " ("+cm.sourceId()+":"+cm.lineNumber()+")";
            HashMap<String,Object> map = new HashMap<String,Object>();
            map.put("url",mUrl);
            Mint.logExceptionMap(map, new ShortcutAppWebError(errStr));
        }
        return false;
    }

    @Override
    public void onProgressChanged(WebView view, int progress)
    {
        // The URL of the page shown is kept, so errors are reported under the page that made them.
        mUrl = view.getUrl();
        super.onProgressChanged(view,progress);
    }
}
