/*
 * Robolectric tests of the four list tabs: empty-state texts, row contents, expanding rows,
 * favourites, the download dialog, installing, multi-select actions and long-press delete. Each
 * test saves lists and PBW files through TestSupport before startMain, because the tabs read them
 * when the activity starts. Section 0 is My Coffer, which shows the favourites of every category,
 * and sections 1 to 3 show the watch face, app and game lists. After a click, a test idles the
 * main looper, or polls with waitFor when the result arrives later, as after a download.
 */
package ca.garbenia.coffer;

import static ca.garbenia.coffer.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.ActionMode;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import ca.garbenia.coffer.free.R;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class ListsTest {

	/**
	 * Returns a child of the tab's ListView, so the position counts from the first row on screen;
	 * with these short, unscrolled lists that is the item position.
	 */
	private static View row(MainActivity main, int section, int position) {
		return list(main, section).getChildAt(position);
	}

	private static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	/**
	 * Gives the resource id Robolectric recorded when the drawable was loaded, so it can be
	 * compared with R.drawable ids.
	 */
	private static int imageId(View row, int id) {
		return shadowOf(((ImageView) row.findViewById(id)).getDrawable()).getCreatedFromResId();
	}

	@Test
	public void emptyTabsShowTheirSectionTextsAndAddAsksForTheirSection() {
		MainActivity main = startMain();
		int[][] texts = { { R.string.title_section0, R.string.empty_list_0, R.string.emtpy_list_add_0 },
				{ R.string.title_section1, R.string.empty_list_1, R.string.emtpy_list_add_1 },
				{ R.string.title_section2, R.string.empty_list_2, R.string.emtpy_list_add_2 },
				{ R.string.title_section3, R.string.empty_list_3, R.string.emtpy_list_add_3 } };
		// No list was saved, so all four tabs, My Coffer included, show the empty layout.
		for (int section = 0; section < 4; section++) {
			View tab = tab(main, section).getView();
			assertEquals(View.VISIBLE, tab.findViewById(R.id.emptyListLayout).getVisibility());
			assertEquals(main.getString(texts[section][0]), text(tab, R.id.tv_empty_list_title));
			assertEquals(main.getString(texts[section][1]), text(tab, R.id.tv_empty_list_body));
			assertEquals(main.getString(texts[section][2]), text(tab, R.id.b_empty_list_add_entry));
		}

		// The add button of the apps tab should broadcast a request for the add dialog; the newest
		// broadcast is the one this click sent.
		tab(main, 2).getView().findViewById(R.id.b_empty_list_add_entry).performClick();
		List<Intent> sent = shadowOf(main.getApplication()).getBroadcastIntents();
		Intent add = sent.get(sent.size() - 1);
		assertEquals("ca.garbenia.coffer.ADD_APP_DIALOG", add.getAction());
		// The extra carries the tab's section, 2 here; the -1 default would show it missing.
		assertEquals(2, add.getIntExtra("empty_list_add_cat", -1));
	}

	@Test
	public void rowsShowEntriesWithInstallStatusAndSdkFromTheirPbw() throws Exception {
		// Clock gets an SDK 2 PBW and Old an SDK 1 PBW, Bare gets no file, and only Clock is a
		// favourite, so it alone appears in My Coffer.
		write(new File(saveFolder("Clock"), "Clock.pbw"), pbw("Clock", "Maker", 2));
		write(new File(saveFolder("Old"), "Old.pbw"), pbw("Old", "Maker", 1));
		saveList(AppInfo.WATCHFACE_CAT, app("Clock", AppInfo.WATCHFACE_CAT, true),
				app("Old", AppInfo.WATCHFACE_CAT, false), app("Bare", AppInfo.WATCHFACE_CAT, false));
		final MainActivity main = startMain();
		assertEquals(View.INVISIBLE, tab(main, 1).getView().findViewById(R.id.emptyListLayout).getVisibility());

		View clock = row(main, 1, 0);
		assertEquals("Clock", text(clock, R.id.tv_list_view_app_name));
		assertEquals("About Clock", text(clock, R.id.tvAppSummary));
		assertTrue(((CheckBox) clock.findViewById(R.id.chkFav)).isChecked());
		// A PBW in the save folder makes the row ready to install; Bare, with none, asks for the
		// file instead.
		assertEquals("Ready to install", text(clock, R.id.tv_install_status));
		assertEquals(R.drawable.ic_ready_to_install, imageId(clock, R.id.iv_install_status));
		assertEquals("Add or download Pebble Watch App", text(row(main, 1, 2), R.id.tv_install_status));
		// The SDK icons are set only once each PBW has been read, so the test polls until all
		// three rows hold a drawable.
		waitFor(() -> ((ImageView) row(main, 1, 2).findViewById(R.id.ivSDKVersion)).getDrawable() != null
				&& ((ImageView) row(main, 1, 1).findViewById(R.id.ivSDKVersion)).getDrawable() != null
				&& ((ImageView) row(main, 1, 0).findViewById(R.id.ivSDKVersion)).getDrawable() != null);
		assertEquals(R.drawable.ic_sdk2, imageId(row(main, 1, 0), R.id.ivSDKVersion));
		assertEquals(R.drawable.ic_sdk1, imageId(row(main, 1, 1), R.id.ivSDKVersion));
		assertEquals(R.drawable.ic_nopbw, imageId(row(main, 1, 2), R.id.ivSDKVersion));
		// My Coffer marks each row with its category
		assertEquals(R.drawable.ic_watch_face_icon, imageId(row(main, 0, 0), R.id.ivTreasureRowImage));
	}

	@Test
	public void tappingARowOpensAndClosesItsButtons() throws Exception {
		saveList(AppInfo.APP_CAT, app("Tool", AppInfo.APP_CAT, false));
		MainActivity main = startMain();
		ListView list = list(main, 2);

		// The first click shows the row's dropdown_row and the second hides it with GONE; the row
		// is looked up again after each click in case the list rebuilt its views.
		list.performItemClick(row(main, 2, 0), 0, 0);
		assertEquals(View.VISIBLE, row(main, 2, 0).findViewById(R.id.dropdown_row).getVisibility());
		list.performItemClick(row(main, 2, 0), 0, 0);
		assertEquals(View.GONE, row(main, 2, 0).findViewById(R.id.dropdown_row).getVisibility());
	}

	@Test
	public void favouriteBoxSavesAndShowsInMyCoffer() throws Exception {
		saveList(AppInfo.GAME_CAT, app("Snake", AppInfo.GAME_CAT, false));
		MainActivity main = startMain();

		((CheckBox) row(main, 3, 0).findViewById(R.id.chkFav)).setChecked(true);
		// Idling lets the checkbox change reach the saved game list and My Coffer before either is
		// read.
		idle();

		assertTrue(saved(AppInfo.GAME_CAT, 0).isFavorite());
		assertEquals(Arrays.asList("Snake"), shownNames(main, 0));
	}

	@Test
	public void downloadDialogFetchesPbwPictureOrBoth() throws Exception {
		Map<String, byte[]> files = new HashMap<String, byte[]>();
		files.put("/clock.pbw", pbw("Clock", "Maker", 2));
		files.put("/clock.png", new byte[] { 1, 2, 3 });
		HttpServer server = serve(files);
		try {
			// Clock carries both server URLs, while Bare keeps the empty URLs from app(), which
			// the final check relies on.
			saveList(AppInfo.WATCHFACE_CAT, new AppInfo("Clock", "Clock", "", AppInfo.WATCHFACE_CAT, false,
					url(server, "/clock.pbw"), url(server, "/clock.png"), AppInfo.PNG_TYPE),
					app("Bare", AppInfo.WATCHFACE_CAT, false));
			MainActivity main = startMain();
			File pbw = new File(saveFolder("Clock"), "Clock.pbw");
			File picture = new File(saveFolder("Clock"), "Clock.png");

			// Choice 0 fetches only the PBW, 1 only the picture and 2 both; for choice 1, wantPbw
			// is false and wantPicture true. Both files are deleted first, so their presence shows
			// what this round downloaded.
			for (int choice = 0; choice < 3; choice++) {
				pbw.delete();
				picture.delete();
				row(main, 1, 0).findViewById(R.id.ibDownloadNewVersionOfApp).performClick();
				ListView choices = (ListView) dialog().findViewById(R.id.lv_picture_selection_method);
				// performItemClick needs a row view, so one is built from the dialog's adapter for
				// the chosen position.
				choices.performItemClick(choices.getAdapter().getView(choice, null, choices), choice, choice);
				final boolean wantPbw = choice != 1, wantPicture = choice != 0;
				// Waits for the completion toast and exactly the wanted files; resetting the
				// toasts afterwards keeps the next round from matching this round's toast.
				waitFor(() -> ShadowToast.getTextOfLatestToast() != null && ShadowToast.getTextOfLatestToast().endsWith("download complete")
						&& pbw.exists() == wantPbw && picture.exists() == wantPicture);
				ShadowToast.reset();
			}
			assertEquals(3, picture.length());

			// Bare has no PBW URL, so choosing the PBW shows its toast at once, without any
			// download.
			row(main, 1, 1).findViewById(R.id.ibDownloadNewVersionOfApp).performClick();
			ListView choices = (ListView) dialog().findViewById(R.id.lv_picture_selection_method);
			choices.performItemClick(choices.getAdapter().getView(0, null, choices), 0, 0);
			assertEquals("This entry does not have a Pebble App URL", ShadowToast.getTextOfLatestToast());
		} finally {
			// Stopping in finally frees the server's port even when an assertion fails.
			server.stop(0);
		}
	}

	@Test
	public void installHandsThePbwToThePebbleAppOrSaysItIsMissing() throws Exception {
		File pbw = write(new File(saveFolder("Clock"), "Clock.pbw"), pbw("Clock", "Maker", 2));
		saveList(AppInfo.WATCHFACE_CAT, app("Clock", AppInfo.WATCHFACE_CAT, false), app("Bare", AppInfo.WATCHFACE_CAT, false));
		final MainActivity main = startMain();

		row(main, 1, 0).findViewById(R.id.ibInstallAppToWatch).performClick();
		// The install intent is started later, so the test polls for it before taking it.
		waitFor(() -> shadowOf(main).peekNextStartedActivity() != null);
		Intent install = shadowOf(main).getNextStartedActivity();
		// The intent must be a VIEW of the PBW's own path, aimed at the com.getpebble.android
		// package.
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		assertEquals(pbw.getPath(), install.getData().getPath());
		assertEquals("com.getpebble.android", install.getPackage());

		row(main, 1, 1).findViewById(R.id.ibInstallAppToWatch).performClick();
		waitFor(() -> "Pebble Watch App does not exist, please add or download the file".equals(ShadowToast.getTextOfLatestToast()));
	}

	@Test
	public void multiSelectAddsToRemovesFromMyCofferAndDeletes() throws Exception {
		// Rows of the apps tab (section 2) are checked and one contextual action is run each time;
		// My Coffer shows those that are favourites.
		saveList(AppInfo.APP_CAT, app("One", AppInfo.APP_CAT, false), app("Two", AppInfo.APP_CAT, false),
				app("Three", AppInfo.APP_CAT, false));
		MainActivity main = startMain();

		select(main, R.id.b_add_to_coffer, 0, 2);
		assertEquals(Arrays.asList("One", "Three"), shownNames(main, 0));

		// Position 0 is still One, so removing it leaves Three alone in My Coffer.
		select(main, R.id.b_remove_from_coffer, 0);
		assertEquals(Arrays.asList("Three"), shownNames(main, 0));

		// Deleting positions 0 and 1 drops One and Two from the saved list and the tab; Three
		// keeps the favourite flag the first action gave it.
		select(main, R.id.b_delete_selected, 0, 1);
		assertEquals(Arrays.asList("Three"), savedNames(AppInfo.APP_CAT));
		assertEquals(Arrays.asList("Three"), shownNames(main, 2));
		assertTrue(saved(AppInfo.APP_CAT, 0).isFavorite());
	}

	// Checks the apps tab's rows in the contextual bar and clicks one of its items
	private static void select(MainActivity main, int itemId, int... positions) {
		// Checking rows starts the list's contextual action mode, whose menu holds the add, remove
		// and delete items.
		ListView list = list(main, 2);
		for (int position : positions) {
			list.setItemChecked(position, true);
		}
		// The list keeps that mode in a private field, which is read here through reflection.
		ActionMode mode = ReflectionHelpers.getField(list, "mChoiceActionMode");
		// performIdentifierAction returns false when the menu has no item with that id, so a
		// missing action fails here; idle then runs the saves and list updates the action posted.
		assertTrue(mode.getMenu().performIdentifierAction(itemId, 0));
		idle();
	}

	@Test
	public void longPressInMyCofferDeletesAfterConfirming() throws Exception {
		write(new File(saveFolder("Clock"), "Clock.pbw"), pbw("Clock", "Maker", 2));
		// Clock is the only favourite, so it is row 0 of My Coffer.
		saveList(AppInfo.WATCHFACE_CAT, app("Keep", AppInfo.WATCHFACE_CAT, false), app("Clock", AppInfo.WATCHFACE_CAT, true));
		MainActivity main = startMain();
		ListView coffer = list(main, 0);

		coffer.getOnItemLongClickListener().onItemLongClick(coffer, row(main, 0, 0), 0, 0);
		AlertDialog confirm = dialog();
		assertEquals("Are you sure you want to delete this Watch Face?", ((TextView) confirm.findViewById(R.id.tv_gen_dialog_body)).getText());
		confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();

		// Confirming removes Clock from the saved list and from My Coffer at once, but its save
		// folder goes only later, hence the poll.
		assertEquals(Arrays.asList("Keep"), savedNames(AppInfo.WATCHFACE_CAT));
		assertEquals(0, shownNames(main, 0).size());
		waitFor(() -> !saveFolder("Clock").exists());
	}
}
