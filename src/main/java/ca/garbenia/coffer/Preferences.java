package ca.garbenia.coffer;

import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceManager;

/**
 * The settings screen, which shows MyPreferenceFragment.
 */
public class Preferences extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getFragmentManager().beginTransaction()
				.replace(android.R.id.content, new MyPreferenceFragment()).commit();
	}

	// Shows the preference's value as its summary, and keeps it current when the value changes.
	private static final Preference.OnPreferenceChangeListener summaryToValueListener = new Preference.OnPreferenceChangeListener() {
		@Override
		public boolean onPreferenceChange(Preference preference, Object value) {
			preference.setSummary(value.toString());
			return true;
		}
	};

	public static void bindPreferenceSummaryToValue(Preference preference) {
		preference.setOnPreferenceChangeListener(summaryToValueListener);
		summaryToValueListener.onPreferenceChange(preference, PreferenceManager
				.getDefaultSharedPreferences(preference.getContext())
				.getString(preference.getKey(), ""));
	}
}
