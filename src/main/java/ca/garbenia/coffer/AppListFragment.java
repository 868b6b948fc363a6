package ca.garbenia.coffer;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import ca.garbenia.coffer.free.R;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.tjerkw.slideexpandable.library.SlideExpandableListAdapter;

import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Collections;

/**
 * Shows one tab's list, chosen by the ARG_SECTION_NUMBER argument. 0 merges the favorites of the
 * three saved files, and 1-3 each show one file.
 */
public class AppListFragment extends Fragment {
	
			private static final String TAG = "AppListFragment";
			
			public static final String ARG_SECTION_NUMBER = "section_number";
			
			int section;

			private ListView appList;
			UserAppsBaseAdapter adapter;
			SlideExpandableListAdapter selAdapter;
			ArrayList<AppInfo> apps;
		
			ArrayList<Integer> appIDsToManipulate;
		
			// The custom shared preferences object
			SharedPreferences mSharedPreferences;
			
			/**
			 * Static, so it is shared by every instance and holds the section of whichever
			 * fragment ran onActivityCreated last. The listeners receive the section as a
			 * parameter instead.
			 */
			private static int thisSection;
			View rootView;			
				
			@Override
			public View onCreateView(
					LayoutInflater inflater, ViewGroup container,
					Bundle savedInstanceState) {
				
				rootView = inflater.inflate(
						R.layout.fragment_main, container, false);
				return rootView;
			}
			
			@Override
			public void onActivityCreated(Bundle savedInstanceState){
				super.onActivityCreated(savedInstanceState);
				
				// Bundle.getInt returns 0 when the key is missing, which would select the
				// favorites tab.
				thisSection = getArguments().getInt(ARG_SECTION_NUMBER);
				
				// Get the handle to our shared Preferences object
				// using the activity that spawns this fragment as context
				mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
				
				// Get our list of pbw entries
				apps = getThisFragmentsAppList();
				
				// Handle the empty list case with our empty list layout
				checkForEmptyAppList(apps);
				
				// create our special AppInfo IDs to keep track of objects to manipulate
				appIDsToManipulate = new ArrayList<Integer>();
				
				appIDsToManipulate.clear();
				
				// Get the Slide Expandable List View
				appList = (ListView) getView().findViewById(R.id.lv_pbw_list);
				
				// Set the adapter
				adapter = new UserAppsBaseAdapter(getActivity(), apps, appList, getThisFragmentCategory());
				// The row layout must contain both R.id.expandButton (the toggle) and
				// R.id.dropdown_row (the part that slides open).
				selAdapter = new SlideExpandableListAdapter(adapter, R.id.expandButton, R.id.dropdown_row);
				appList.setAdapter(selAdapter);
				adapter.notifyDataSetChanged();
				selAdapter.notifyDataSetChanged();
					
				// Set our long click listener for only the coffer tab
				if(thisSection == 0){
					setUpDeleteOnLongPressforListView(thisSection);
				} else{
					setUpMultiSelectToDelete(thisSection);
				}
					
				// Set mobile view action
				setUpSingleClickAction();
			}
			
