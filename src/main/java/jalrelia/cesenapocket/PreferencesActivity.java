/*
 * Shows the app's settings screen, built from the prefs XML resource when the activity is created.
 */
package jalrelia.cesenapocket;

import android.os.Bundle;
import android.preference.PreferenceActivity;

/**
 * The settings screen of xml/prefs.
 */
public class PreferencesActivity extends PreferenceActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.prefs);
	}
}
