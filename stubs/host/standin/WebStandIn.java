// Stand-in for the web sites that the app reads, which these machines can't reach: a small HTTP
// proxy on loopback that serves the files of a data folder as root/<host>/<path>, the path decoded. A query, or a
// POST's form fields, is part of the file name (risultati-serieb.php?giornata=5); a path ending
// in "/" reads the file "index". What the folder lacks is a 404. HTTPS comes through CONNECT, or
// straight to port 443 where it can listen there, with a certificate made for the folder's hosts
// and those of the JVM's hosts file, which pointJvmAtIt() makes the JVM trust.
package standin;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManagerFactory;

public class WebStandIn implements AutoCloseable {

	private final File root;
	private final ServerSocket server;
	private SSLContext tls;

	public WebStandIn(File root) throws IOException {
		this.root = root;
		server = listen(new ServerSocket(0, 50, InetAddress.getLoopbackAddress()), false);
		// HTTPS straight to port 443, for clients that ignore the JVM's proxy and reach the names
		// that the JVM's hosts file (jdk.net.hosts.file) sends to this machine.
		try {
			direct = listen(new ServerSocket(443, 50, InetAddress.getLoopbackAddress()), true);
		} catch (IOException e) {
			System.err.println("web stand-in: no HTTPS on port 443 (" + e.getMessage() + ")");
		}
	}

	private ServerSocket listen(ServerSocket socket, boolean https) {
		Thread accept = new Thread(() -> {
			while (!socket.isClosed()) {
				try {
					Socket s = socket.accept();
					new Thread(() -> {
						if (https)
							serveTls(s, null);
						else
							serve(s, "http", null);
					}).start();
				} catch (IOException e) {
					// closed
				}
			}
		}, "web-stand-in-" + socket.getLocalPort());
		accept.setDaemon(true);
		accept.start();
		return socket;
	}

	private ServerSocket direct;

	public int getPort() {
		return server.getLocalPort();
	}

	/** Sends the JVM's HTTP and HTTPS traffic through this server and trusts its certificate. */
	public void pointJvmAtIt() throws Exception {
		String port = Integer.toString(getPort());
		for (String scheme : new String[] { "http", "https" }) {
			System.setProperty(scheme + ".proxyHost", "127.0.0.1");
			System.setProperty(scheme + ".proxyPort", port);
			System.setProperty(scheme + ".nonProxyHosts", "");
		}
		TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		tmf.init(keyStore());
		SSLContext client = SSLContext.getInstance("TLS");
		client.init(null, tmf.getTrustManagers(), null);
		HttpsURLConnection.setDefaultSSLSocketFactory(client.getSocketFactory());
		File trust = File.createTempFile("standin-trust", ".p12");
		trust.deleteOnExit();
		try (OutputStream out = Files.newOutputStream(trust.toPath())) {
			keyStore().store(out, "standin".toCharArray());
		}
		System.setProperty("javax.net.ssl.trustStore", trust.getPath());
		System.setProperty("javax.net.ssl.trustStorePassword", "standin");
		System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
	}

	@Override
	public void close() throws IOException {
		server.close();
		if (direct != null)
			direct.close();
	}

	private KeyStore keyStore;

