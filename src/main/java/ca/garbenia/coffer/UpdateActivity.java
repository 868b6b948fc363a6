/*
 * Shows a screen with a single close button that finishes the activity.
 */
package ca.garbenia.coffer;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import ca.garbenia.coffer.free.R;

public class UpdateActivity extends Activity {

	Context context;

	@Override
	@SuppressLint("NewApi")
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		context = this;
		setContentView(R.layout.update_activity);
		// getActionBar is used without a null check, so the theme must supply an action bar; the
		// Up affordance is turned off.
		getActionBar().setDisplayHomeAsUpEnabled(false);
		Button ok = (Button) findViewById(R.id.bCloseUpdate);

		ok.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}
}
