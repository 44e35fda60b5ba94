// The README's start, the host's part and no more: fills the {{date HOURS LANG PATTERN}}
// placeholders of the sample web data (stubs/web) from now into target/web, serves it with
// WebStandIn, and starts MainActivity through the manifest's launcher intent on Robolectric, on a
// device with mounted external storage and Wi-Fi. The activities that the app starts are started
// as the system would. Once the splash has closed and the list is ready it prints the texts on the
// screen and writes target/start.png. Not a test.
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

public class Start {

	public static void main(String[] args) throws Exception {
		Path data = fill(Path.of("stubs/web"), Path.of("target/web"));
		try (WebStandIn web = new WebStandIn(data.toFile())) {
			web.pointJvmAtIt();
			Result result = JUnitCore.runClasses(Device.class);
			for (Failure f : result.getFailures())
				System.out.println(f.getTrace());
			System.exit(result.wasSuccessful() ? 0 : 1);
		}
	}

	/** Copies the sample data, each {{date}} written as now plus HOURS in PATTERN. */
	static Path fill(Path from, Path to) throws Exception {
		Pattern date = Pattern.compile("\\{\\{date (-?\\d+) (\\w+) ([^}]+)\\}\\}");
		long now = System.currentTimeMillis();
		for (Path p : (Iterable<Path>) Files.walk(from)::iterator) {
			Path target = to.resolve(from.relativize(p).toString());
			if (Files.isDirectory(p)) {
				Files.createDirectories(target);
				continue;
			}
			String text = new String(Files.readAllBytes(p), StandardCharsets.ISO_8859_1);
			Matcher m = date.matcher(text);
			StringBuffer out = new StringBuffer();
			while (m.find())
				m.appendReplacement(out, Matcher.quoteReplacement(new SimpleDateFormat(m.group(3), new Locale(m.group(2)))
						.format(new Date(now + Long.parseLong(m.group(1)) * 3600000L))));
			m.appendTail(out);
			Files.write(target, out.toString().getBytes(StandardCharsets.ISO_8859_1));
		}
		return to;
	}

	@RunWith(RobolectricTestRunner.class)
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public static class Device {

		@Test
		public void run() throws Exception {
			Host.device(true);
			Activity main = Host.launch();
			Activity splash = Host.startNext(main);
			Host.runUntil(() -> splash.isFinishing()
					&& main.findViewById(jalrelia.cesenapocket.R.id.llProgress).getVisibility() == View.GONE);
			AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
			if (dialog != null && dialog.isShowing()) {
				System.out.println("== Dialog: " + shadowOf(dialog).getTitle());
				System.out.println(shadowOf(dialog).getMessage());
				dialog.dismiss();
			}
			System.out.println("== Splash closed: " + splash.isFinishing());
			// Images load off the UI thread: a moment for them before the picture.
			long settle = System.currentTimeMillis() + 1000;
			Host.runUntil(() -> System.currentTimeMillis() > settle);
			System.out.println("== Screen:");
			View root = main.getWindow().getDecorView();
			print(root);
			Bitmap shot = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
			root.draw(new Canvas(shot));
			try (FileOutputStream png = new FileOutputStream("target/start.png")) {
				shot.compress(Bitmap.CompressFormat.PNG, 100, png);
			}
			System.out.println("== Screenshot: target/start.png");
		}

		private static void print(View v) {
			if (v.getVisibility() != View.VISIBLE)
				return;
			if (v instanceof TextView && ((TextView) v).getText().length() > 0)
				System.out.println(((TextView) v).getText());
			if (v instanceof ViewGroup)
				for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
					print(((ViewGroup) v).getChildAt(i));
		}
	}
}
