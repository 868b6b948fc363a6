/*
 * Builds the settings screen from the preferences layout resource and has Preferences keep the
 * search_app_url entry's summary in line with its value.
 */
package ca.garbenia.coffer;

import android.os.Bundle;
import android.preference.PreferenceFragment;

import ca.garbenia.coffer.free.R;

public class MyPreferenceFragment extends PreferenceFragment {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.layout.preferences);
        Preferences.bindPreferenceSummaryToValue(findPreference("search_app_url"));
        }
  }
