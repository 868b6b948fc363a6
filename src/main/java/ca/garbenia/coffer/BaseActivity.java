/*
 * Shared base activity: enables up navigation in the action bar, sends volume keys to the music
 * stream, and inflates the common options menu. It also routes each menu item to home, settings,
 * about, the Pebble app, or a log dump. A helper broadcasts a notification intent aimed at a
 * Pebble watch.
 */
package ca.garbenia.coffer;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import ca.garbenia.coffer.free.R;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * BaseActivity
 * 
 * This class handles inflation of the general menu across all activities.
 * 
 *
 */

// Only to silence the warnings about getActionBar being a newer API
@SuppressLint("NewApi")
public class BaseActivity extends FragmentActivity { 

	/**
	 * Set to this in onCreate; the menu handler uses it, so menu items rely on onCreate having
	 * run.
	 */
	private Context context;
	
	@SuppressLint("NewApi")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
	  super.onCreate(savedInstanceState);
	  getActionBar().setDisplayHomeAsUpEnabled(true);
	  context = this;
	  // The volume keys change media volume while this activity is in front.
	  this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
	}
	
	// Inflates menu
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
	    // Inflate the menu; this adds items to the action bar if it is present.
	    getMenuInflater().inflate(R.menu.base_menu, menu);
	    return true; 
	}
	
	//onOptionsItemSelected lets you control behavior of the menu
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
        case android.R.id.home:
            // app icon in action bar clicked; go home
            Intent intent = new Intent(this, MainActivity.class);
            // If a MainActivity already sits in the task, the activities above it are cleared
            // instead of stacking another copy.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            return true;
        case R.id.action_settings:
    		// Open settings activity
    		Intent i = null;
			try {
				// Looks the activity class up by name. If it can't be found, the exception is only
				// printed and the item still counts as handled.
				i = new Intent(this, Class.forName("ca.garbenia.coffer.Preferences"));
				startActivityForResult(i, 0);
			} catch (ClassNotFoundException e) {
				e.printStackTrace();
			}
    		return true;
        case R.id.action_about:
    		Intent k = null;
    		try {
    			k = new Intent(this, Class.forName("ca.garbenia.coffer.About"));
    			startActivityForResult(k, 0);
    		} catch (ClassNotFoundException e) {
    			e.printStackTrace();
    		}
    		return true;
        case R.id.b_pebble_settings:
        	// Opens the launcher intent of the Pebble companion app, found by its package name.
        	context.startActivity(context.getPackageManager().getLaunchIntentForPackage("com.getpebble.android"));
        	return true;
        case R.id.action_logs:
        	LoggingService.writeLogFileToSD(context);
        	return true;
        default:
            // Items not listed above go to the default handling.
            return super.onOptionsItemSelected(item);
        }
    }
	
	public void triggerToastMessage(String m) {
		Toast.makeText(this, m, Toast.LENGTH_SHORT).show();
	}
	   
    private static final String PEBBLE_ALERT = "PEBBLE_ALERT";

	/**
	 * Wraps the title and body in one JSON object inside a one-element array, as the
	 * notificationData extra of the SEND_NOTIFICATION broadcast. For example, "Hi" and "There"
	 * give an array holding a single object with those two keys.
	 */
	public void sendAlertToPebble(String alertTitle, String alertBody) {
		Intent i = new Intent("com.getpebble.action.SEND_NOTIFICATION");

		Map<String, Object> data = new HashMap<>();
		data.put("title", alertTitle);
		data.put("body", alertBody);
		final JSONObject jsonData = new JSONObject(data);
		final String notificationData = new JSONArray().put(jsonData).toString();

		i.putExtra("messageType", PEBBLE_ALERT);
		i.putExtra("sender", "Silent Toggle");
		i.putExtra("notificationData", notificationData);
		sendBroadcast(i);

	   
	}
}
