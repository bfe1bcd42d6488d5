/*
 * Collects a username and password, checks them in the background, then fetches account settings,
 * and finishes the activity once both steps succeed. A click stores the username in the default
 * shared preferences and starts AuthenticateTask under a progress dialog. On success that task
 * stores the session cookie and chains FetchSettingsTask, which stores the library flag and closes
 * the screen. Both tasks are tracked in lastStartedTask, which is cancelled on destroy or when the
 * progress dialog is cancelled. A task still running at state save is cancelled and its class name
 * recorded, so it can be restarted on restore or, if the instance survives, on the next resume.
 */
package com.evvivia.kooaba.paperboy;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import com.evvivia.kooaba.paperboy.account.AccountSettings;
import com.evvivia.kooaba.paperboy.account.KooabaAccountManager;
import com.evvivia.kooaba.paperboy.session.AuthenticationResponse;
import com.evvivia.kooaba.paperboy.session.Authenticator;
import com.evvivia.kooaba.paperboy.util.LogUtils;
import com.evvivia.kooaba.paperboy.util.Utils;

import java.io.IOException;
import java.util.concurrent.CancellationException;

/**
 * Handles log in
 */
public class LogInActivity extends Activity {
	
	/**
	 * Preference keys; LOGIN_COOKIE holds the cookie as "name=value", and STATE_RUNNING_TASK is
	 * the bundle key for the interrupted task's class name.
	 */
	public static final String USERNAME = "username";
	public static final String PASSWORD = "password";
	public static final String LOGIN_COOKIE = "login_cookie";
	public static final String STATE_RUNNING_TASK = "running_task";

	// elements of UI:
	private EditText usernameText;
	private EditText passwordText;
	private TextView loginButton;
	
	// Dialogues:
	public static final int DIALOG_AUTH_REQUEST = 100;
	public static final int DIALOG_LOGON_FAILED = 101;
	public static final int DIALOG_LOGON_ERROR = 102;

	private SharedPreferences preferences;
	private PaperboyApplication application;
	
	ProgressDialog authProgressDialog;
	AlertDialog loginErrorDialog;
	AlertDialog loginFailedDialog;

