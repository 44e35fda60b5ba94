package jalrelia.cesenapocket;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;

/**
 * Covers the main screen until MainActivity sets esci, once its list is ready.
 */
public class SplashActivity extends Activity {

	public static boolean esci = false;
	private final Handler handler = new Handler();

	private final Runnable check = new Runnable() {
		public void run() {
			if (esci) {
				// Cleared for the next start of MainActivity in this process.
				esci = false;
				finish();
			} else
				handler.postDelayed(this, 100);
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_splash);
		handler.post(check);
	}

	@Override
	protected void onDestroy() {
		handler.removeCallbacks(check);
		super.onDestroy();
	}
}
