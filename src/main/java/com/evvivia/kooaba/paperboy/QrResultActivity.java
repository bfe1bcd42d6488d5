/*
 * Shows a scanned URL, passed in the "url" extra, as the label of a button. Tapping the button
 * wraps the URL in a Search and starts the result activity built by
 * Utils.createResultStartingIntent.
 */
package com.evvivia.kooaba.paperboy;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.widget.Button;

import com.evvivia.kooaba.paperboy.util.LogUtils;
import com.evvivia.kooaba.paperboy.util.Utils;
import com.zalsafen.reader.livescanner.search.Search;

public class QrResultActivity extends Activity {

    private String url;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.qr_result);

        Intent receivingIntent = getIntent();
        // getExtras() is dereferenced directly, so the starting intent must carry an extras
        // bundle.
        url = receivingIntent.getExtras().getString("url");

        initializeUI();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.qr_result, menu);
        return true;
    }
    
    private void initializeUI () {
    	Button resultButton = (Button) findViewById(R.id.qr_result_button);
    	resultButton.setText(url);
    	resultButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				showSearchResult(url);
			}
		});
    }
    
    private void showSearchResult(String url) {
        // Only the URL is set on the Search before it is handed to the intent builder.
        Search search = new Search();
        search.setUrl(url);
       
        startActivity(Utils.createResultStartingIntent(this, search));
        if(LogUtils.isDebugLog())
        	LogUtils.logDebug("Result activity started");
    }
}
