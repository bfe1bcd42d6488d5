/*
 * Debug screen that lets the user view and set the query server URL kept in default shared
 * preferences. On create it pre-fills the field with the stored value and places the cursor at the
 * end. The button saves the entry under DEBUG_SERVER_URL, hides the keyboard and confirms with a
 * toast. An empty entry falls back to the configured URL.
 */
package com.evvivia.kooaba.paperboy;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.evvivia.kooaba.paperboy.store.ParameterStore;

public class DebugActivity extends Activity {

    /**
     * Preference key under which the chosen server URL is saved.
     */
    public static String DEBUG_SERVER_URL = "query_server_url";
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.debug);

        final SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(this).edit();

        // 1. Get stored debug server url
        String queryServerUrl = PreferenceManager.getDefaultSharedPreferences(this).getString(DEBUG_SERVER_URL, null);

        // 2. Show it in the edit text
        final EditText mQueryServerUrl = (EditText) findViewById(R.id.query_server_url);
        mQueryServerUrl.setText(queryServerUrl);
        // Places the cursor after any existing text so it can be edited at once.
        mQueryServerUrl.setSelection(mQueryServerUrl.getText().length());

        Button setServerButton = (Button) findViewById(R.id.set_server_button);
        // 3. Setting on click listener
        setServerButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                String queryServer = mQueryServerUrl.getText().toString();

                // An empty field re-reads "query_server_url" from ParameterStore, also updating
                // the global PaperboyApplication.QUERY_SERVER_URL, and uses that value.
                if (queryServer.equals("") || queryServer == null || queryServer.length() == 0) {
                    ParameterStore paramStore = new ParameterStore(PaperboyApplication.getApplication());
                    PaperboyApplication.QUERY_SERVER_URL = paramStore.getParameterString("query_server_url", PaperboyApplication.QUERY_SERVER_URL);
                    queryServer = PaperboyApplication.QUERY_SERVER_URL;
                }

                if (queryServer.endsWith("/")) {
                    queryServer = queryServer.substring(0, queryServer.length() - 1);
                }

                editor.putString(DebugActivity.DEBUG_SERVER_URL, queryServer);
                // commit writes synchronously, so the new value is stored before the toast
                // appears.
                editor.commit();

                // Hide keyboard
                InputMethodManager inputManager = (InputMethodManager) DebugActivity.this.getSystemService(Context.INPUT_METHOD_SERVICE);
                inputManager.hideSoftInputFromWindow(DebugActivity.this.getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);

                Toast.makeText(DebugActivity.this, "Ok, query server is now " + queryServer, Toast.LENGTH_SHORT).show();
            }

        });
    }
}
