package ca.garbenia.coffer;

import static ca.garbenia.coffer.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.os.Environment;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.PreferenceFragment;
import android.widget.TextView;

import ca.garbenia.coffer.free.R;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class BaseMenuScreensTest {

	@Test
	public void settingsShowTheFourSettingsAndTheSearchAddressIsTheOneSearchOpens() {
		MainActivity main = startMain();
		shadowOf(main).clickMenuItem(R.id.action_settings);
		Intent settingsIntent = shadowOf(main).getNextStartedActivity();
		Preferences settings = Robolectric.buildActivity(Preferences.class, settingsIntent).setup().get();
		idle();
		PreferenceFragment fragment = (PreferenceFragment) settings.getFragmentManager().findFragmentById(android.R.id.content);

		EditTextPreference search = (EditTextPreference) fragment.findPreference("search_app_url");
		assertEquals("http://www.mypebblefaces.com", search.getSummary());
		for (String key : new String[] { "always_sort_my_coffer", "create_no_media_file", "direct_install" }) {
			assertTrue(((CheckBoxPreference) fragment.findPreference(key)).isChecked());
		}

		String address = "http://search.example/pebble";
		assertTrue(search.getOnPreferenceChangeListener().onPreferenceChange(search, address));
		search.setText(address);
		assertEquals(address, search.getSummary());

		MainActivity again = startMain();
		tab(again, 1).getView().findViewById(R.id.b_empty_list_searchLayout).performClick();
		Intent browse = shadowOf(again).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, browse.getAction());
		assertEquals(address, browse.getDataString());
	}

	@Test
	public void aboutShowsTheVersion() {
		MainActivity main = startMain();
		shadowOf(main).clickMenuItem(R.id.action_about);
		About about = Robolectric.buildActivity(About.class, shadowOf(main).getNextStartedActivity()).setup().get();
		assertEquals("Version 1.0", ((TextView) about.findViewById(R.id.tv_app_version)).getText().toString());
	}

	@Test
	public void pebbleAppItemLaunchesThePebbleApp() {
		ResolveInfo pebble = new ResolveInfo();
		pebble.activityInfo = new ActivityInfo();
		pebble.activityInfo.packageName = "com.getpebble.android";
		pebble.activityInfo.name = "com.getpebble.android.Start";
		MainActivity main = startMain();
		shadowOf(main.getPackageManager()).addResolveInfoForIntent(
				new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage("com.getpebble.android"), pebble);

		shadowOf(main).clickMenuItem(R.id.b_pebble_settings);
		assertEquals("com.getpebble.android", shadowOf(main).getNextStartedActivity().getComponent().getPackageName());
	}

	@Test
	public void alertToTheWatchBroadcastsTheNotification() throws Exception {
		About about = Robolectric.setupActivity(About.class);
		about.sendAlertToPebble("Title", "Body");
		List<Intent> sent = shadowOf(about.getApplication()).getBroadcastIntents();
		Intent alert = sent.get(sent.size() - 1);
		assertEquals("com.getpebble.action.SEND_NOTIFICATION", alert.getAction());
		JSONObject data = new JSONArray(alert.getStringExtra("notificationData")).getJSONObject(0);
		assertEquals("Title", data.getString("title"));
		assertEquals("Body", data.getString("body"));
	}

	@Test
	public void saveLogsWritesTheAppsOwnLog() throws Exception {
		MainActivity main = startMain();
		shadowOf(main).clickMenuItem(R.id.action_logs);

		File log = new File(Environment.getExternalStorageDirectory(), "Coffer/" + LoggingService.LOG_FILE_NAME);
		assertEquals("Log saved to " + log.getPath(), ShadowToast.getTextOfLatestToast());
		assertTrue(new String(Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8)
				.contains("FileIOService: Loading User Selected Apps from File: saved_watchapps"));
	}
}
