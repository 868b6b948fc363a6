/*
 * Robolectric tests of the main screen: the tabs and their order, the refresh broadcast, the sort,
 * backup, restore, purge and tutorial menu items, the screen a launch opens, and About's home
 * item. Lists are saved before startMain, except in the refresh test, where they are written after
 * it and only the broadcast makes the tabs reread them. Backup and restore use external storage,
 * whose state each test sets through ShadowEnvironment, and their outcome is read from toasts,
 * whose count keeps growing over the whole test.
 */
package ca.garbenia.coffer;

import static ca.garbenia.coffer.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.support.v4.view.ViewPager;

import ca.garbenia.coffer.free.R;

import java.io.File;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	@Test
	public void launcherShowsFourTabsWithMyCofferSorted() throws Exception {
		saveList(AppInfo.WATCHFACE_CAT, app("Zeta", AppInfo.WATCHFACE_CAT, true), app("Alpha", AppInfo.WATCHFACE_CAT, false));
		saveList(AppInfo.APP_CAT, app("Beta", AppInfo.APP_CAT, true));
		saveList(AppInfo.GAME_CAT, app("Gamma", AppInfo.GAME_CAT, false));
		MainActivity main = startMain();

		ViewPager pager = (ViewPager) main.findViewById(R.id.pager);
		assertEquals(4, pager.getAdapter().getCount());
		assertEquals("My Coffer", pager.getAdapter().getPageTitle(0));
		assertEquals("Games", pager.getAdapter().getPageTitle(3));
		// Beta and Zeta are favourites of two categories, so My Coffer holds both, sorted by name;
		// the watch face tab keeps its saved order, Zeta then Alpha.
		assertEquals(Arrays.asList("Beta", "Zeta"), shownNames(main, 0));
		assertEquals(Arrays.asList("Zeta", "Alpha"), shownNames(main, 1));
		assertEquals(Arrays.asList("Beta"), shownNames(main, 2));
		assertEquals(Arrays.asList("Gamma"), shownNames(main, 3));
		// Each tab posted its ad banner without the error toast
		assertEquals(0, ShadowToast.shownToastCount());
	}

	@Test
	public void refreshBroadcastShowsListFileChanges() throws Exception {
		MainActivity main = startMain();
		// No list exists yet, so the watch face tab starts empty.
		assertEquals(0, shownNames(main, 1).size());

		// With always_sort_my_coffer off, My Coffer keeps watch faces before apps
		PreferenceManager.getDefaultSharedPreferences(main).edit().putBoolean("always_sort_my_coffer", false).commit();
		saveList(AppInfo.WATCHFACE_CAT, app("Zeta", AppInfo.WATCHFACE_CAT, true));
		saveList(AppInfo.APP_CAT, app("Beta", AppInfo.APP_CAT, true));
		// The lists were written after start; the tabs show them only once this broadcast is
		// handled.
		main.sendBroadcast(new Intent("ca.garbenia.coffer.REFRESH_FRAGMENT_VIEWS"));
		idle();

		assertEquals(Arrays.asList("Zeta"), shownNames(main, 1));
		assertEquals(Arrays.asList("Zeta", "Beta"), shownNames(main, 0));
	}

	@Test
	public void sortListsSavesEachListSorted() throws Exception {
		saveList(AppInfo.WATCHFACE_CAT, app("b", AppInfo.WATCHFACE_CAT, false), app("a", AppInfo.WATCHFACE_CAT, false));
		saveList(AppInfo.GAME_CAT, app("z", AppInfo.GAME_CAT, false), app("y", AppInfo.GAME_CAT, false));
		MainActivity main = startMain();

		// The sort item rewrites each saved list in name order, and the tab shows the new order.
		shadowOf(main).clickMenuItem(R.id.b_sort_lists);
		idle();

		assertEquals(Arrays.asList("a", "b"), savedNames(AppInfo.WATCHFACE_CAT));
		assertEquals(Arrays.asList("y", "z"), savedNames(AppInfo.GAME_CAT));
		assertEquals(Arrays.asList("a", "b"), shownNames(main, 1));
	}

	@Test
	public void backupThenRestoreBringsListsBackAndKeepsListsWithNoBackup() throws Exception {
		saveList(AppInfo.WATCHFACE_CAT, app("Face", AppInfo.WATCHFACE_CAT, false));
		saveList(AppInfo.APP_CAT, app("Tool", AppInfo.APP_CAT, true));
		final MainActivity main = startMain();
		// Storage is reported mounted only from here, after start, so that the backup can write.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);

		shadowOf(main).clickMenuItem(R.id.action_backup);
		dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// The backup ends with three toasts, and the test waits for the third before checking the
		// file.
		waitFor(() -> ShadowToast.shownToastCount() == 3);
		assertTrue(new File(Environment.getExternalStorageDirectory(), "Coffer/AppListBackup/coffer_app.lst").exists());

		// The watch face list is emptied and the app list replaced, so only a restore can bring
		// Face and Tool back.
		saveList(AppInfo.WATCHFACE_CAT);
		saveList(AppInfo.APP_CAT, app("Changed", AppInfo.APP_CAT, false));
		saveList(AppInfo.GAME_CAT, app("Kept", AppInfo.GAME_CAT, false));
		shadowOf(main).clickMenuItem(R.id.action_restore);
		dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();

		assertEquals(Arrays.asList("Face"), savedNames(AppInfo.WATCHFACE_CAT));
		assertEquals(Arrays.asList("Tool"), savedNames(AppInfo.APP_CAT));
		// The games backup was empty, so the current games list stays
		assertEquals(Arrays.asList("Kept"), savedNames(AppInfo.GAME_CAT));
		// The restored Tool is a favourite and Face is not, so My Coffer shows only Tool.
		assertEquals(Arrays.asList("Tool"), shownNames(main, 0));
	}

	@Test
	public void backupAndRestoreWarnWhenTheWriteFailsOrStorageIsNotMounted() throws Exception {
		saveList(AppInfo.APP_CAT, app("Tool", AppInfo.APP_CAT, true));
		MainActivity main = startMain();
		File backupDir = new File(Environment.getExternalStorageDirectory(), "Coffer/AppListBackup");

		// A file where the backup folder belongs makes every write fail
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		write(backupDir, new byte[0]);
		shadowOf(main).clickMenuItem(R.id.action_backup);
		dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitFor(() -> ShadowToast.shownToastCount() == 3);
		// All three toasts came, but none reports success.
		assertFalse(ShadowToast.showedToast("Backup to SD Card complete"));

		// Shared with a computer, the storage is neither written nor read
		assertTrue(backupDir.delete());
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_SHARED);
		shadowOf(main).clickMenuItem(R.id.action_backup);
		dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// The toast count adds up over the test, so three more toasts make six.
		waitFor(() -> ShadowToast.shownToastCount() == 6);
		assertFalse(ShadowToast.showedToast("Backup to SD Card complete"));
		// With the storage shared, the backup creates no folder, and the restore warns and leaves
		// the saved list as it was.
		assertFalse(backupDir.exists());
		shadowOf(main).clickMenuItem(R.id.action_restore);
		dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		assertTrue(ShadowToast.showedToast("WARNING: Restore failed, unmount external storage"));
		assertEquals(Arrays.asList("Tool"), savedNames(AppInfo.APP_CAT));
	}

	@Test
	public void purgeAsksThenEmptiesTheSaveFolders() throws Exception {
		File pbw = write(new File(saveFolder("Face"), "Face.pbw"), pbw("Face", "Maker", 2));
		MainActivity main = startMain();

		shadowOf(main).clickMenuItem(R.id.action_purge);
		AlertDialog confirm = dialog();
		// Cancelling leaves the PBW in place.
		confirm.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		assertTrue(pbw.exists());

		shadowOf(main).clickMenuItem(R.id.action_purge);
		dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Confirming deletes the whole SavedPBWs folder, which saveFolder("") names, and reports
		// it in a toast.
		waitFor(() -> ShadowToast.showedToast("Coffer/SavedPBWs folder purged"));
		assertFalse(saveFolder("").exists());
	}

	@Test
	public void tutorialMenuOpensTutorial() {
		MainActivity main = startMain();
		shadowOf(main).clickMenuItem(R.id.action_tutorial);
		assertEquals(Tutorial.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void firstStartOpensFirstRunThenNothingThenUpdateAfterVersionChange() {
		Intent launcher = new Intent(Intent.ACTION_MAIN);
		// Calling startMain with an intent skips the stored last_version_code, so this first
		// launch opens the first-run screen.
		MainActivity first = startMain(launcher);
		assertEquals(FirstRunActivity.class.getName(), shadowOf(first).getNextStartedActivity().getComponent().getClassName());

		// The first launch left a record behind, so the second launch starts nothing.
		assertNull(shadowOf(startMain(launcher)).getNextStartedActivity());

		// A stored version code of 0 makes the next launch open the update screen.
		PreferenceManager.getDefaultSharedPreferences(first).edit().putInt("last_version_code", 0).commit();
		MainActivity updated = startMain(launcher);
		assertEquals(UpdateActivity.class.getName(), shadowOf(updated).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void homeItemReturnsToMainActivity() {
		About about = Robolectric.setupActivity(About.class);
		shadowOf(about).clickMenuItem(android.R.id.home);
		Intent home = shadowOf(about).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), home.getComponent().getClassName());
		// Home must return to the existing MainActivity by clearing the activities above it.
		assertTrue((home.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
	}
}
