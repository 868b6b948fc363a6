package ca.garbenia.coffer;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.widget.TextView;

import ca.garbenia.coffer.free.R;

/**
 * Shows the about text and the app's version.
 */
public class About extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.about);
		TextView tvVersion = (TextView) findViewById(R.id.tv_app_version);
		try {
			tvVersion.setText("Version " + getPackageManager().getPackageInfo(getPackageName(), 0).versionName);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
	}
}
