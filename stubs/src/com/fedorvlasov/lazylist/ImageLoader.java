// Small working replacement for the LazyList library, which is not served: shows an image from
// its url, downloaded off the UI thread into FileCache and kept in memory, with a default icon
// meanwhile.
package com.fedorvlasov.lazylist;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ImageLoader {

	private static final ExecutorService executor = Executors.newFixedThreadPool(2);
	// Images already shown, so that a row made again shows its image at once.
	private static final Map<String, Bitmap> memory = Collections.synchronizedMap(new HashMap<String, Bitmap>());
	private final FileCache fileCache;
	private final Handler handler = new Handler(Looper.getMainLooper());

	public ImageLoader(Context context) {
		fileCache = new FileCache(context);
	}

	/** defaultIcon 0 shows nothing until the image is there. */
	public void DisplayImage(final String url, final ImageView imageView, int defaultIcon) {
		imageView.setTag(url);
		Bitmap loaded = url == null ? null : memory.get(url);
		if (loaded != null)
			imageView.setImageBitmap(loaded);
		else if (defaultIcon != 0)
			imageView.setImageResource(defaultIcon);
		else
			imageView.setImageDrawable(null);
		if (loaded != null || url == null || url.length() == 0)
			return;
		executor.execute(new Runnable() {
			public void run() {
				final Bitmap bitmap = getBitmap(url);
				if (bitmap != null)
					handler.post(new Runnable() {
						public void run() {
							// The view may have been reused for another url meanwhile.
							if (url.equals(imageView.getTag()))
								imageView.setImageBitmap(bitmap);
						}
					});
			}
		});
	}

	private Bitmap getBitmap(String url) {
		File f = fileCache.getFileWithExt(url);
		try {
			if (!f.exists()) {
				HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
				conn.setConnectTimeout(30000);
				conn.setReadTimeout(30000);
				InputStream is = conn.getInputStream();
				OutputStream os = new FileOutputStream(f);
				try {
					Utils.CopyStream(is, os);
				} finally {
					os.close();
					is.close();
				}
			}
			Bitmap bitmap = BitmapFactory.decodeFile(f.getPath());
			if (bitmap != null)
				memory.put(url, bitmap);
			return bitmap;
		} catch (Exception e) {
			f.delete();
			return null;
		}
	}
}
