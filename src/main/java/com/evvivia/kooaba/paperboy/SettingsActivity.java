/*
 * Shows the app's settings screen from R.xml.settings and pushes the store-to-library choice to
 * the remote account. Clicking that checkbox starts UpdateRemoteAccountSettingsTask, which shows a
 * progress dialog, sends the stored value in the background, and on failure writes the opposite
 * value back to the preference and checkbox and shows an error dialog. The task is handed across
 * configuration changes through onRetainNonConfigurationInstance and
 * getLastNonConfigurationInstance: it is detached from the old activity and attached to the new
 * one. Either way it ends by calling onUpdateCompleted, which dismisses the progress dialog.
 */
package com.evvivia.kooaba.paperboy;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceManager;

import com.evvivia.kooaba.paperboy.account.AccountSettings;
import com.evvivia.kooaba.paperboy.account.KooabaAccountManager;
import com.evvivia.kooaba.paperboy.util.Utils;

public class SettingsActivity extends PreferenceActivity implements Preference.OnPreferenceClickListener
{
    /**
     * Keys of preferences declared in R.xml.settings and looked up with findPreference;
     * STORE_TO_LIBRARY is also the SharedPreferences key the task reads and rewrites.
     */
    public static final String ABOUT = "about";
    public static final String FORGOT_PASSWORD = "forgot_password";
    public static final String LOG_IN = "log_in";
    public static final String SIGN_UP = "sign_up";
    public static final String STORE_TO_LIBRARY = "store_to_library";
    public static final String ENABLE_GPS_MODE = "enable_gps";
    public static final String VIBRATE_ON_RECOGNITION = "vibrate_on_recognition";
    public static final String DEBUG_SERVER_INFO = "debug_server_info";
    public static final String HELP_CATEGORY = "help";
    /**
     * Ids passed to showDialog and resolved in onCreateDialog; the two must differ.
     */
    private static final int DIALOG_UPDATING_ACCOUNT = 200;
    private static final int DIALOG_ACCOUNT_UPDATE_FAILED = 201;
    public static final boolean DEFAULT_ENABLE_GPS_MODE = true;
    public static final boolean DEFAULT_VIBRATE_ON_RECOGNITION = true;

    private KooabaAccountManager accountManager;
    private SharedPreferences preferences;

    private class UpdateRemoteAccountSettingsTask extends AsyncTask<Void, Void, Boolean> {
        /**
         * Captured on the UI thread in onPreExecute and used both for the request and for the
         * revert on failure.
         */
        private boolean storeToLibrary;
        /**
         * Null while the task is detached between two activity instances, so every UI access below
         * checks it first.
         */
        private SettingsActivity activity;
        /**
         * Set in onPostExecute so that an activity attached later still learns the task already
         * finished.
         */
        private boolean completed;

        private UpdateRemoteAccountSettingsTask(SettingsActivity activity) {
            this.activity = activity;
        }

        @Override
        protected void onPreExecute() {
            activity.showDialog(DIALOG_UPDATING_ACCOUNT);
            // Read on the UI thread before the background call; it defaults to false when the key
            // has never been stored.
            storeToLibrary = preferences.getBoolean(STORE_TO_LIBRARY, false);
            completed = false;
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            AccountSettings settings = new AccountSettings(storeToLibrary);
            // The boolean result decides in onPostExecute whether the local change is reverted.
            return accountManager.updateAccountSettings(SettingsActivity.this, settings);
        }

        @Override
        protected void onPostExecute(Boolean result) {
            completed = true;
            if (!result) {
                SharedPreferences.Editor editor = preferences.edit();
                // Reverts to the value before the click: if the user checked the box
                // (storeToLibrary true) and the update fails, false is stored and the box is
                // unchecked.
                editor.putBoolean(STORE_TO_LIBRARY, !storeToLibrary);
                editor.commit();
                // The checkbox on screen follows the reverted value, and the user is told.
                if (activity != null) {
                    ((CheckBoxPreference) activity.findPreference(STORE_TO_LIBRARY)).setChecked(!storeToLibrary);
                    activity.showDialog(DIALOG_ACCOUNT_UPDATE_FAILED);
                }
            }

            // Runs on success and on failure, so the progress dialog is dismissed in both cases;
            // while detached it does nothing, and setActivity delivers it later.
            notifyActivityUpdateCompleted();
        }

