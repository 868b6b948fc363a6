/*
 * Stores and restores the user's saved app lists, and manages the per-app files under
 * Coffer/SavedPBWs on external storage. Lists are Java-serialized ArrayList<AppInfo> objects, kept
 * in private app files per category and optionally backed up to Coffer/AppListBackup. Methods that
 * edit one entry read the category and position from default SharedPreferences, load the list,
 * change it, save it back and broadcast REFRESH_FRAGMENT_VIEWS. Network, disk and shell work runs
 * on new threads, and results return through a Handler created on the calling thread, so those
 * methods must be called from a thread with a Looper.
 */
package ca.garbenia.coffer;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Toast;

import ca.garbenia.coffer.free.R;

import com.matthewtole.pebble.helper.PebbleApp;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.net.URL;
import java.net.URLConnection;
import java.sql.Date;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.http.util.ByteArrayBuffer;

public class FileIOService {

	/**
	 * Private file names for the three category lists; getFileNameWithCategory maps a category
	 * constant to one of these.
	 */
	protected final static String SAVED_WATCHFACES 	= "saved_watchapps";
	protected final static String SAVED_APPS 		= "saved_apps";
	protected final static String SAVED_GAMES 		= "saved_games";

	protected final static String SD_CARD_SAVED_WATCHFACES 	= "coffer_watchapp.lst";
	protected final static String SD_CARD_SAVED_APPS 		= "coffer_app.lst";
	protected final static String SD_CARD_SAVED_GAMES 		= "coffer_game.lst";

	
	/**
	 * Milliseconds, used for both the connect and the read timeout of each download.
	 */
	private static final int DOWNLOAD_TIMEOUT = 5000;
	private static final String TAG = "FileIOService";

