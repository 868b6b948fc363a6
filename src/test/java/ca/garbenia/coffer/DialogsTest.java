package ca.garbenia.coffer;

import static ca.garbenia.coffer.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

import ca.garbenia.coffer.free.R;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class DialogsTest {

	private HttpServer server;

	@Before
	public void serve() throws Exception {
		server = TestSupport.serve(Collections.singletonMap("/served.pbw", pbw("Served", "Maker", 2)));
	}

	@After
	public void stop() {
		server.stop(0);
	}

	private static void type(AlertDialog dialog, int id, String text) {
		((EditText) dialog.findViewById(id)).setText(text);
	}

	private static String field(AlertDialog dialog, int id) {
		return ((EditText) dialog.findViewById(id)).getText().toString();
	}

	private static File openablePbw() throws Exception {
		return write(new File(Environment.getExternalStorageDirectory(), "Download/face.pbw"), pbw("Face", "Maker", 1));
	}

	@Test
	public void addSavesEntriesDownloadsAtOnceAndNeedsAName() throws Exception {
		MainActivity main = startMain();
		main.sendBroadcast(new Intent("ca.garbenia.coffer.ADD_APP_DIALOG").putExtra("empty_list_add_cat", AppInfo.APP_CAT));
		AlertDialog add = dialog();
		assertEquals("App", ((Spinner) add.findViewById(R.id.sp_category)).getSelectedItem());
		type(add, R.id.et_app_name, "Tool");
		type(add, R.id.et_download_link, url(server, "/served.pbw"));
		((CheckBox) add.findViewById(R.id.cb_download_immediately)).setChecked(true);
		add.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitFor(() -> new File(saveFolder("Tool"), "Tool.pbw").exists() && "Pebble App download complete".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(Arrays.asList("Tool"), shownNames(main, 2));

		// From the menu on My Coffer's tab the entry is a favourite watch face
		shadowOf(main).clickMenuItem(R.id.b_add_app);
		add = dialog();
		type(add, R.id.et_app_name, "Face");
		add.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals(Arrays.asList("Face"), savedNames(AppInfo.WATCHFACE_CAT));
		assertEquals(Arrays.asList("Face"), shownNames(main, 0));

		main.sendBroadcast(new Intent("ca.garbenia.coffer.ADD_APP_DIALOG").putExtra("empty_list_add_cat", AppInfo.GAME_CAT));
		add = dialog();
		type(add, R.id.et_app_name, "  ");
		add.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals("An entry needs a name; nothing was saved", ShadowToast.getTextOfLatestToast());
		assertEquals(0, savedNames(AppInfo.GAME_CAT).size());
	}

	@Test
	public void editChangesTheSavedEntry() throws Exception {
		saveList(AppInfo.GAME_CAT, app("Snake", AppInfo.GAME_CAT, false));
		int id = saved(AppInfo.GAME_CAT, 0).getAppIntID();
		MainActivity main = startMain();

		list(main, 3).getChildAt(0).findViewById(R.id.ibEditAppDetails).performClick();
		AlertDialog edit = dialog();
		assertEquals("Snake", field(edit, R.id.et_app_name));
		type(edit, R.id.et_app_name, "Python");
		type(edit, R.id.et_download_link, url(server, "/served.pbw"));
		edit.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();

		AppInfo edited = saved(AppInfo.GAME_CAT, 0);
		assertEquals(id, edited.getAppIntID());
		assertEquals("Python", edited.getAppName());
		assertEquals(url(server, "/served.pbw"), edited.getDownloadLink());
		assertEquals(Arrays.asList("Python"), shownNames(main, 3));
	}

	private static void choosePicture(MainActivity main, int choice) {
		list(main, 1).getChildAt(1).findViewById(R.id.ib_select_image).performClick();
		ListView choices = (ListView) dialog().findViewById(R.id.lv_picture_selection_method);
		choices.performItemClick(choices.getAdapter().getView(choice, null, choices), choice, choice);
	}

	@Test
	public void eachPictureChoiceSetsTheEntrysPicture() throws Exception {
		byte[] png = { (byte) 0x89, 'P', 'N', 'G' };
		HttpServer pictures = TestSupport.serve(Collections.singletonMap("/clock.jpg", png));
		try {
			saveList(AppInfo.WATCHFACE_CAT, app("Other", AppInfo.WATCHFACE_CAT, false), app("Clock", AppInfo.WATCHFACE_CAT, false));
			MainActivity main = startMain();

			choosePicture(main, 0);
			Intent camera = shadowOf(main).getNextStartedActivity();
			assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
			shadowOf(main).receiveResult(camera, Activity.RESULT_OK,
					new Intent().putExtra("data", Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888)));
			assertTrue(new File(saveFolder("Clock"), "Clock.png").length() > 0);

			choosePicture(main, 1);
			Intent chooser = shadowOf(main).getNextStartedActivity();
			assertEquals(Intent.ACTION_GET_CONTENT, chooser.getAction());
			File chosen = write(new File(Environment.getExternalStorageDirectory(), "DCIM/chosen.png"), png);
			shadowOf(main).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(chosen)));
			assertEquals(chosen.getPath(), saved(AppInfo.WATCHFACE_CAT, 1).getPictureSavePath());

			choosePicture(main, 2);
			AlertDialog byUrl = dialog();
			type(byUrl, R.id.et_picture_download_link, url(pictures, "/clock.jpg"));
			((Spinner) byUrl.findViewById(R.id.sp_file_type)).setSelection(AppInfo.JPG_TYPE);
			byUrl.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
			waitFor(() -> new File(saveFolder("Clock"), "Clock.jpg").length() == png.length);
			assertEquals(url(pictures, "/clock.jpg"), saved(AppInfo.WATCHFACE_CAT, 1).getPictureDownloadLink());
			assertFalse(saved(AppInfo.WATCHFACE_CAT, 0).hasPictureURL());
		} finally {
			pictures.stop(0);
		}
	}

	@Test
	public void typedLinkFillsOnlyEmptyNameAndSummary() throws Exception {
		MainActivity main = startMain();
		shadowOf(main).clickMenuItem(R.id.b_add_app);
		final AlertDialog add = dialog();
		type(add, R.id.et_app_summary, "Mine");
		EditText link = (EditText) add.findViewById(R.id.et_download_link);
		link.requestFocus();
		link.setText(url(server, "/served.pbw"));
		add.findViewById(R.id.et_app_name).requestFocus();

		waitFor(() -> "Served".equals(field(add, R.id.et_app_name)));
		assertEquals("Mine", field(add, R.id.et_app_summary));
	}

	@Test
	public void openedPbwBecomesANewEntryWithItsFile() throws Exception {
		File file = openablePbw();
		MainActivity main = startMain(new Intent(Intent.ACTION_VIEW, Uri.fromFile(file)));
		final AlertDialog add = dialog();
		waitFor(() -> "Face".equals(field(add, R.id.et_app_name)));
		assertEquals("Created by: Maker", field(add, R.id.et_app_summary));
		add.getButton(AlertDialog.BUTTON_POSITIVE).performClick();

		waitFor(() -> new File(saveFolder("Face"), "Face.pbw").length() == file.length());
		assertEquals(Arrays.asList("Face"), savedNames(AppInfo.WATCHFACE_CAT));
		assertEquals(Arrays.asList("Face"), shownNames(main, 1));
	}

	@Test
	public void openedPbwCanGoToAnExistingEntry() throws Exception {
		saveList(AppInfo.APP_CAT, app("Tool", AppInfo.APP_CAT, false), app("Other", AppInfo.APP_CAT, false));
		File file = openablePbw();
		startMain(new Intent(Intent.ACTION_VIEW, Uri.fromFile(file)));
		dialog().getButton(AlertDialog.BUTTON_NEUTRAL).performClick();

		AlertDialog existing = dialog();
		((Spinner) existing.findViewById(R.id.sp_choose_existing_app_category)).setSelection(AppInfo.APP_CAT - 1);
		idle();
		Spinner apps = (Spinner) existing.findViewById(R.id.sp_choose_existing_app);
		assertEquals(2, apps.getCount());
		apps.setSelection(1);
		existing.getButton(AlertDialog.BUTTON_POSITIVE).performClick();

		waitFor(() -> new File(saveFolder("Other"), "Other.pbw").length() == file.length());
		assertFalse(new File(saveFolder("Tool"), "Tool.pbw").exists());
	}
}