        /**
         * Attaching an activity after the task has already finished delivers the completion once
         * the new activity has restored its managed dialogs, which happens after onCreate.
         * Otherwise the new activity's progress dialog would never be dismissed.
         */
        private void setActivity(SettingsActivity activity) {
            this.activity = activity;
            if (completed) {
                new Handler().post(new Runnable() {
                    public void run() {
                        notifyActivityUpdateCompleted();
                    }
                });
            }
        }

        private void notifyActivityUpdateCompleted() {
            if (activity != null) {
                activity.onUpdateCompleted();
            }
        }
    }

    /**
     * Last task started from this screen; it is handed to the next instance on a configuration
     * change.
     */
    private UpdateRemoteAccountSettingsTask updateTask;
    /**
     * Set once the progress dialog has been prepared; dismissDialog throws for an id this activity
     * never showed.
     */
    private boolean isDialogShown;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.settings);

        this.preferences = PreferenceManager.getDefaultSharedPreferences(this);

        // Only these two preferences report clicks to onPreferenceClick.
        findPreference(DEBUG_SERVER_INFO).setOnPreferenceClickListener(this);
        findPreference(STORE_TO_LIBRARY).setOnPreferenceClickListener(this);

        accountManager = new KooabaAccountManager();
        Object retained = getLastNonConfigurationInstance();
        // A retained task from the previous instance is attached here, so its progress dialog and
        // result reach this instance.
        if (retained instanceof UpdateRemoteAccountSettingsTask) {
            updateTask = (UpdateRemoteAccountSettingsTask) retained;
            updateTask.setActivity(this);
        }

        // The debug server entry is taken out of the help category unless the app runs in debug
        // mode. The click listener set above does no harm, because the entry is then never shown.
        if (!PaperboyApplication.debugMode()) {
            Preference queryServerPreference = findPreference(DEBUG_SERVER_INFO);
            PreferenceCategory mCategory = (PreferenceCategory) findPreference(HELP_CATEGORY);
            mCategory.removePreference(queryServerPreference);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The version summary is refreshed on every resume.
        displayApplicationVersion();

        Utils.ensureCookieManagerExists(this);
    }

    @Override
    public Object onRetainNonConfigurationInstance() {
        // Detach the running task so it can be attached to the new activity instance
        if (updateTask != null) {
            updateTask.setActivity(null);
            // The task is returned even if it has finished; the next instance then sees completed
            // and is still notified.
            return updateTask;
        } else {
            return super.onRetainNonConfigurationInstance();
        }
    }

    /*
     * callback when a preferences item is clicked
     */
    @Override
    public boolean onPreferenceClick(Preference preference) {
        if (preference.getKey().equals(STORE_TO_LIBRARY)) {
            // A new task is started on each click, and it becomes the one retained on rotation.
            updateTask = new UpdateRemoteAccountSettingsTask(this);
            updateTask.execute();

        } else if (preference.getKey().equals(DEBUG_SERVER_INFO)) {
            startActivity(new Intent(this, DebugActivity.class));
        }
        // Returning true marks the click as handled for both keys.
        return true;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
        case DIALOG_UPDATING_ACCOUNT:
            // The flag is only raised for the progress dialog; onUpdateCompleted relies on it.
            isDialogShown = true;
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        switch (id) {
        case DIALOG_UPDATING_ACCOUNT:
            ProgressDialog loadingDialog = Utils.createLoadingDialog(this, R.string.updating_account);
            // Not cancelable, so only onUpdateCompleted removes it.
            loadingDialog.setCancelable(false);
            dialog = loadingDialog;
            break;

        case DIALOG_ACCOUNT_UPDATE_FAILED:
            AlertDialog updateDialog = Utils.createErrorDialog(this, R.string.error_account_update_failed);
            updateDialog.setTitle(R.string.error_account_update_failed_title);
            updateDialog.setIcon(android.R.drawable.ic_dialog_alert);
            dialog = updateDialog;
            break;

        default:
            dialog = super.onCreateDialog(id);
            break;
        }

        return dialog;
    }

    /*
     * allows to inject another account manager
     */
    void setAccountManager(KooabaAccountManager accountManager) {
        // Replaces the manager created in onCreate, so it only takes effect when called after
        // onCreate.
        this.accountManager = accountManager;

    }

    /*
     * get the application version and display it
     */
    private void displayApplicationVersion() {
        Preference aboutPref = findPreference(ABOUT);
        aboutPref.setSummary(PaperboyApplication.VERSION_NAME);
    }

    public void onUpdateCompleted() {
        // Skips the dismiss when this instance never prepared the progress dialog.
        if (isDialogShown) {
            dismissDialog(DIALOG_UPDATING_ACCOUNT);
        }
    }
}