	/*
	 * Loading the user apps list from file.
	 */
	public static ArrayList<AppInfo> loadUserAppListFromFile(Context context, String fileName) {
		// Stays empty if the file is missing or cannot be deserialized, because every exception is
		// caught below, so callers get an empty list rather than null.
		ArrayList<AppInfo> userApps = new ArrayList<AppInfo>();

		try {
			FileInputStream fis = context.openFileInput(fileName);
			ObjectInputStream ois = new ObjectInputStream(fis);
			// Unchecked cast: whatever single object was written by saveUserAppListToFile is
			// assumed to be the list.
			userApps = (ArrayList<AppInfo>) ois.readObject();
			ois.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		Log.d(TAG, "Loading User Selected Apps from File: " + fileName);
		
		return userApps;
	}
	
	/*
	 * Save the current user apps to file.
	 */
	public static void saveUserAppListToFile(String fileName, ArrayList<AppInfo> userApps, Context context) throws FileNotFoundException {

		try {

			// MODE_PRIVATE replaces any existing file of this name, so each save writes the whole
			// list.
			FileOutputStream fos = context.openFileOutput(fileName, Context.MODE_PRIVATE);
			ObjectOutputStream oos = new ObjectOutputStream(fos);
			oos.writeObject(userApps);
			fos.close();

		} catch (FileNotFoundException e) {
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		Log.d(TAG, "Saving User Selected Apps to File: " + fileName);
	}

	/**
	 * Reads a backup list from Coffer/AppListBackup/<fileName>, returning an empty list when
	 * storage is unavailable, the file is absent or any read or class check fails.
	 */
	public static ArrayList<AppInfo> restoreAppListsFromSDCard(String fileName, Context context) {
		ArrayList<AppInfo> appList = new ArrayList<AppInfo>();
		String state = Environment.getExternalStorageState();

		// A read-only mount is accepted because restoring only reads.
		if (Environment.MEDIA_MOUNTED.equals(state) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
			File dir = new File(Environment.getExternalStorageDirectory(),
					"Coffer/AppListBackup/");
			
			try {
				
				// Only logs; a missing directory then makes the FileInputStream below throw, which
				// the outer catch turns into an empty result.
				if (!dir.exists()) {
					Log.d(TAG, "No Such Directory Exists");
				}

				File file = new File(dir, fileName);

				FileInputStream fileInputStream = new FileInputStream(file);
				try {
					// Each class named in the stream is resolved normally and then checked by
					// isAppListClass, so a class outside the allowed prefixes aborts the read with
					// InvalidClassException before an object of it is built.
					ObjectInputStream ois = new ObjectInputStream(fileInputStream) {
						@Override
						protected Class<?> resolveClass(ObjectStreamClass desc)
								throws IOException, ClassNotFoundException {
							Class<?> resolved = super.resolveClass(desc);
							if (!isAppListClass(resolved)) {
								throw new InvalidClassException(desc.getName(),
										"Unexpected class in app list backup");
							}
							return resolved;
						}
					};
					appList = (ArrayList<AppInfo>) ois.readObject();
					ois.close();
				} finally {
					fileInputStream.close();
				}


			} catch (Exception e) {
				e.printStackTrace();
			}

		} else {
			triggerToastMessage("WARNING: Restore failed, unmount external storage", context);
		}
		
		return appList;
	}
	
	/**
	 * Allows primitives, arrays of allowed types, and classes whose names start with
	 * ca.garbenia.coffer., java.lang. or java.util.; for example int[][] unwraps to int and
	 * passes, while a class from any other package fails.
	 */
	private static boolean isAppListClass(Class<?> c) {
		while (c.isArray()) {
			c = c.getComponentType();
		}
		if (c.isPrimitive()) {
			return true;
		}
		String n = c.getName();
		return n.startsWith("ca.garbenia.coffer.")
				|| n.startsWith("java.lang.")
				|| n.startsWith("java.util.");
	}
	
	/**
	 * Writes the list to Coffer/AppListBackup/<fileName> on a background thread, creating the
	 * directory if needed, and reports success or failure with a toast.
	 */
	public static void saveAppListsToSDCard(final String fileName, final ArrayList<AppInfo> appList, final Context context) {
		// Bound to the calling thread's Looper, so the toasts posted from the worker thread run
		// back on the caller's thread.
		final Handler mHandler = new Handler();
		
		final Runnable messageRunnable = new Runnable() {
			public void run() {
				Toast.makeText(context,
						"WARNING: Backup failed, unmount external storage", Toast.LENGTH_LONG).show();
			}
		};
		
		final Runnable successRunnable = new Runnable() {
			public void run() {
				Toast.makeText(context,
						"Backup to SD Card complete", Toast.LENGTH_SHORT).show();
			}
		};

		Thread thread = new Thread() {
			public void run() {
		
				// Unlike restore, only a writable mount is accepted; anything else posts the
				// failure toast.
				if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
					
					File dir = new File(Environment.getExternalStorageDirectory(),
							"Coffer/AppListBackup/");

					try {

						if (!dir.exists()) {
							dir.mkdirs();
						}

						File file = new File(dir, fileName);
						FileOutputStream fileOutputStream = new FileOutputStream(
								file);
						ObjectOutputStream objectOutputStream = new ObjectOutputStream(
								fileOutputStream);
						objectOutputStream.writeObject(appList);
						objectOutputStream.close();
						mHandler.post(successRunnable);

					} catch (IOException e) {
						e.getMessage();
						mHandler.post(messageRunnable);
					} catch (Exception e) {
						e.getMessage();
						mHandler.post(messageRunnable);
					}
					
				} else {
					
					mHandler.post(messageRunnable);
				}
			}
		};
		
		thread.start();
	}
	
	/**
	 * Saves a captured bitmap as <folder>/<folder>.png for the app currently being edited, as
	 * named in preferences, and records PNG as that app's picture type.
	 */
	protected static void saveBitmapToFile(Context context, Bitmap imageBitmap) {

		// Check for main folders
		checkForMainDir();

		// Get details from preferences.
		SharedPreferences mSharedPreferences = PreferenceManager
				.getDefaultSharedPreferences(context);
		// Both default to 0, so with no stored values the first entry of the category mapped from
		// 0 is edited.
		int appCategory = mSharedPreferences.getInt("currently_saving_app_category", 0);
		int appPosition = mSharedPreferences.getInt("currently_saving_app_position", 0);
		Log.d(TAG, "Will be saving Captured Pic to Category: " + String.valueOf(appCategory) + 
				" with position: " + String.valueOf(appPosition));
		
		// With file
		ArrayList<AppInfo> appList = loadUserAppListFromFile(context, getFileNameWithCategory(appCategory));
		String fileName = "", folderName = "";
		
		folderName = mSharedPreferences.getString("currently_saving_app_save_folder",
				"NoAppWithThisName");
		folderName = folderName.trim();
		// The folder name is trimmed first, so a stored "  MyFace " gives
		// Coffer/SavedPBWs/MyFace/MyFace.png.
		fileName = folderName
				+ ".png";
		
		try {
			// create a File object for the parent directory
			File dir = new File(Environment.getExternalStorageDirectory(),
					"Coffer/SavedPBWs/" + folderName);

			if (!dir.exists()) {
				dir.mkdirs();
			}
			
			checkForNoMediaFile(folderName, context);

			// create a File object for the output file
			File file = new File(dir, fileName);
			
			// The list is updated and saved before the image bytes are written, so a failed
			// compress still leaves the entry marked as PNG at its default path; an appPosition
			// outside the list throws here and is caught below.
			appList.get(appPosition).setPictureFileType(AppInfo.PNG_TYPE);
			appList.get(appPosition).setDefaultSavedPicturePath();
			saveUserAppListToFile(getFileNameWithCategory(appCategory), appList, context);
			
			// now attach the OutputStream to the file object,
			// instead of a String representation
			FileOutputStream fOut = new FileOutputStream(file);
			// PNG is lossless, so the quality value 100 is ignored by compress.
			imageBitmap.compress(Bitmap.CompressFormat.PNG, 100, fOut);
			fOut.flush();
			fOut.close();

		} catch (Exception e) {
			e.printStackTrace();
			Log.d(TAG, "Save Image Bitmat file error!");
		}
		
		// Sent whether or not the save succeeded, so the views reload from disk either way.
		Intent i = new Intent();
		i.setAction("ca.garbenia.coffer.REFRESH_FRAGMENT_VIEWS");
		context.sendBroadcast(i);
	}

	/**
	 * Returns the private list file for a category; an unknown category gets a fixed fallback
	 * name, which loadUserAppListFromFile will normally not find and so yields an empty list.
	 */
	protected static String getFileNameWithCategory(int cat) {
		String fileName = "";
		
		switch (cat) {
		case AppInfo.WATCHFACE_CAT:
			fileName = SAVED_WATCHFACES;
			break;
		case AppInfo.APP_CAT:
			fileName = SAVED_APPS;
			break;
		case AppInfo.GAME_CAT:
			fileName = SAVED_GAMES;
			break;	
		default:
			fileName = "No bananas in that basket";
			Log.d(TAG, "Error getting file Name from Category");
			break;
		}
		
		return fileName;
	}

	/**
	 * Downloads the link into Coffer/SavedPBWs/<folder>/<folder>.pbw on a background thread; the
	 * progress bar, if given, is shown now and hidden by whichever result runnable runs.
	 */
	public static void DownloadPBW(final String saveFolder,
			final String downloadLink, final ProgressBar progressBar,
			final Context context, final boolean refreshViews) {
		if (progressBar != null) {
			progressBar.setVisibility(View.VISIBLE);
		}

		final Handler mHandler = new Handler();
		final Runnable failedToastRunnable = new Runnable() {
			public void run() {
				// Links on that host get a message that suggests an expired link; every other link
				// gets the generic message.
				if (downloadLink.contains("s3.amazonaws.com")) {
				Toast.makeText(
						context,
						"Download failed. No internet connection or s3.amazonaws.com link has expired (add updated link)",
						Toast.LENGTH_LONG).show();
				} else {
					Toast.makeText(
							context,
							"Pebble App download failed, check download link and internet connection",
							Toast.LENGTH_LONG).show();
				}
				if (progressBar != null) {
					progressBar.setVisibility(View.INVISIBLE);
				}
			}
		};

		final Runnable completeToastRunnable = new Runnable() {
			public void run() {
				Toast.makeText(context, "Pebble App download complete",
						Toast.LENGTH_LONG).show();
				if (progressBar != null) {
					progressBar.setVisibility(View.INVISIBLE);
				}

				if (refreshViews) {
					Intent i = new Intent();
					i.setAction("ca.garbenia.coffer.REFRESH_FRAGMENT_VIEWS");
					context.sendBroadcast(i);
				}
			}
		};

		Thread thread = new Thread() {
			public void run() {
				try {

					// Check for main folders
					checkForMainDir();

					// Trimming keeps folder and file names aligned with openPBWFile and appHasPBW,
					// which trim the same way.
					String folderName = saveFolder;
					folderName = folderName.trim();
					String fileName = folderName + ".pbw";

					// create a File object for the parent directory
					File dir = new File(Environment.getExternalStorageDirectory(),
							"Coffer/SavedPBWs/" + folderName);

					if (!dir.exists()) {
						dir.mkdirs();
					}
					
					// Adds a .nomedia file when the create_no_media_file preference is on (default
					// true); the directory must already exist, hence the mkdirs above.
					checkForNoMediaFile(folderName, context);

					URL url = new URL(downloadLink);
					File file = new File(dir, fileName);

					long startTime = System.currentTimeMillis();
					Log.d("DownloadManager", "download url:" + url);
					Log.d("DownloadManager", "download file name:" + fileName);

					/*
					 * Open a connection to that URL.
					 */
					URLConnection uconn = url.openConnection();
					// Both limits are DOWNLOAD_TIMEOUT milliseconds; a timeout surfaces as an
					// IOException and posts the failure toast.
					uconn.setReadTimeout(DOWNLOAD_TIMEOUT);
					uconn.setConnectTimeout(DOWNLOAD_TIMEOUT);

					/*
					 * Define InputStreams to read from the URLConnection.
					 */
					InputStream is = uconn.getInputStream();
					BufferedInputStream bufferinstream = new BufferedInputStream(
							is);

					/*
					 * Read bytes to the Buffer until there is nothing more to
					 * read(-1).
					 */
					ByteArrayBuffer baf = new ByteArrayBuffer(5000);
					int current = 0;
					try {
						// The whole body is buffered in memory before the output file is opened,
						// so a failed or timed-out read leaves any earlier file for this app
						// untouched.
						while ((current = bufferinstream.read()) != -1) {
							baf.append((byte) current);
						}
					} finally {
						bufferinstream.close();
					}

					/* Write the downloaded bytes to the file. */
					FileOutputStream fos = new FileOutputStream(file);
					// Any existing file of the same name is overwritten.
					try {
						fos.write(baf.toByteArray());
						fos.flush();
					} finally {
						fos.close();
					}
					Log.d("DownloadManager",
							"download ready in"
									+ ((System.currentTimeMillis() - startTime) / 1000)
									+ " sec");

					int dotindex = fileName.lastIndexOf('.');
					if (dotindex >= 0) {
						Date lastModDate = new Date(
								file.lastModified());
						Log.d(TAG,
								"File last modified @ : "
										+ lastModDate.toString());
					}

					// The complete toast also broadcasts a view refresh, but only when
					// refreshViews is true.
					mHandler.post(completeToastRunnable);
				} catch (IOException e) {
					// Only IOException is caught; a malformed link throws MalformedURLException, a
					// subclass, so it too reaches the failure toast.
					Log.d("DownloadManager", "Error:" + e);
					mHandler.post(failedToastRunnable);
					e.printStackTrace();
				}
			}
		};

		thread.start();
	}

	/**
	 * Same download flow as DownloadPBW but saves the picture as <folder>.png or <folder>.jpg in
	 * the app's folder and always broadcasts a refresh on success.
	 */
	protected static void downloadAndSaveImageFromURL(final Context context,
			final String downloadLink, final int pictureType,
			final String saveFolder, final ProgressBar progressBar) {
		Log.d(TAG, "Attempting to download image from URL");
		
		if (progressBar != null) {
			progressBar.setVisibility(View.VISIBLE);
		}

		final Handler mHandler = new Handler();
		final Runnable failedToastRunnable = new Runnable() {
			public void run() {

				Toast.makeText(
						context,
						"Picture download failed, check download link and internet connection",
						Toast.LENGTH_LONG).show();

				if (progressBar != null) {
					progressBar.setVisibility(View.INVISIBLE);
				}
			}
		};

		final Runnable completeToastRunnable = new Runnable() {
			public void run() {
				Toast.makeText(context, "Picture download complete",
						Toast.LENGTH_LONG).show();

				Intent i = new Intent();
				i.setAction("ca.garbenia.coffer.REFRESH_FRAGMENT_VIEWS");
				context.sendBroadcast(i);

				if (progressBar != null) {
					progressBar.setVisibility(View.INVISIBLE);
				}

			}
		};

		Thread thread = new Thread() {
			public void run() {
				try {

					// Check for main folders
					checkForMainDir();

					String folderName = saveFolder;

					folderName = folderName.trim();
					String fileName = "";
					// Any type other than PNG_TYPE is saved with a .jpg extension.
					if (pictureType == AppInfo.PNG_TYPE) {
						fileName = folderName + ".png";
					} else {
						fileName = folderName + ".jpg";
					}

					// create a File object for the parent directory
					File dir = new File(Environment.getExternalStorageDirectory(),
							"Coffer/SavedPBWs/" + folderName);

					if (!dir.exists()) {
						dir.mkdirs();
					}
					
					checkForNoMediaFile(folderName, context);

					URL url = new URL(downloadLink);
					File file = new File(dir, fileName);

					long startTime = System.currentTimeMillis();
					Log.d("DownloadManager", "download url:" + url);
					Log.d("DownloadManager", "download file name:" + fileName);

					/*
					 * Open a connection to that URL.
					 */
					URLConnection uconn = url.openConnection();
					uconn.setReadTimeout(DOWNLOAD_TIMEOUT);
					uconn.setConnectTimeout(DOWNLOAD_TIMEOUT);

					/*
					 * Define InputStreams to read from the URLConnection.
					 */
					InputStream is = uconn.getInputStream();
					BufferedInputStream bufferinstream = new BufferedInputStream(
							is);

					/*
					 * Read bytes to the Buffer until there is nothing more to
					 * read(-1).
					 */
					ByteArrayBuffer baf = new ByteArrayBuffer(5000);
					int current = 0;
					try {
						while ((current = bufferinstream.read()) != -1) {
							baf.append((byte) current);
						}
					} finally {
						bufferinstream.close();
					}

					/* Write the downloaded bytes to the file. */
					FileOutputStream fos = new FileOutputStream(file);
					try {
						fos.write(baf.toByteArray());
						fos.flush();
					} finally {
						fos.close();
					}
					Log.d("DownloadManager",
							"download ready in"
									+ ((System.currentTimeMillis() - startTime) / 1000)
									+ " sec");

					int dotindex = fileName.lastIndexOf('.');
					if (dotindex >= 0) {
						Date lastModDate = new Date(
								file.lastModified());
						Log.d(TAG,
								"File last modified @ : "
										+ lastModDate.toString());
					}

					mHandler.post(completeToastRunnable);
				} catch (IOException e) {
					Log.d("DownloadManager", "Error:" + e);
					mHandler.post(failedToastRunnable);
					e.printStackTrace();
				}
			}
		};

		thread.start();
	}

	/**
	 * Opens the app's saved .pbw with an ACTION_VIEW intent, or shows a toast when the file does
	 * not exist.
	 */
	protected static void openPBWFile(final AppInfo app, final Context context) {
		final SharedPreferences mSharedPreferences = PreferenceManager
				.getDefaultSharedPreferences(context);
		final Handler mHandler = new Handler();
		final Runnable messageRunnable = new Runnable() {
			public void run() {
				Toast.makeText(context,
						"Pebble Watch App does not exist, please add or download the file",
						Toast.LENGTH_LONG).show();
			}
		};

		Thread thread = new Thread() {
			public void run() {
				String folderName = app.getSaveFolder();
				folderName = folderName.trim();
				String fileName = folderName + ".pbw";

				File file = new File(Environment.getExternalStorageDirectory(),
						"Coffer/SavedPBWs/" + folderName + "/" + fileName);
				
				if (file.exists()) {
					
					Intent i = new Intent();  
					i.setAction(android.content.Intent.ACTION_VIEW);  
					i.setDataAndType(Uri.fromFile(file), "pbw");
					
					// With direct_install on (the default), the intent is limited to the named
					// package, so no chooser of other handlers is offered.
					if (mSharedPreferences.getBoolean("direct_install", true)) {
						i.setPackage("com.getpebble.android");
					}
					
					context.startActivity(i);
				} else {
					mHandler.post(messageRunnable);
				}
			}
		};

		thread.start();
	}
	
	protected static void openPictureFile(final AppInfo app, final Context context) {
		final Handler mHandler = new Handler();
		final Runnable noPictureRunnable = new Runnable() {
			public void run() {
				Toast.makeText(context,
						"No picture set, please add a picture",
						Toast.LENGTH_LONG).show();
			}
		};

		Thread thread = new Thread() {
			public void run() {
				File file = new File(app.getPictureSavePath());
				if (file.exists()) {
					Intent i = new Intent();  
					i.setAction(android.content.Intent.ACTION_VIEW);  
					i.setDataAndType(Uri.fromFile(file), "image/*");
					context.startActivity(i);
				} else {
					mHandler.post(noPictureRunnable);
				}
			}
		};

		thread.start();
	}

	/*
	 * Delete app files when deleting app from list.
	 */
	protected static void deleteFilesForAppUsingSaveFolder(final String appSaveFolder, final Context context) {
		// Recursively removes Coffer/SavedPBWs/<trimmed folder> with rm -r; the command is not
		// waited on and an exec failure is ignored.
		Thread thread = new Thread() {
			public void run() {
				String folderName = appSaveFolder.trim();
				File file = new File(Environment.getExternalStorageDirectory(),
						"Coffer/SavedPBWs/" + folderName);

				if (file.exists()) {
					// Pass the path as a single argument so spaces in it are not split
					String[] deleteCmd = { "rm", "-r", file.getPath() };
					Runtime runtime = Runtime.getRuntime();
					try {
						runtime.exec(deleteCmd);
					} catch (IOException e) {
					}
				}
			}
		};

		thread.start();
	}

	/**
	 * Deletes the whole Coffer/SavedPBWs tree, then shows a toast and broadcasts a view refresh.
	 */
	protected static void purgeSDCardAppSaveFolder(final Context context) {
		final Handler mHandler = new Handler();
		final Runnable messageRunnable = new Runnable() {
			public void run() {
				Toast.makeText(context, "Coffer/SavedPBWs folder purged",
						Toast.LENGTH_LONG).show();
			}
		};

		Thread thread = new Thread() {
			public void run() {
				File file = new File(Environment.getExternalStorageDirectory(),
						"Coffer/SavedPBWs/");

				if (file.exists()) {
					String deleteCmd = "rm -r " + file.getPath();
					Runtime runtime = Runtime.getRuntime();
					try {
						// Waiting for rm to exit makes the toast and refresh come after the files
						// are gone; exec and interrupt failures are ignored and the toast still
						// shows.
						runtime.exec(deleteCmd).waitFor();
					} catch (IOException e) {
					} catch (InterruptedException e) {
					}
				}

				mHandler.post(messageRunnable);

				Intent i = new Intent();
				i.setAction("ca.garbenia.coffer.REFRESH_FRAGMENT_VIEWS");
				context.sendBroadcast(i);
			}
		};

		thread.start();

	}

	/**
	 * Ensures the shared Coffer/SavedPBWs root exists before a per-app folder is made under it.
	 */
	private static void checkForMainDir() {
		File mainDir = new File(Environment.getExternalStorageDirectory(),
				"Coffer/SavedPBWs/");
		if (!mainDir.exists()) {
			mainDir.mkdirs();
		}
	}
	
	private static void checkForNoMediaFile(String folderName, Context context) {
		// Get details from preferences.
		SharedPreferences mSharedPreferences = PreferenceManager
				.getDefaultSharedPreferences(context);
		
		// Defaults to true, so a .nomedia file is created unless the user turned the preference
		// off; an existing one is left as is.
		boolean shouldCreateNoMedia = mSharedPreferences.getBoolean("create_no_media_file", true);
	
		if (shouldCreateNoMedia) {
			File file = new File(Environment.getExternalStorageDirectory(),
					"Coffer/SavedPBWs/" + folderName + "/" + ".nomedia");
			
			if (!file.exists()) {
				try {
					file.createNewFile();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

	public static void triggerToastMessage(String m, Context context) {
		Toast.makeText(context, m, Toast.LENGTH_SHORT).show();
	}

	/**
	 * Sets the picture path of the app named by the currently_saving_app_* preferences, saves the
	 * list and refreshes the views; an appPosition outside the list throws before anything is
	 * saved.
	 */
	public static void updateAppPictureFilePath(String filePath, Context context) {
		// Get details from preferences.
		SharedPreferences mSharedPreferences = PreferenceManager
				.getDefaultSharedPreferences(context);
		int appCategory = mSharedPreferences.getInt("currently_saving_app_category", 0);
		int appPosition = mSharedPreferences.getInt("currently_saving_app_position", 0);
		Log.d(TAG, "Updating Picture File Path: Category " + String.valueOf(appCategory) + " Position " + String.valueOf(appPosition));
		
		// With file
		ArrayList<AppInfo> appList = loadUserAppListFromFile(context, getFileNameWithCategory(appCategory));
		appList.get(appPosition).setPictureSavePath(filePath);
		
		try {
			saveUserAppListToFile(getFileNameWithCategory(appCategory), appList, context);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
		
		Intent i = new Intent();
		i.setAction("ca.garbenia.coffer.REFRESH_FRAGMENT_VIEWS");
		context.sendBroadcast(i);
	}

	/**
	 * Records a picture link and type for the app being edited, saves the list, then downloads the
	 * image into that app's folder with no progress bar.
	 */
	public static void updateAppPictureURL(String url, int fileType, Context context) {
		// Get details from preferences.
		SharedPreferences mSharedPreferences = PreferenceManager
				.getDefaultSharedPreferences(context);
		int appCategory = mSharedPreferences.getInt("currently_saving_app_category", 0);
		int appPosition = mSharedPreferences.getInt("currently_saving_app_position", 0);
		Log.d(TAG, "Updating Picture URL: Category " + String.valueOf(appCategory) + " Position " + String.valueOf(appPosition));
		
		// With file
		ArrayList<AppInfo> appList = loadUserAppListFromFile(context, getFileNameWithCategory(appCategory));

		Log.d(TAG, "Updating file path, this is a PNG Image");
		appList.get(appPosition).setPictureFileType(fileType);
		
		appList.get(appPosition).setPictureDownloadLink(url);

		try {
			saveUserAppListToFile(getFileNameWithCategory(appCategory), appList, context);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}

		// The save folder is read from the list just saved, so the download lands in the same
		// folder the entry refers to.
		downloadAndSaveImageFromURL(context, url, fileType,
				appList.get(appPosition).getSaveFolder(), null);
	}

	/**
	 * Linear search by app ID; returns the first matching index, or 999 when no entry matches.
	 */
	public static int getRealPositionWithAppInfoObject(AppInfo appToFind, ArrayList<AppInfo> realAppList) {
		for (int i = 0; i < realAppList.size(); i++) {
			if (realAppList.get(i).getAppIntID() == appToFind.getAppIntID()) {
				return i;
			}
		}
		
		return 999;
	}

	protected static ArrayList<AppInfo> sortAlphabetically(
			ArrayList<AppInfo> apps) {
		/* Sort this list alphabetically by app names. */
		BeanComparator bc = new BeanComparator(AppInfo.class, "getAppName");
		// Sorts the given list in place by getAppName and returns the same list object.
		Collections.sort(apps, bc);
		return apps;
	}
	
	/**
	 * Removes each listed ID's app and its folder, saves the list under the category of its first
	 * entry, and broadcasts a refresh; apps must be non-empty or get(0) throws.
	 */
	public static void deleteAppsWithIDs(ArrayList<Integer> appIDsToDelete, ArrayList<AppInfo> apps, Context context) {
		int cat = apps.get(0).getCategory();
		
		for (int i = 0; i < appIDsToDelete.size(); i++) {
			for (int j = 0; j < apps.size(); j++) {
				if (appIDsToDelete.get(i) == apps.get(j).getAppIntID()) {
					deleteFilesForAppUsingSaveFolder(apps.get(j).getSaveFolder(), context);
					// The break stops the scan right after removal, so indexes shifted by remove
					// are not reused and each ID removes at most one app.
					apps.remove(j);
					break;
				}
			}
		}
		
		try
		{
			FileIOService.saveUserAppListToFile(FileIOService.getFileNameWithCategory(cat), apps, context);
		}
   		catch (FileNotFoundException e) 
    	{ 
   			e.printStackTrace();  
    	}
		
		Intent i = new Intent();
		i.setAction("ca.garbenia.coffer.REFRESH_FRAGMENT_VIEWS");
		context.sendBroadcast(i);
	}

	public static void addOrRemoveAppsWithIDsToCoffer(
			ArrayList<Integer> appIDsToAddRemove, ArrayList<AppInfo> apps,
			Context context, boolean addToList) {
		
		int cat = apps.get(0).getCategory();
		
		for (int i = 0; i < appIDsToAddRemove.size(); i++) {
			for (int j = 0; j < apps.size(); j++) {
				// Only the first app matching each ID is changed; IDs with no match are skipped,
				// and the whole list is saved even if nothing changed.
				if (appIDsToAddRemove.get(i) == apps.get(j).getAppIntID()) {
					apps.get(j).setFavorite(addToList);
					break;
				}
			}
		}
		
		try
		{
			FileIOService.saveUserAppListToFile(FileIOService.getFileNameWithCategory(cat), apps, context);
		}
   		catch (FileNotFoundException e) 
    	{ 
   			e.printStackTrace();  
    	}
		
		Intent i = new Intent();
		i.setAction("ca.garbenia.coffer.REFRESH_FRAGMENT_VIEWS");
		context.sendBroadcast(i);
	}

	/**
	 * Returns the app names in stored order; a missing list file gives an empty result.
	 */
	public static List<String> getAppListStringArray(Context context, String fileNameWithCategory) {
		ArrayList<AppInfo> apps = loadUserAppListFromFile(context, fileNameWithCategory);
		List<String> listArray = new ArrayList<String>();
		
		for (int i = 0; i < apps.size(); i++) {
			listArray.add(apps.get(i).getAppName());
		}
		
		return listArray;
	}

	public static AppInfo getAppWithCatAndPosition(Context context, int category, int position) {
		ArrayList<AppInfo> apps = FileIOService.loadUserAppListFromFile(context, FileIOService.getFileNameWithCategory(category));
		
    	// An empty or unreadable list returns null; otherwise a position outside the list throws.
    	if (apps.size() == 0) {
    		return null;
    	}
    	
    	return apps.get(position);
	}

	/**
	 * True only when Coffer/SavedPBWs/<folder>/<folder>.pbw exists, with the folder name trimmed
	 * in both places.
	 */
	public static Boolean appHasPBW(final AppInfo app) {
		File pbw = new File(Environment.getExternalStorageDirectory(),
				"Coffer/SavedPBWs/" + app.getSaveFolder().trim() + "/" + app.getSaveFolder().trim() + ".pbw");
		
		return pbw.exists();
	}

	/**
	 * Decodes imageFile at a reduced size off the UI thread and hands the bitmap to a Handler on
	 * the calling thread, which shows it and hides the progress bar.
	 */
	public static void pictureLoadThread(final Context context, final ImageView ivAppPicture, final File imageFile, final ProgressBar progressBar) {
		
		final Handler handler = new Handler() {
			@Override
			public void handleMessage(Message message) {
				ivAppPicture.setVisibility(View.VISIBLE);
				ivAppPicture.setImageBitmap((Bitmap) message.obj);
				progressBar.setVisibility(View.INVISIBLE);
			}
		};

		Thread thread = new Thread() {
			// Target size in pixels; the sample size is chosen so the decoded image is roughly at
			// least this large on one side.
			final int reqHeight = 300;
			final int reqWidth = 300;
			
			public void run() {
				
				String pathName = imageFile.getPath();
				BitmapFactory.Options options = new BitmapFactory.Options();

				// This decode step only gets the size of the image.
				options.inJustDecodeBounds = true;
				BitmapFactory.decodeFile(pathName, options);
				
				// Calculate the sample size from the ratio of the image size
				// to the requested height and width.
				int inSampleSize = 1;

				int height = options.outHeight;
				int width = options.outWidth;

				// Example: a 1200-wide, 900-high image gives widthRatio 4 and heightRatio 3, so
				// inSampleSize is 3 and the decode is about 400 by 300; an image within 300 by 300
				// stays at 1.
				if (height > reqHeight || width > reqWidth) {

					// Calculate ratios of height and width to requested height and width
					int heightRatio = Math.round((float) height / (float) reqHeight);
					int widthRatio = Math.round((float) width / (float) reqWidth);

					// Choose the smaller ratio as inSampleSize value.
					inSampleSize = heightRatio < widthRatio ? heightRatio : widthRatio;
				}

				// Leaving inSampleSize at 1 decodes full size; if the file cannot be decoded, bmp
				// is null and the ImageView is given null.
				options.inSampleSize = inSampleSize;

				// Decode bitmap with inSampleSize set
				options.inJustDecodeBounds = false;
				Bitmap bmp = BitmapFactory.decodeFile(pathName, options);
				
				Message message = handler
						.obtainMessage(1, bmp);
				handler.sendMessage(message);
			}
		};
		thread.start();
	}
	
	/**
	 * Sets an icon for the app's SDK version from its saved .pbw on a background thread, with a
	 * separate icon when no .pbw exists.
	 */
	public static void sdkPictureLoadThread(final Context context, final AppInfo app, final ImageView ivSDK) {
		
		final Handler handler = new Handler() {
			@Override
	        public void handleMessage(Message message) {
	        	ivSDK.setImageResource((Integer)message.obj);
	        }
	    };
	    
		Thread thread = new Thread() {
		    public void run() {
		    	
		    	Boolean appHasPBW = appHasPBW(app);
		    	PebbleApp appSDK = null;
		    	
		    	if (appHasPBW) {
		    		try {
	 					File file = new File(Environment.getExternalStorageDirectory(), "Coffer/SavedPBWs/" + app.getSaveFolder().trim() + "/" + app.getSaveFolder().trim() + ".pbw");
	 					Log.d(TAG, "Row File Loc: " + file.getPath());
						appSDK = PebbleApp.load(context, Uri.fromFile(file));
					} catch (FileNotFoundException e) {
						e.printStackTrace();
						Log.d(TAG, "APP HAS PBW BUT CAN'T FIND IT");
					} catch (PebbleApp.PebbleAppInvalidException e) {
						e.printStackTrace();
						Log.d(TAG, "APP HAS PBW BUT IT IS INVALID");
					}
		    	}

		    	Message message = null;
		    	
		    	if (appHasPBW) {
		    		if (appSDK != null) {
		    			// Only versions 1 and 2 have icons; another version, or a .pbw that failed
		    			// to load, leaves message null, so the ImageView is not changed.
		    			switch (appSDK.getSdkVersion()) {
		                    case 2:
		                    	message = handler.obtainMessage(1, Integer.valueOf(R.drawable.ic_sdk2));

		                        break;
		                    case 1:
		                    	message = handler.obtainMessage(1, Integer.valueOf(R.drawable.ic_sdk1));
		                        break;
		            	} 
		            } 
		    	} else {
		    		// The no-pbw icon is chosen only when the file is absent, not when it exists
		    		// but cannot be read.
		    		message = handler.obtainMessage(1, Integer.valueOf(R.drawable.ic_nopbw));
		    	}
		    	
		    	if (message != null) {
		    		handler.sendMessage(message);
		    	}			
		    }
		};
		
		thread.start();
	}
	
	/**
	 * Reads app metadata from a URL or local file path off the UI thread and, on the calling
	 * thread, fills the name and summary fields the flags allow.
	 */
	public static void setAppNameAndCompanyFromLocation(final Context context, final String location, final EditText etAppName, final boolean setAppName, final EditText etSummary, final boolean setAppSummary, final boolean fromURL) {
		
		final Handler handler = new Handler() {
			@Override
			public void handleMessage(Message message) {
				PebbleApp pApp = (PebbleApp) message.obj;

				if (setAppName) {
					// Fields are filled only when blank after trimming, so text the user already
					// typed is kept.
					if (etAppName.getText().toString().trim().length() == 0) {
						etAppName.setText(pApp.getName());
					}
				}
				
				if (setAppSummary) {
					if (etSummary.getText().toString().trim().length() == 0) {
						etSummary.setText("Created by: " + pApp.getCompany());
					}
				}
			}
		};

		Thread thread = new Thread() {
			public void run() {
				PebbleApp pApp = null;
				Log.d(TAG, "Location: " + location);
				
				// URL and file loads throw different checked exceptions; in each case a failure is
				// logged and leaves pApp null.
				if (fromURL) {
					try {
						pApp = PebbleApp.loadUrl(context, location);
					} catch (PebbleApp.PebbleAppInvalidException e) {
						e.printStackTrace();
					} catch (PebbleApp.PebbleAppException e) {
						e.printStackTrace();
					}	
				} else {
					try {
						File file = new File(location);
						pApp = PebbleApp.load(context, Uri.fromFile(file));
					} catch (FileNotFoundException e) {
						e.printStackTrace();
					} catch (PebbleApp.PebbleAppInvalidException e) {
						e.printStackTrace();
					}
				}

				// No message is sent when loading failed, so the fields stay as they are.
				if (pApp != null) {
					Message message = handler
							.obtainMessage(1, pApp);
					handler.sendMessage(message);
				}
			}
		};
		thread.start();
	}
}
