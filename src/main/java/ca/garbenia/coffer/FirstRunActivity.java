package ca.garbenia.coffer;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import ca.garbenia.coffer.free.R;

/**
 * Screen with two choices: close it, or open the tutorial.
 */
public class FirstRunActivity extends Activity{

	Context context;
	
	@SuppressLint("NewApi")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		  super.onCreate(savedInstanceState);
		  
		  // Set the only activity context we'll need
		  context = this;
		   
		  // Set the layout to the first run activity
		  this.setContentView(R.layout.first_run_activity);
		  // Find the defined button and setup the onclick listener to close this activity
		  Button bCloseActivity = (Button) this.findViewById(R.id.bCloseFirstRunActivity);
		  // Both ids must exist in first_run_activity, or setting the listeners throws
		  // NullPointerException.
		  Button bTutorial = (Button) this.findViewById(R.id.bFirstRunTutorial);
		  // Ok button is not a back action
		  getActionBar().setDisplayHomeAsUpEnabled(false);
		  
		  bCloseActivity.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Simply call the standard finish method
				finish();
			}
		  });
		  
		  // Add a listener that launches the tutorial if they want
		  bTutorial.setOnClickListener(new View.OnClickListener() {
				
			@Override
			public void onClick(View v) {
				Intent myIntent = new Intent(FirstRunActivity.this, Tutorial.class);
				startActivity(myIntent);
				// Finishing here means leaving the tutorial with Back does not return to this
				// screen.
				finish();
			}
		  });
	}
	
}