	/** A key and certificate for every host folder, made once by the JDK's keytool. */
	private synchronized KeyStore keyStore() throws Exception {
		if (keyStore == null) {
			File ks = File.createTempFile("standin", ".p12");
			ks.delete();
			StringBuilder san = new StringBuilder("SAN=dns:localhost");
			File[] hosts = root.listFiles(File::isDirectory);
			for (File h : hosts == null ? new File[0] : hosts)
				san.append(",dns:").append(h.getName());
			String hostsFile = System.getProperty("jdk.net.hosts.file");
			if (hostsFile != null)
				for (String line : Files.readAllLines(Path.of(hostsFile)))
					for (String name : line.replaceAll("#.*", "").trim().split("\\s+"))
						if (name.matches("[a-z][a-z0-9.-]*") && !name.equals("localhost"))
							san.append(",dns:").append(name);
			Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
					"-alias", "standin", "-keyalg", "RSA", "-keysize", "2048", "-validity", "30",
					"-dname", "CN=web stand-in", "-ext", san.toString(), "-storetype", "PKCS12",
					"-keystore", ks.getPath(), "-storepass", "standin", "-keypass", "standin")
					.redirectErrorStream(true).start();
			p.getInputStream().readAllBytes();
			if (p.waitFor() != 0)
				throw new IOException("keytool failed");
			keyStore = KeyStore.getInstance("PKCS12");
			try (InputStream in = Files.newInputStream(ks.toPath())) {
				keyStore.load(in, "standin".toCharArray());
			}
			ks.delete();
		}
		return keyStore;
	}

	private synchronized SSLContext tls() throws Exception {
		if (tls == null) {
			KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
			kmf.init(keyStore(), "standin".toCharArray());
			tls = SSLContext.getInstance("TLS");
			tls.init(kmf.getKeyManagers(), null, null);
		}
		return tls;
	}

	private void serveTls(Socket s, String tunnelHost) {
		try {
			SSLSocket ssl = (SSLSocket) tls().getSocketFactory().createSocket(s, null, false);
			ssl.setUseClientMode(false);
			serve(ssl, "https", tunnelHost);
		} catch (Exception e) {
			// the client went away
		}
	}

	private void serve(Socket s, String scheme, String tunnelHost) {
		try (Socket socket = s) {
			InputStream in = socket.getInputStream();
			String requestLine = readLine(in);
			if (requestLine == null || requestLine.isEmpty())
				return;
			String[] parts = requestLine.split(" ");
			Map<String, String> headers = new LinkedHashMap<>();
			for (String line; (line = readLine(in)) != null && !line.isEmpty();) {
				int colon = line.indexOf(':');
				if (colon > 0)
					headers.put(line.substring(0, colon).trim().toLowerCase(Locale.ROOT), line.substring(colon + 1).trim());
			}
			OutputStream out = socket.getOutputStream();
			if (parts[0].equals("CONNECT")) {
				out.write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
				out.flush();
				serveTls(socket, parts[1].replaceAll(":\\d+$", ""));
				return;
			}
			URI uri = URI.create(parts[1]);
			String host = uri.getHost() != null ? uri.getHost()
					: tunnelHost != null ? tunnelHost : headers.getOrDefault("host", "").replaceAll(":\\d+$", "");
			String query = uri.getRawQuery();
			int length = Integer.parseInt(headers.getOrDefault("content-length", "0"));
			if (length > 0) {
				// A form POST picks its file as the same fields in a query string would.
				String body = new String(in.readNBytes(length), StandardCharsets.ISO_8859_1);
				query = query == null ? body : query + "&" + body;
			}
			String path = uri.getPath() == null || uri.getPath().isEmpty() ? "/" : uri.getPath();
			if (path.endsWith("/"))
				path += "index";
			File f = new File(new File(root, host.toLowerCase(Locale.ROOT)), path + (query == null || query.isEmpty() ? "" : "?" + query));
			if (f.isFile())
				respond(out, "200 OK", contentType(f), Files.readAllBytes(f.toPath()));
			else
				respond(out, "404 Not Found", "text/plain", ("Not found: " + scheme + "://" + host + parts[1]).getBytes(StandardCharsets.UTF_8));
		} catch (Exception e) {
			// the client went away
		}
	}

	private static void respond(OutputStream out, String status, String type, byte[] body) throws IOException {
		out.write(("HTTP/1.1 " + status + "\r\nContent-Type: " + type + "\r\nContent-Length: " + body.length
				+ "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
		out.write(body);
		out.flush();
	}

	private static String contentType(File f) throws IOException {
		String name = f.getName().replaceAll("\\?.*", "").toLowerCase(Locale.ROOT);
		if (name.endsWith(".jpg") || name.endsWith(".jpeg"))
			return "image/jpeg";
		if (name.endsWith(".png"))
			return "image/png";
		if (name.endsWith(".mp3"))
			return "audio/mpeg";
		String start = new String(Files.readAllBytes(f.toPath()), StandardCharsets.ISO_8859_1).trim();
		if (start.startsWith("<?xml") || start.startsWith("<rss"))
			return "text/xml";
		return start.startsWith("<") ? "text/html; charset=utf-8" : "application/octet-stream";
	}

	private static String readLine(InputStream in) throws IOException {
		ByteArrayOutputStream line = new ByteArrayOutputStream();
		int c;
		while ((c = in.read()) != -1 && c != '\n')
			if (c != '\r')
				line.write(c);
		return c == -1 && line.size() == 0 ? null : line.toString(StandardCharsets.ISO_8859_1);
	}
}
