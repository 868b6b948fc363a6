/*
 * Binds a list of AppInfo entries to rows that show name, summary, picture, install state and
 * favourite flag, and wires each row's buttons to actions. Most actions leave the adapter: file
 * work goes through FileIOService, while editing or picking a picture is requested by broadcasting
 * an action string, with picture details passed first through shared preferences. appListCategory
 * selects the mode: a treasures list mixes categories, so its rows show a category icon, hide the
 * favourite box and translate positions back to the per-category saved list. Shared preferences
 * also remember each list's last size so that a grown list flashes one row.
 */
package ca.garbenia.coffer;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.TransitionDrawable;
import android.os.Build;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import ca.garbenia.coffer.free.R;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;

public class UserAppsBaseAdapter extends BaseAdapter {
	private static final String TAG = "UserAppsBaseAdapter";

	private Context context;
	private ArrayList<AppInfo> userApps;
	private LayoutInflater inflater;
	private ListView userAppListView;
	/**
	 * Either one app category or AppInfo.TREASURES_CAT; it also forms part of the fragment_size_
	 * key used for the new-entry highlight.
	 */
	private int appListCategory;
	SharedPreferences mSharedPreferences;

	UserAppsBaseAdapter(Context context, ArrayList<AppInfo> userApps,
			ListView userAppListView, int appListCategory) {
		this.context = context;
		this.userApps = userApps;
		this.inflater = LayoutInflater.from(context);
		this.userAppListView = userAppListView;
		this.appListCategory = appListCategory;
		this.mSharedPreferences = PreferenceManager
				.getDefaultSharedPreferences(context);
	}

	@Override
	public int getCount() {
		// A null list counts as empty here, so no rows are requested.
		return userApps != null ? userApps.size() : 0;
	}