			// setup a toggle action for a single click when in Mobile View
			private void setUpSingleClickAction(){
				
				appList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					
					@Override
					public void onItemClick(AdapterView<?> arg0, View v, int position, long id) {
						// Make sure they can click on the list item to toggle
						View toggleView = selAdapter.getExpandToggleButton(v);
						// A tap anywhere on the row is forwarded to the expand toggle, so a row
						// without that button would fail here.
						toggleView.performClick();
						
					}
				});
			}
			
			// A quick method that handles if our current list is empty does a few things
			private void checkForEmptyAppList(ArrayList<AppInfo> appsList){
				// Check for an empty list and then handle the lists members
				final View elv = getView();
				final RelativeLayout emptyListLayout = (RelativeLayout) elv.findViewById(R.id.emptyListLayout);
				// Get the view components
				TextView tv_title = (TextView) elv.findViewById(R.id.tv_empty_list_title);
				TextView tv_body = (TextView) elv.findViewById(R.id.tv_empty_list_body);
				final Button b_add = (Button) elv.findViewById(R.id.b_empty_list_add_entry);
				LinearLayout b_search = (LinearLayout) elv.findViewById(R.id.b_empty_list_searchLayout);
				
				// set their text based on this fragments section number
				if(appsList.size() == 0){
					// Empty List
					final int section;
					// Show all the goodies!
					emptyListLayout.setVisibility(RelativeLayout.VISIBLE);
					// Enable this button since it gets gray'd out for some reason
					b_add.setEnabled(true);
					b_search.setEnabled(true);
					section = getArguments().getInt(ARG_SECTION_NUMBER);
					switch(section){
					case 0:
						tv_title.setText(R.string.title_section0);
						tv_body.setText(R.string.empty_list_0);
						b_add.setText(R.string.emtpy_list_add_0);
						break;
					case 1:
						tv_title.setText(R.string.title_section1);
						tv_body.setText(R.string.empty_list_1);
						b_add.setText(R.string.emtpy_list_add_1);
						break;
					case 2:
						tv_title.setText(R.string.title_section2);
						tv_body.setText(R.string.empty_list_2);
						b_add.setText(R.string.emtpy_list_add_2);
						break;
					case 3:
						tv_title.setText(R.string.title_section3);
						tv_body.setText(R.string.empty_list_3);
						b_add.setText(R.string.emtpy_list_add_3);
						break;
					}
					
					b_search.setOnClickListener(new View.OnClickListener() {
						
						@Override
						public void onClick(View v) {
							// Open default browser to search for apps
							String appSearchstr = mSharedPreferences.getString("search_app_url", "http://www.mypebblefaces.com");
							Intent i = new Intent(Intent.ACTION_VIEW);
							i.setData(Uri.parse(appSearchstr));
							getActivity().startActivity(i);
						}
					});
					
					// Set our onclick listener to the add button
					b_add.setOnClickListener(new View.OnClickListener(){
						@Override
						public void onClick(View v) {
							
							// Send a intent to MainActivity to open the add_app_dialog
							Intent i=new Intent("ca.garbenia.coffer.ADD_APP_DIALOG");
							// The receiver gets the tab's section number under
							// "empty_list_add_cat".
							i.putExtra("empty_list_add_cat", section);
							getActivity().sendBroadcast(i);							
							
						}
					});
					
				} else {
					// Populated List
					emptyListLayout.setVisibility(RelativeLayout.INVISIBLE);
					// Disable this button (two click problems if left enabled)
					b_add.setEnabled(false);
					b_search.setEnabled(false);
				}
			}
			
			private void setUpMultiSelectToDelete(final int thisSection){
				// Set our choice mode to our custom choice mode for the app list
				appList.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE_MODAL);
				
				// Set our Listener for when we click on a item using our
				// Custom Multiple Choice modal should happen
				appList.setMultiChoiceModeListener(new AbsListView.MultiChoiceModeListener() {
		            @Override
		            public void onItemCheckedStateChanged(ActionMode mode, int position, long id, boolean checked) {
		            	
		            	// No need to do much here just simply add the item to our list
		            	// of appInfo id to mark for manipulation
		            	if(checked){
		            		// Assumes list positions match indexes in apps, with no header rows.
		            		// Passing an Integer makes remove(Object) drop that ID by value rather
		            		// than by index.
		            		Integer appIDInteger = apps.get(position).getAppIntID();
		            		appIDsToManipulate.add(appIDInteger);
		            	} else{
		            		Integer appIDInteger = apps.get(position).getAppIntID();
		            		appIDsToManipulate.remove(appIDInteger);
		            	}
		            }
		            
		            
					@Override
					public boolean onActionItemClicked(ActionMode mode,
							MenuItem item) {
						boolean result;
				        switch (item.getItemId()) {
				            case R.id.b_delete_selected:
				                // Delete the selected entries here
				            	triggerToastMessage(appIDsToManipulate.size() + " item(s) deleted", getActivity()); 
				            	FileIOService.deleteAppsWithIDs(appIDsToManipulate, apps, getActivity());
				            	// Clear our list of marked IDs
				            	appIDsToManipulate.clear();
				                // Close the CAB
				                mode.finish();
				                result = true;
				                break;
				            case R.id.b_add_to_coffer:
				            	// Add to coffer
				            	triggerToastMessage(appIDsToManipulate.size() + " item(s) added to your Coffer List", getActivity());
				            	FileIOService.addOrRemoveAppsWithIDsToCoffer(appIDsToManipulate,apps, getActivity(), true);
				            	// Clear our list of marked IDs
				            	appIDsToManipulate.clear();
				            	// Close the CAB
				            	mode.finish();
				            	result = true;
				            	break;
				            case R.id.b_remove_from_coffer:
				            	// Remove from coffer
				            	triggerToastMessage(appIDsToManipulate.size() + " item(s) removed from your Coffer List", getActivity());
				            	FileIOService.addOrRemoveAppsWithIDsToCoffer(appIDsToManipulate,apps, getActivity(), false);
				            	// Clear our list of marked IDs
				            	appIDsToManipulate.clear();
				            	// Close the CAB
				            	mode.finish();
				            	result = true;
				            	break;
				            default:
				                result = false;
				                break;
				        }
				        return result;
					}
		
					@Override
					public boolean onCreateActionMode(ActionMode mode, Menu menu) {
						MenuInflater inflater = mode.getMenuInflater();
			            inflater.inflate(R.menu.context, menu);
			            return true;
					}
		
					@Override
					public void onDestroyActionMode(ActionMode mode) {
						// We want to clear the list if they hit back or
						// click away
						appIDsToManipulate.clear();
					}
		
					@Override
					public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
						// Returning false means the menu was not changed after creation.
						return false;
					}			
					
				});
			}
			
			private int getThisFragmentCategory(){
				return getArguments().getInt(ARG_SECTION_NUMBER);
			}
		
			/**
			 * Reloads from the files and rebuilds the adapters, so changes made elsewhere appear
			 * here.
			 */
			public void refreshListView() {
				Log.d(TAG, "Refreshing List, my position is " + String.valueOf(section));
				apps = getThisFragmentsAppList();
				checkForEmptyAppList(apps);
				// Set the adapter
				adapter = new UserAppsBaseAdapter(getActivity(), apps, appList, getThisFragmentCategory());
				SlideExpandableListAdapter selAdapter = new SlideExpandableListAdapter(adapter, R.id.expandButton, R.id.dropdown_row);
				appList.setAdapter(selAdapter);
				adapter.notifyDataSetChanged();
				selAdapter.notifyDataSetChanged();
			}
		
			/**
			 * Also assigns the section and apps fields. For a section outside 0-3, apps is left as
			 * it was and returned.
			 */
			private ArrayList<AppInfo> getThisFragmentsAppList(){
				
				section = getArguments().getInt(ARG_SECTION_NUMBER);
				switch(section){
					case 0:
						// MyCoffer Favorites Tab
						ArrayList<AppInfo> wfs = FileIOService.loadUserAppListFromFile(getActivity(), "saved_watchapps");
						ArrayList<AppInfo> watchApps = FileIOService.loadUserAppListFromFile(getActivity(), "saved_apps");
						ArrayList<AppInfo> games = FileIOService.loadUserAppListFromFile(getActivity(), "saved_games");
						apps = new ArrayList<AppInfo>();
											
						// Favorites are gathered as watch faces, then apps, then games. Without
						// sorting, that is the display order.
						for(int i = 0; i < wfs.size(); i++){
							if(wfs.get(i).isFavorite() == true){
								apps.add(wfs.get(i));
							}
						}
						
						for(int i = 0; i < watchApps.size(); i++){
							if(watchApps.get(i).isFavorite() == true){
								apps.add(watchApps.get(i));
							}
						}
						
						for(int i = 0; i < games.size(); i++){
							if(games.get(i).isFavorite() == true){
								apps.add(games.get(i));
							}
						}
						// Check to see if always sort is checked
						if(mSharedPreferences.getBoolean("always_sort_my_coffer" , true)){
							BeanComparator bc = new BeanComparator(AppInfo.class,"getAppName");
							Collections.sort(apps, bc);
						}
						break;
					case 1:
						apps = FileIOService.loadUserAppListFromFile(getActivity(), "saved_watchapps");
						break;
					case 2:
						apps = FileIOService.loadUserAppListFromFile(getActivity(), "saved_apps");
						break;
					case 3:
						apps = FileIOService.loadUserAppListFromFile(getActivity(), "saved_games");
						break;
					}
				return apps;
			}
			
			private void setUpDeleteOnLongPressforListView(final int thisSection){
				appList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener(){
		
					@Override
					public boolean onItemLongClick(AdapterView<?> arg0,
							View arg1, final int position, long id) {
						// Confirm with the user they actually want to delete
						AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
						// Inflate the layout to feed AlertDialog
						final LayoutInflater inflater = getActivity().getLayoutInflater();
						View dialogView = inflater.inflate(R.layout.general_dialog, null);
						// Get the image and text views
						ImageView ivDialogImage = (ImageView) dialogView.findViewById(R.id.iv_gen_dialog_image);
						TextView tvTitle = (TextView) dialogView.findViewById(R.id.tv_gen_dialog_title);
						TextView tvBody = (TextView) dialogView.findViewById(R.id.tv_gen_dialog_body);
						// Set the dialog's text
						ivDialogImage.setImageResource(R.drawable.ic_delete_garbage);
						tvTitle.setText(R.string.single_delete_title);
						tvBody.setText("Are you sure you want to delete this " + apps.get(position).getCategoryTitle() + "?");
						
						builder.setView(dialogView)
						   .setPositiveButton("Delete", new DialogInterface.OnClickListener() {
						           public void onClick(DialogInterface dialog, int arg3) {
						        	   // Delete it!
						        	   // Well actually modify the file that this list uses to reflect list change in theory
						        	   
						        	   // Load up the list and workout the position of the item to delete
						        	   ArrayList<AppInfo> tempApps = FileIOService.loadUserAppListFromFile(getActivity(), FileIOService.getFileNameWithCategory(apps.get(position).getCategory()));
						        	   
						        	   int actualAppListPosition = FileIOService.getRealPositionWithAppInfoObject(apps.get(position), tempApps);
						        	   
						        	   // Delete all files associated with this save folder before removing app
						        	   FileIOService.deleteFilesForAppUsingSaveFolder(tempApps.get(actualAppListPosition).getSaveFolder(), getActivity());
						        	   
						        	   tempApps.remove(actualAppListPosition);
						        	   
						        	   // Save the updated list back to the file
						        	   try {
						        		   FileIOService.saveUserAppListToFile(FileIOService.getFileNameWithCategory(apps.get(position).getCategory()), tempApps, getActivity());
									   } catch (FileNotFoundException e) {
										   e.printStackTrace();
									   }
						        	   
						        	   // Make sure our fragment views update per the change
						        	   tellMainToRefreshFragments();
						        	   
						        	   // Notify the adapter our data has changed
						        	   adapter.notifyDataSetChanged();
						        	   dialog.dismiss();
						           }
						       });
						builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
						           public void onClick(DialogInterface dialog, int id) {
						               // Just Dismiss the Dialog
						        	   dialog.dismiss();
						           }
						       });
						       
						// Create and show the dialog
						AlertDialog dialog = builder.create();
						dialog.show();
		
						return true;
					}
					
				});
			}
			
			private void tellMainToRefreshFragments(){
				// Send itents to MainActivity to have tabs update
				Intent i=new Intent();
		        i.setAction("ca.garbenia.coffer.REFRESH_FRAGMENT_VIEWS");
		        getActivity().sendBroadcast(i);
			}
		
			public static void triggerToastMessage(String m, Context context) {
				Toast.makeText(context, m, Toast.LENGTH_SHORT).show();
			}
			
			/**
			 * Posting defers the selection until the list has been laid out. On an empty list the
			 * index is -1.
			 */
			public void scrollMyListViewToBottom() {
				appList.post(new Runnable() {
					@Override
					public void run() {
						// Select the last row so it will scroll into view...
						appList.setSelection(adapter.getCount() - 1);
					}
				});
			}
			
			/**
			 * Any failure while loading the ad, such as no adView in the layout, becomes a toast
			 * instead of a crash.
			 */
			private void postBanner(){  	
				try{
						// Look up the AdView as a resource and load a request.
					    AdView adView = (AdView) rootView.findViewById(R.id.adView);
					    AdRequest adRequest = new AdRequest.Builder().build();
					    adView.loadAd(adRequest);
					    Log.d(TAG, "Posting ad to banner.");
				} catch(Exception e){
						Toast.makeText(getActivity(), "Error loading ad banner", Toast.LENGTH_LONG).show();
				}
			}
		    
		    /**
		     * Runs on every resume. An unrecoverable Play Services status finishes the hosting
		     * activity.
		     */
		    @Override
			public void onResume() {
				// Post the ad banner if Google Play Services are available
				if(checkPlayServices()){
					postBanner();
				}
				
				super.onResume();
				
			}
		    
			private boolean checkPlayServices() {
			    int status = GooglePlayServicesUtil.isGooglePlayServicesAvailable(getActivity());
			    if (status != ConnectionResult.SUCCESS) {
			        if(GooglePlayServicesUtil.isUserRecoverableError(status)) {
			            showErrorDialog(status);

			        } else {
			        	Toast.makeText(getActivity(), "This device is not supported.", Toast.LENGTH_LONG).show();
			        	
			            getActivity().finish();
			        }
			        return false;
			    }
			    return true;
			}
		    

			// Show the Google Play Services error dialog
			void showErrorDialog(int code) {
			    // 9876 is passed as the dialog's request code.
			    GooglePlayServicesUtil.getErrorDialog(code, getActivity(), 9876).show();
			}	
}
