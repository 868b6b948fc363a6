/*
 * Helpers the tests build on: lists are read and written through FileIOService, PBWs are built in
 * memory as zips, MainActivity is launched with Robolectric, and its tabs are found by their
 * fragment tag. Robolectric holds posted main-looper tasks until idle runs them, so a test calls
 * idle after a click, or waitFor when the result depends on other threads. serve and url provide a
 * local HTTP server for download tests, and the caller must stop it.
 */
package ca.garbenia.coffer;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.widget.ListView;

import ca.garbenia.coffer.free.R;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** What the app's tests share: saved lists, PBW files, the started app and a local server. */
final class TestSupport {

	static Context context() {
		return RuntimeEnvironment.getApplication();
	}

	/**
	 * The first two fields both get the name and the summary is "About " plus the name; the empty
	 * PBW and picture URLs leave the entry nothing to download.
	 */
	static AppInfo app(String name, int category, boolean favorite) {
		return new AppInfo(name, name, "About " + name, category, favorite, "", "", AppInfo.PNG_TYPE);
	}

	/**
	 * Writes the list to the file that FileIOService names for the category; with no apps it
	 * writes an empty list.
	 */
	static void saveList(int category, AppInfo... apps) throws IOException {
		FileIOService.saveUserAppListToFile(FileIOService.getFileNameWithCategory(category),
				new ArrayList<AppInfo>(Arrays.asList(apps)), context());
	}

	static List<String> names(List<?> apps) {
		List<String> names = new ArrayList<String>();
		for (Object app : apps) {
			names.add(((AppInfo) app).getAppName());
		}
		return names;
	}

	static List<String> savedNames(int category) {
		return names(FileIOService.loadUserAppListFromFile(context(), FileIOService.getFileNameWithCategory(category)));
	}

	static AppInfo saved(int category, int position) {
		return FileIOService.getAppWithCatAndPosition(context(), category, position);
	}

	/** MainActivity from the launcher, with its first-run screen already seen. */
	static MainActivity startMain() {
		// The package name plus _preferences is the file PreferenceManager uses for default
		// preferences, so MainActivity reads this value; the first-start test shows that without
		// it the first-run screen opens.
		context().getSharedPreferences(context().getPackageName() + "_preferences", Context.MODE_PRIVATE)
				.edit().putInt("last_version_code", 1).commit();
		return startMain(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
	}

	static MainActivity startMain(Intent intent) {
		// setup runs the activity through create, start and resume, and the idle afterwards runs
		// the tasks it posted.
		MainActivity main = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
		idle();
		return main;
	}

	static AppListFragment tab(MainActivity main, int section) {
		// FragmentPagerAdapter tags each page "android:switcher:" plus the pager id and the page
		// index, so this finds a section's tab once it has been created.
		return (AppListFragment) main.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":" + section);
	}

	static ListView list(MainActivity main, int section) {
		return (ListView) tab(main, section).getView().findViewById(R.id.lv_pbw_list);
	}

	/**
	 * Reads the adapter's items, not the row views, so every entry counts even when no row was
	 * laid out for it.
	 */
	static List<String> shownNames(MainActivity main, int section) {
		ListView list = list(main, section);
		List<Object> apps = new ArrayList<Object>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			apps.add(list.getAdapter().getItem(i));
		}
		return names(apps);
	}

	static AlertDialog dialog() {
		// Idling first lets a dialog posted by a click appear before the latest dialog is taken.
		idle();
		return (AlertDialog) ShadowAlertDialog.getLatestDialog();
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Runs the main looper until the app's threads have made condition true. */
	static void waitFor(BooleanSupplier condition) throws InterruptedException {
		// 500 tries with 20 ms sleeps give about 10 seconds; the condition is checked after each
		// idle, so one that is already true costs no sleep.
		for (int i = 0; i < 500; i++) {
			idle();
			if (condition.getAsBoolean()) {
				return;
			}
			Thread.sleep(20);
		}
		fail("Timed out waiting");
	}

	static File saveFolder(String name) {
		// An empty name gives the SavedPBWs folder itself.
		return new File(Environment.getExternalStorageDirectory(), "Coffer/SavedPBWs/" + name);
	}

	/** A PBW: SDK 2 holds appinfo.json, SDK 1 only pebble-app.bin with a NUL-padded header. */
	static byte[] pbw(String name, String company, int sdk) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
			if (sdk == 2) {
				zip.putNextEntry(new ZipEntry("appinfo.json"));
				zip.write(("{\"shortName\":\"" + name + "\",\"companyName\":\"" + company + "\",\"sdkVersion\":\"2\"}")
						.getBytes(StandardCharsets.UTF_8));
			} else {
				// The 120-byte SDK 1 header gets the name at byte 24 and the company at byte 56,
				// and the rest stays zero; for "Old", bytes 24 to 26 hold the name.
				byte[] header = new byte[120];
				System.arraycopy(name.getBytes(StandardCharsets.UTF_8), 0, header, 24, name.length());
				System.arraycopy(company.getBytes(StandardCharsets.UTF_8), 0, header, 56, company.length());
				zip.putNextEntry(new ZipEntry("pebble-app.bin"));
				zip.write(header);
			}
		}
		return bytes.toByteArray();
	}

	static File write(File file, byte[] content) throws IOException {
		// Parent folders are made first and an existing file is overwritten; returning the file
		// lets a test keep its path.
		file.getParentFile().mkdirs();
		try (OutputStream out = new FileOutputStream(file)) {
			out.write(content);
		}
		return file;
	}

	/** Serves each path's bytes on 127.0.0.1; other paths get 404. */
	static HttpServer serve(final Map<String, byte[]> files) throws IOException {
		// Port 0 lets the system pick a free port, which url reads back.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			byte[] body = files.get(exchange.getRequestURI().getPath());
			// A length of -1 sends the headers with no body, as a 404 needs.
			exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
			if (body != null) {
				exchange.getResponseBody().write(body);
			}
			exchange.close();
		});
		server.start();
		return server;
	}

	static String url(HttpServer server, String path) {
		return "http://127.0.0.1:" + server.getAddress().getPort() + path;
	}
}
