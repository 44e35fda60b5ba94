// Small working replacement for the LazyList library, which is not served: the cache folder of
// downloaded images, one file per url.
package com.fedorvlasov.lazylist;

import android.content.Context;

import java.io.File;

public class FileCache {

	private final File cacheDir;

	public FileCache(Context context) {
		File dir = context.getExternalCacheDir();
		cacheDir = dir != null ? dir : context.getCacheDir();
		cacheDir.mkdirs();
	}

	/** The file named from the url's hash, keeping the extension of its path (".jpg"). */
	public File getFileWithExt(String url) {
		String path = url.replaceAll("[?#].*", "");
		String name = path.substring(path.lastIndexOf('/') + 1);
		int dot = name.lastIndexOf('.');
		return new File(cacheDir, Integer.toHexString(url.hashCode()) + (dot >= 0 ? name.substring(dot) : ""));
	}
}