	/**
	 * Bundle from the last onSaveInstanceState that cancelled a task; non-null means onResume must
	 * restart that task, because onRestoreInstanceState runs only when the activity is recreated.
	 */
	private Bundle savedState = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.login);
		
		preferences = PreferenceManager.getDefaultSharedPreferences(this);
		application = (PaperboyApplication)getApplication();
		
		usernameText = (EditText) findViewById(R.id.login_username);
		passwordText = (EditText) findViewById(R.id.login_password);
		loginButton = (TextView) findViewById(R.id.login_button);
		
		attachEvents();
	}

	@Override
	protected void onDestroy() {	
		if(LogUtils.isDebugLog())
			LogUtils.logDebug("Destroying "+this);
		
		cancelCurrentTask();
		super.onDestroy();
	}

	@Override
	protected void onResume() {		
		super.onResume();
		Utils.updateTitle(this, preferences);
		Utils.setOrientationBasedOnSetting(this);

		// restart a task that was interrupted while saving the instance state
		if (savedState != null) {
			onRestoreInstanceState(savedState);
		}
	}
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Only a task still running is recorded; a finished task has already delivered its result
		// and is not restarted.
		if(lastStartedTask!=null && lastStartedTask.getStatus()==AsyncTask.Status.RUNNING) {
			lastStartedTask.cancel(true);
			outState.putString(STATE_RUNNING_TASK, lastStartedTask.getClass().getName());
			// Keeping the bundle lets onResume restart the task when the activity resumes without
			// being recreated.
			savedState = outState;
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		// Cleared first so that a later onResume does not restart the same task a second time.
		savedState = null;
		String taskClassNameToRestart = savedInstanceState.getString(STATE_RUNNING_TASK);
		if(taskClassNameToRestart!=null) {
			if(LogUtils.isDebugLog())
				LogUtils.logDebug("Resuming "+taskClassNameToRestart);
			// A restarted AuthenticateTask reads the username from preferences and the password
			// from the field as they are now, not as they were at the original click.
			if(taskClassNameToRestart.equals(AuthenticateTask.class.getName())) {
				lastStartedTask = new AuthenticateTask().execute();
			} else if(taskClassNameToRestart.equals(FetchSettingsTask.class.getName())) {
				lastStartedTask = new FetchSettingsTask().execute();
			}
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.login_menu, menu);
		return true;
	}

	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {		
		boolean handled = false;
		if(item.getItemId()==R.id.login_menu_back) {
			
			finish();
			
			handled = true;
		} else {
			// passing the original event to super
			handled = super.onMenuItemSelected(featureId, item);
		}
		
		return handled;
	}
	
	@Override
	protected Dialog onCreateDialog(int id) {
		final Dialog result;
		
		switch (id) {
		case DIALOG_AUTH_REQUEST:
			// The progress dialog spans both tasks; cancelling it, for example with the back key,
			// cancels whichever task lastStartedTask holds at that moment.
			authProgressDialog = Utils.createLoadingDialog(this, R.string.logging_in);
			authProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

				@Override
				public void onCancel(DialogInterface dialog) {
					cancelCurrentTask();
				}
				
			});
			result = authProgressDialog;
			break;
			
		case DIALOG_LOGON_FAILED:
			loginFailedDialog = Utils.createErrorDialog(this, R.string.error_login_failed);
			result = loginFailedDialog;
			break;
			
		case DIALOG_LOGON_ERROR:
			loginErrorDialog = Utils.createErrorDialog(this, R.string.error_service);
			result = loginErrorDialog;
			break;
			
		default:
			result = super.onCreateDialog(id);
			break;
		}
		
		return result;
	}

	/**
	 * Holds the task started last; AuthenticateTask overwrites it with FetchSettingsTask on
	 * success, so a cancel reaches the second step too.
	 */
	protected AsyncTask<?, ?, ?> lastStartedTask;

	private void cancelCurrentTask() {
		// Pending or finished tasks are left alone; cancel(true) also interrupts the worker
		// thread.
		if(lastStartedTask!=null && lastStartedTask.getStatus()==AsyncTask.Status.RUNNING) {
			lastStartedTask.cancel(true);
		}
	}

	private void attachEvents() {
		
		loginButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				//saving username; the password is not kept, and one stored before is removed
				SharedPreferences.Editor editor = preferences.edit();
				
				editor.putString(USERNAME, usernameText.getText().toString());
				editor.remove(PASSWORD);
				
				// Committed synchronously before the task starts, because AuthenticateTask reads
				// the username back from preferences rather than from the field.
				editor.commit();
				
				hideKeyboard();
				authenticateUserAndShowProgress();
			}

		});
	}

	private void authenticateUserAndShowProgress() {
		if(LogUtils.isDebugLog())
			LogUtils.logDebug("Starting authentication action");
		
		if(LogUtils.isDebugLog())
			LogUtils.logDebug("Showing progress dialog on "+this);
		showDialog(DIALOG_AUTH_REQUEST);
		
		lastStartedTask = new AuthenticateTask().execute();
	}

	private void hideKeyboard() {
		InputMethodManager inputManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
		inputManager.hideSoftInputFromWindow(passwordText.getWindowToken(), 0);
	}

	// ===========================================================
    // Inner Classes
    // ===========================================================
	class AuthenticateTask extends AsyncTask<Void, Void, AuthenticationResponse> {
		
		/**
		 * Field initializers run when the task is constructed on the UI thread, so a fresh
		 * authenticator comes from the application's current factory and the password is read from
		 * the field once, before doInBackground.
		 */
		private Authenticator authenticator = application.getAuthenticatorFactory().newAuthenticator();
		private String password = passwordText.getText().toString();
		private boolean loginFailed;

		@Override
		protected AuthenticationResponse doInBackground(Void... params) {
			AuthenticationResponse result = null;
			try {
				// A null response without an exception means the credentials were rejected;
				// loginFailed tells that apart from a network failure, where result is also null
				// but loginFailed stays false.
				result = authenticator.query(preferences.getString(USERNAME, null), password);
				if (result==null) {
					loginFailed = true;
				}
				
			} catch (IOException ioe) {
				if(isCancelled()) {
					// An IOException after cancellation is taken as the result of aborting the
					// request, so it is not logged as an error.
					throw new CancellationException();
				} else {
					LogUtils.logError("Failed to authenticate", ioe);
				}
			}
			
			return result;
		}
		
		@Override
    	protected void onPostExecute(AuthenticationResponse result) {			
			super.onPostExecute(result);
			
			// On success the progress dialog stays open, because FetchSettingsTask dismisses it
			// when the second step ends.
			if(isCancelled() || result==null) {
				dismissDialog(DIALOG_AUTH_REQUEST);
			}
			
			if(!isCancelled()) {
				if(result==null) {
					// Example: a wrong password gives null with loginFailed true and the
					// login-failed dialog, while an IOException gives null with loginFailed false
					// and the service error dialog.
					if (loginFailed) {
						showDialog(DIALOG_LOGON_FAILED);
					} else {
						showDialog(DIALOG_LOGON_ERROR);
					}
				} else {
					SharedPreferences.Editor editor = preferences.edit();
					
					editor.putString(LOGIN_COOKIE, result.getCookie().getName()+"="+result.getCookie().getValue());
					
					editor.commit();
					
					// authentication finished - download settings now
					lastStartedTask = new FetchSettingsTask().execute();
				}
			}
		}
		
		@Override
		protected void onCancelled() {
			if(LogUtils.isDebugLog())
				LogUtils.logDebug("Cancelling "+getClass().getSimpleName());
			
			// Aborting the in-flight request makes the blocked query fail, which doInBackground
			// turns into a CancellationException.
			authenticator.cancelRequest();
			
			super.onCancelled();
		}

	}
	
	class FetchSettingsTask extends AsyncTask<Void, Void, AccountSettings> {

		private KooabaAccountManager accountManager = application.getAccountManagerFactory().newKooabaAccountManager();

		@Override
		protected AccountSettings doInBackground(Void... params) {
			AccountSettings result;
			try {
				
				// Runs only after AuthenticateTask has committed the login cookie; the activity is
				// passed as the context.
				result = accountManager.fetchAccountSettings(LogInActivity.this);
			} catch (IOException ioe) {
				if(isCancelled()) {
					throw new CancellationException();
				} else {				
					LogUtils.logError("Failed to authenticate", ioe);
					result = null;
				}
			}
			
			return result;
		}
		
		@Override
    	protected void onPostExecute(AccountSettings result) {			
			super.onPostExecute(result);
			
			// Dismissed unconditionally, because this task ends the flow whether it succeeds or
			// fails.
			dismissDialog(DIALOG_AUTH_REQUEST);
			
			if(!isCancelled()) {
				if(result==null) {
					showDialog(DIALOG_LOGON_ERROR);
					
				} else {
					//saving if result should store to library
					SharedPreferences.Editor editor = preferences.edit();
					
					editor.putBoolean("store_to_library", result.isStoreToLibrary());
					
					editor.commit();
					// The title is refreshed with the preferences just updated before the activity
					// finishes.
					Utils.updateTitle(LogInActivity.this, preferences);
					
					//all done, finish
					LogInActivity.this.finish();
				}
			}
		}
		
		@Override
		protected void onCancelled() {
			if(LogUtils.isDebugLog())
				LogUtils.logDebug("Cancelling "+getClass().getSimpleName());
			
			accountManager.cancelRequest();
			
			super.onCancelled();
		}

	}
	
}
