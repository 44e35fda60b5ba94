// Small working replacement for the LazyList library, which is not served: stream copy.
package com.fedorvlasov.lazylist;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class Utils {

	public static void CopyStream(InputStream is, OutputStream os) throws IOException {
		byte[] buffer = new byte[4096];
		int n;
		while ((n = is.read(buffer)) != -1)
			os.write(buffer, 0, n);
	}
}
