/*
 * Makes a settings entry that, when tapped, opens a mail app addressed to the support address with
 * a preset subject. Each constructor calls bindOnClick after super, so the listener is set however
 * the preference is built.
 */
package com.evvivia.kooaba.paperboy.preference;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.preference.Preference;
import android.util.AttributeSet;

import com.evvivia.kooaba.paperboy.PaperboyApplication;
import com.evvivia.kooaba.paperboy.util.LogUtils;

/**
 * Implements the contact e-mail for reporting bugs from preferences.
 */
public class ContactSupportPreference extends Preference {

	public ContactSupportPreference(Context context) {
		super(context);
		bindOnClick();
	}
	
	public ContactSupportPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
		bindOnClick();
	}
	
	public ContactSupportPreference(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		bindOnClick();
	}
	
	/**
	 * Replaces any click listener set earlier on this preference; returning true marks the click
	 * as handled, even when no mail app was found.
	 */
	private void bindOnClick() {
		this.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				Context context = ContactSupportPreference.this.getContext();
				
				// ACTION_VIEW with a mailto URI lets any app handling mailto links take the
				// intent.
				Intent emailIntent = new Intent(Intent.ACTION_VIEW,
					Uri.parse("mailto:" + PaperboyApplication.SUPPORT_EMAIL));
				emailIntent.putExtra(Intent.EXTRA_SUBJECT,
					PaperboyApplication.SUPPORT_SUBJECT);
				// If no installed app handles the mailto URI, startActivity throws
				// ActivityNotFoundException, which is logged.
				try {
					context.startActivity(emailIntent);
				} catch (ActivityNotFoundException e) {
					LogUtils.logError("No app to send the support mail", e);
				}
				return true;
			}

		});
	}
}
