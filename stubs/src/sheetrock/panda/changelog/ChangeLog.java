// Small working replacement for the ChangeLog library, which is not served: shows res/raw/changelog
// ("$ version" starts a section, newest first; every other line is a change) and remembers the
// manifest's versionName in SharedPreferences to tell a first run.
package sheetrock.panda.changelog;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

import jalrelia.cesenapocket.R;

public class ChangeLog {

	private static final String VERSION_KEY = "changelog_version";
	private final Context context;
	private final String lastVersion, thisVersion;

	public ChangeLog(Context context) {
		this.context = context;
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		lastVersion = prefs.getString(VERSION_KEY, "");
		String version;
		try {
			version = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			version = "";
		}
		thisVersion = version;
		prefs.edit().putString(VERSION_KEY, thisVersion).commit();
	}

	/** True on the first start of this version. */
	public boolean firstRun() {
		return !lastVersion.equals(thisVersion);
	}

	/** True on the first start of the app ever. */
	public boolean firstRunEver() {
		return lastVersion.length() == 0;
	}

	/** The changes since the version last started. */
	public AlertDialog getLogDialog() {
		return dialog(false);
	}

	public AlertDialog getFullLogDialog() {
		return dialog(true);
	}

	private AlertDialog dialog(boolean full) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context)
				.setTitle(full ? R.string.changelog_full_title : R.string.changelog_title)
				.setMessage(getLog(full))
				.setCancelable(true)
				.setPositiveButton(R.string.changelog_ok_button, null);
		if (!full)
			builder.setNeutralButton(R.string.changelog_show_full, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					getFullLogDialog().show();
				}
			});
		return builder.create();
	}

	private String getLog(boolean full) {
		StringBuilder log = new StringBuilder();
		try {
			BufferedReader in = new BufferedReader(new InputStreamReader(
					context.getResources().openRawResource(R.raw.changelog), "UTF-8"));
			String line;
			while ((line = in.readLine()) != null) {
				line = line.trim();
				if (line.startsWith("$")) {
					String version = line.substring(1).trim();
					if (!full && version.equals(lastVersion))
						break;
					log.append(log.length() > 0 ? "\n" : "").append("Versione ").append(version).append('\n');
				} else if (line.length() > 0)
					log.append("• ").append(line).append('\n');
			}
			in.close();
		} catch (IOException e) {
			log.append(e.getMessage());
		}
		return log.toString().trim();
	}
}