	@Override
	public Object getItem(int position) {
		return userApps.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	/**
	 * Builds a fresh row per call without reusing view, so every visibility and listener is set
	 * here from scratch; the click listeners capture position and look the entry up again when
	 * clicked.
	 */
	@SuppressLint("NewApi")
	@Override
	public View getView(final int position, View view, ViewGroup viewGroup) {
		View rowView;
		rowView = inflater.inflate(R.layout.app_row, viewGroup, false);

		TextView tvAppName;
		TextView tvSummary;
		ImageButton ibDownload;
		ImageButton ibEdit;
		ImageButton bInstall;
		CheckBox chkButFav;
		ImageButton ibSelectImage;
		ImageView ivAppPicture;
		ImageView ivTreasureRowImage;
		ImageView ivSDKVersion;
        final ProgressBar pbDownloadProgressBar;
        final ProgressBar pbPictureDownloadProgress;
        ProgressBar pbPicLoad;
		final LinearLayout AppRowLayout;
		ImageView ivInstallStatus;
		TextView tvInstallStatus;

		tvAppName = (TextView) rowView.findViewById(R.id.tv_list_view_app_name);

		tvSummary = (TextView) rowView.findViewById(R.id.tvAppSummary);

		ibDownload = (ImageButton) rowView
				.findViewById(R.id.ibDownloadNewVersionOfApp);

		ibEdit = (ImageButton) rowView.findViewById(R.id.ibEditAppDetails);

		bInstall = (ImageButton) rowView.findViewById(R.id.ibInstallAppToWatch);

		chkButFav = (CheckBox) rowView.findViewById(R.id.chkFav);

		ibSelectImage = (ImageButton) rowView.findViewById(R.id.ib_select_image);

		ivAppPicture = (ImageView) rowView.findViewById(R.id.ivAppPicture);

		ivTreasureRowImage = (ImageView) rowView
				.findViewById(R.id.ivTreasureRowImage);
		
		ivSDKVersion = (ImageView) rowView
				.findViewById(R.id.ivSDKVersion);

        pbDownloadProgressBar = (ProgressBar) rowView
                .findViewById(R.id.pbDownloadBar);
        
        pbPictureDownloadProgress = (ProgressBar) rowView
                .findViewById(R.id.pbPictureDowloadBar);
        
        pbPicLoad = (ProgressBar) rowView
                .findViewById(R.id.pb_for_picture_load);

		AppRowLayout = (LinearLayout) rowView.findViewById(R.id.AppRowLayout);

		ivInstallStatus = (ImageView) rowView.findViewById(R.id.iv_install_status);

		tvInstallStatus = (TextView) rowView.findViewById(R.id.tv_install_status);

		// Populates each row with appropriate information
		tvAppName.setText(userApps.get(position).getAppName());
		tvSummary.setText(userApps.get(position).getSummary());
		chkButFav.setChecked(userApps.get(position).isFavorite());
		FileIOService.sdkPictureLoadThread(context, userApps.get(position), ivSDKVersion);
		
		// The install status reflects whether FileIOService finds a watch app file for the entry.
		if(FileIOService.appHasPBW(userApps.get(position))){
			ivInstallStatus.setImageResource(R.drawable.ic_ready_to_install);
			tvInstallStatus.setText("Ready to install");
		} else {
			ivInstallStatus.setImageResource(R.drawable.ic_no_pbw_present);
			tvInstallStatus.setText("Add or download Pebble Watch App");
		}
		
		//Sets ProgressBars to not visible
		pbDownloadProgressBar.setVisibility(View.INVISIBLE);
		// All three progress bars start hidden; the picture spinner is shown again below only when
		// a saved picture is loading.
		pbPictureDownloadProgress.setVisibility(View.INVISIBLE);
		pbPicLoad.setVisibility(View.INVISIBLE);

		//Load picture if one has been saved
		File imageFile = new File(userApps.get(position).getPictureSavePath());
		// When a saved picture exists, the image view is hidden and the spinner shown, and both
		// are passed with the file to FileIOService.pictureLoadThread.
		if (imageFile.exists()) {
			ivAppPicture.setVisibility(View.GONE);
			pbPicLoad.setVisibility(View.VISIBLE);
			FileIOService.pictureLoadThread(context,ivAppPicture, imageFile, pbPicLoad);
		}

		// In treasures mode the favourite box is hidden and disabled, so the save in its listener
		// only runs from single-category lists; categories other than the three below keep the
		// layout's image.
		if (appListCategory == AppInfo.TREASURES_CAT) {
			ivTreasureRowImage.setVisibility(View.VISIBLE);
			chkButFav.setVisibility(View.INVISIBLE);
			chkButFav.setEnabled(false);
			switch (userApps.get(position).getCategory()) {
			case AppInfo.WATCHFACE_CAT:
				ivTreasureRowImage.setImageResource(R.drawable.ic_watch_face_icon);
				break;
			case AppInfo.APP_CAT:
				ivTreasureRowImage.setImageResource(R.drawable.ic_app_icon);
				break;
			case AppInfo.GAME_CAT:
				ivTreasureRowImage.setImageResource(R.drawable.ic_game_icon);
				break;
			}
		} else {
			ivTreasureRowImage.setVisibility(View.INVISIBLE);
			chkButFav.setVisibility(View.VISIBLE);
			chkButFav.setEnabled(true);
		}
		
		ibDownload.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Opens the three-way download dialog, passing this row's progress bars so the
				// downloads report in the row.
				downloadOptions(position, pbDownloadProgressBar, pbPictureDownloadProgress);
			}
		});
		bInstall.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				FileIOService.openPBWFile(userApps.get(position), context);
			}
		});
		ibEdit.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Passes both the list's category and the entry's own, since in treasures mode
				// they differ.
				editApp(appListCategory, userApps.get(position).getCategory(),
						position);
			}
		});
		chkButFav.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {

				if (isChecked) {
					Toast.makeText(
							context,
							userApps.get(position).getAppName()
									+ " added to your Coffer list",
							Toast.LENGTH_LONG).show();
				} else {
					Toast.makeText(
							context,
							userApps.get(position).getAppName()
									+ " removed from your Coffer list",
							Toast.LENGTH_LONG).show();
				}
				// The flag is set on the listed AppInfo before saving, and the whole list is
				// written to the file named for the entry's category; a missing file only prints a
				// trace, and the refresh broadcast is sent either way.
				userApps.get(position).setFavorite(isChecked);

				try {
					FileIOService.saveUserAppListToFile(FileIOService
							.getFileNameWithCategory(userApps.get(position)
									.getCategory()), userApps, context);
				} catch (FileNotFoundException e) {
					e.printStackTrace();
				}
				Intent i = new Intent();
				i.setAction("ca.garbenia.coffer.REFRESH_FRAGMENT_VIEWS");
				context.sendBroadcast(i);
			}
		});
		
		ibSelectImage.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View view) {

				
				// commit writes synchronously, so folder, category and position are all stored
				// before the SELECT_PICTURE broadcast whose receiver reads them.
				mSharedPreferences.edit().putString("currently_saving_app_save_folder", userApps.get(position).getSaveFolder()).commit();
				mSharedPreferences.edit().putInt("currently_saving_app_category", userApps.get(position).getCategory()).commit();

				
				// A treasures row's position is not its index in its category's saved list, so
				// that list is loaded and the entry's real index looked up; the third treasure,
				// for example, may be entry 0 of its category file.
				if(appListCategory == AppInfo.TREASURES_CAT){
					ArrayList<AppInfo> tempApps = FileIOService.loadUserAppListFromFile(context, FileIOService.getFileNameWithCategory(userApps.get(position).getCategory()));
					int actualAppListPosition = FileIOService.getRealPositionWithAppInfoObject(userApps.get(position), tempApps);	
					mSharedPreferences.edit().putInt("currently_saving_app_position", actualAppListPosition).commit();
				} else {
					mSharedPreferences.edit().putInt("currently_saving_app_position", position).commit();
				}
				
				Intent i = new Intent();
				i.setAction("ca.garbenia.coffer.SELECT_PICTURE");
				context.sendBroadcast(i);
			}
		});

		ivAppPicture.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View view) {
				// Taps open the saved picture when its file exists; otherwise they start the same
				// picture-selection flow as the select button.
				File testFile = new File(userApps.get(position).getPictureSavePath());
				if(testFile.exists()){
					FileIOService.openPictureFile(userApps.get(position), context);
				} else {
					mSharedPreferences.edit().putString("currently_saving_app_save_folder", userApps.get(position).getSaveFolder()).commit();
					mSharedPreferences.edit().putInt("currently_saving_app_category", userApps.get(position).getCategory()).commit();

					
					if(appListCategory == AppInfo.TREASURES_CAT){
						ArrayList<AppInfo> tempApps = FileIOService.loadUserAppListFromFile(context, FileIOService.getFileNameWithCategory(userApps.get(position).getCategory()));
						int actualAppListPosition = FileIOService.getRealPositionWithAppInfoObject(userApps.get(position), tempApps);	
						mSharedPreferences.edit().putInt("currently_saving_app_position", actualAppListPosition).commit();
					} else {
						mSharedPreferences.edit().putInt("currently_saving_app_position", position).commit();
					}
					
					Intent i = new Intent();
					i.setAction("ca.garbenia.coffer.SELECT_PICTURE");
					context.sendBroadcast(i);

				}
			}        	
		});
		
		final Runnable resetItem0BackgroundRunnable = new Runnable() {
			@Override
		    public void run() {
				// Restores the theme's activatedBackgroundIndicator background and the usual
				// padding once the flash has played.
				TypedArray array = context.obtainStyledAttributes(new int[] { android.R.attr.activatedBackgroundIndicator, });
				int backgroundId = array.getResourceId(0, 0);
				array.recycle();

				// setBackground exists only from Jelly Bean; older versions use
				// setBackgroundDrawable.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
					AppRowLayout.setBackground(context.getResources().getDrawable(backgroundId));
				} else {
					AppRowLayout.setBackgroundDrawable(context.getResources().getDrawable(backgroundId));
				}

				AppRowLayout.setPadding(20, 12, 20, 20);
		    }
		};
		
		final Handler mHandler = new Handler();
		
		// Flashes a row when the list has grown past the size last stored for this category, and
		// the new size is stored at the end of getView. Since the store follows every row, only
		// the first row rendered after growth flashes: with 5 stored, a 6-entry list flashes that
		// row and stores 6, and later rows see 6 > 6 fail. With nothing stored, the default 0
		// makes the first row of any non-empty list flash. Treasures lists never flash.
		if (userApps.size() > mSharedPreferences.getInt(
				"fragment_size_" + String.valueOf(appListCategory), 0) && appListCategory != AppInfo.TREASURES_CAT) {

			ColorDrawable[] color = { new ColorDrawable(Color.RED),
					new ColorDrawable(Color.parseColor("#fff3f3f3")) };
			// Fades from red to light grey over 1500 ms; the reset runnable is posted with the
			// same delay so it replaces the finished transition.
			TransitionDrawable trans = new TransitionDrawable(color);
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
				AppRowLayout.setBackground(trans);
			} else {
				AppRowLayout.setBackgroundDrawable(trans);
			}

			AppRowLayout.setPadding(20, 15, 20, 20);
			trans.startTransition(1500);
			
			mHandler.postDelayed(resetItem0BackgroundRunnable, 1500);
		}
		
		// Runs for every row, in treasures mode too, keeping the stored size current.
		mSharedPreferences.edit().putInt(
				"fragment_size_" + String.valueOf(appListCategory),
				userApps.size()).commit();

		return rowView;
	}

	/**
	 * The whole list rides along under app_list; an ArrayList resolves to the Serializable
	 * putExtra overload, so its AppInfo entries must serialize.
	 */
	protected void editApp(int appListCategory, Integer category, int position) {
		Intent i = new Intent("ca.garbenia.coffer.EDIT_APP");
		i.putExtra("list_category", appListCategory);
		i.putExtra("app_category", category);
		i.putExtra("list_position", position);
		i.putExtra("app_list", userApps);
		context.sendBroadcast(i);
	}

	public void triggerToastMessage(String toastMessage) {
		Toast.makeText(context, toastMessage, Toast.LENGTH_SHORT).show();
	}

	/**
	 * Shows a dialog of three download choices built with PictureDialogAdapter; the clicked row
	 * index selects the case, matching the order of entryTitles.
	 */
	private void downloadOptions(final int entryPosition, final ProgressBar pbDownloadProgressBar, final ProgressBar pbPictureDownloadProgress){
		 AlertDialog.Builder builder = new AlertDialog.Builder(context);
		 
		 View dialogView;
	     dialogView = inflater.inflate(R.layout.picture_dialog, null);
	     
	     ListView dialogListView;
	     PictureDialogAdapter pdAdapter;
	     dialogListView = (ListView) dialogView.findViewById(R.id.lv_picture_selection_method);
	     
	     String[] entryTitles = { "Download Pebble App", "Download Picture", "Download Pebble App and Picture"};
	 	 int[] entryImages = {R.drawable.ic_pbw, R.drawable.ic_choose_image, R.drawable.ic_pbw_and_image};
	 	 
	 	 pdAdapter = new PictureDialogAdapter(context, dialogListView, entryTitles, entryImages);
	 	 
	 	 dialogListView.setAdapter(pdAdapter);
	     
	     builder.setView(dialogView);
	     
	     final AlertDialog alertdialog = builder.create();
	     
	     alertdialog.show();
	    	
	    dialogListView.setOnItemClickListener(new AdapterView.OnItemClickListener(){

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
				switch(pos){
				case 0:
					// An empty download link means the entry has no watch app URL; the picture
					// cases defer to hasPictureURL instead.
					if(userApps.get(entryPosition).getDownloadLink().length() != 0){
						FileIOService.DownloadPBW(userApps.get(entryPosition).getSaveFolder(), userApps.get(entryPosition).getDownloadLink(), pbDownloadProgressBar, context, true);
					} else {
						triggerToastMessage("This entry does not have a Pebble App URL");
					}
					break;

				case 1:
					if(userApps.get(entryPosition).hasPictureURL()){
						FileIOService.downloadAndSaveImageFromURL(context, userApps.get(entryPosition).getPictureDownloadLink(), userApps.get(entryPosition).getPictureFileType(), userApps.get(entryPosition).getSaveFolder(), pbPictureDownloadProgress);
					} else {
						triggerToastMessage("This entry does not have a Picture URL");
					}
					break;

				// Both halves are checked on their own, so an entry with only one URL still
				// downloads that one and shows a toast about the other.
				case 2:
					if(userApps.get(entryPosition).getDownloadLink().length() != 0){
						FileIOService.DownloadPBW(userApps.get(entryPosition).getSaveFolder(), userApps.get(entryPosition).getDownloadLink(), pbDownloadProgressBar, context, true);
					} else {
						triggerToastMessage("This entry does not have a Pebble App URL");
					}
					if(userApps.get(entryPosition).hasPictureURL()){
						FileIOService.downloadAndSaveImageFromURL(context, userApps.get(entryPosition).getPictureDownloadLink(), userApps.get(entryPosition).getPictureFileType(), userApps.get(entryPosition).getSaveFolder(), pbPictureDownloadProgress);
					} else {
						triggerToastMessage("This entry does not have a Picture URL");
					}
					break;
				}
				// The dialog closes after any choice, including ones that only showed a toast.
				alertdialog.dismiss();
			}
	    });
	}

}
