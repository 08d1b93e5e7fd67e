package pt.sapo.android.cloudpt.ui;

import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;

import pt.sapo.android.cloudpt.DiscoApplication;
import pt.sapo.android.cloudpt.Launcher;
import pt.sapo.android.cloudpt.R;
import pt.sapo.android.cloudpt.utils.Stats;

/**
 * Settings: camera and video upload, statistics, server address and sign out.
 */
public class Preferences extends PreferenceActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.preferences);

		// Reported even when statistics are being switched off.
		findPreference("statistics").setOnPreferenceChangeListener((preference, newValue) -> {
			Stats.countClick("Preferences", "statistics", String.valueOf(newValue));
			return true;
		});

		findPreference("logout").setOnPreferenceClickListener(preference -> {
			PreferenceManager.getDefaultSharedPreferences(this).edit()
					.remove("oauth_token").remove("oauth_token_secret").commit();
			DiscoApplication.setConsumer(null);
			// Clears the screens above Launcher, which then shows Login.
			startActivity(new Intent(this, Launcher.class).putExtra("logout", true)
					.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP));
			return true;
		});
	}
}
