// Stand-in for the app's backend servers (shared/api.md): one in-memory replacement that answers every host the
// code names (stubs/hosts maps them to 127.0.0.1), http on 127.0.0.1:80 and https on 127.0.0.1:443.
package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.Provider;
import java.security.Security;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Routes /api/… to the Store, serves the static media URLs the parser builds (/user/, /picture/, /video/), the
 * password-reminder page (/auth/passwd) and the Foursquare and Instagram authorize pages (/oauth…).
 */
public class BackendServer implements HttpHandler {

	private static BackendServer instance;

	private final Store store = new Store();
	private HttpServer http;
	private HttpsServer https;

	/**
	 * Starts the server once per JVM (http :80, https :443 on 127.0.0.1). The https key is the PKCS12 keystore at
	 * -Dstubs.keystore (default target/keystore.p12) with password -Dstubs.password (default starpin).
	 */
	public static synchronized BackendServer startOnce() throws Exception {
		if (instance == null) {
			BackendServer s = new BackendServer();
			s.start();
			instance = s;
		}
		return instance;
	}

	/** The README command: starts the server and keeps it running. */
	public static void main(String[] args) throws Exception {
		startOnce();
		System.out.println("backend stand-in: http://127.0.0.1:80 and https://127.0.0.1:443");
		Thread.currentThread().join();
	}

	/** The in-memory data behind the server. */
	public Store store() {
		return store;
	}

	private void start() throws Exception {
		char[] password = System.getProperty("stubs.password", "starpin").toCharArray();
		KeyStore keys = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream(System.getProperty("stubs.keystore", "target/keystore.p12"))) {
			keys.load(in, password);
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(keys, password);
		SSLContext tls = SSLContext.getInstance("TLS");
		tls.init(kmf.getKeyManagers(), null, null);
		// Robolectric puts Conscrypt first among the JVM's providers, and the JDK's TLS tables (built once, at the
		// first handshake) fail with its EC parameters: build them now with the JDK's own providers.
		Provider conscrypt = Security.getProvider("Conscrypt");
		Security.removeProvider("Conscrypt");
		tls.createSSLEngine();
		if (conscrypt != null)
			Security.insertProviderAt(conscrypt, 1);

		ExecutorService pool = Executors.newCachedThreadPool(r -> {
			Thread t = new Thread(r, "backend-stand-in");
			t.setDaemon(true);
			return t;
		});
		// -Dstubs.address: the loopback address that the hosts file names (default 127.0.0.1)
		String address = System.getProperty("stubs.address", "127.0.0.1");
		http = HttpServer.create(new InetSocketAddress(address, 80), 50);
		https = HttpsServer.create(new InetSocketAddress(address, 443), 50);
		https.setHttpsConfigurator(new HttpsConfigurator(tls));
		for (HttpServer s : new HttpServer[] { http, https }) {
			s.createContext("/", this);
			s.setExecutor(pool);
			s.start();
		}
	}

	@Override
	public void handle(HttpExchange ex) throws IOException {
		try {
			byte[] body = ex.getRequestBody().readAllBytes();
			String path = ex.getRequestURI().getRawPath();
			String query = ex.getRequestURI().getRawQuery();
			// PostListActivity appends "&limit=…" to ".../posts/{id}" without a '?': the rest is query too
			int amp = path.indexOf('&');
			if (amp >= 0) {
				query = path.substring(amp + 1) + (query == null ? "" : "&" + query);
				path = path.substring(0, amp);
			}
			Map<String, String> q = Multipart.query(query);
			String method = ex.getRequestMethod();

			if (path.startsWith("/api/")) {
				Map<String, String> fields = new HashMap<String, String>();
				Map<String, byte[]> files = new HashMap<String, byte[]>();
				Multipart.parse(ex.getRequestHeaders().getFirst("Content-Type"), body, fields, files);
				String auth = ex.getRequestHeaders().getFirst("Authorization");
				String token = auth != null && auth.startsWith("Basic ") ? auth.substring(6).trim() : null;
				String answer;
				try {
					answer = store.api(method, path.substring(5), q, fields, files, token);
				} catch (RuntimeException e) {
					e.printStackTrace();
					answer = Store.error("Server error: " + e);
				}
				send(ex, 200, "application/json; charset=utf-8", answer.getBytes(StandardCharsets.UTF_8));
			} else if (path.startsWith("/user/") || path.startsWith("/picture/") || path.startsWith("/video/")) {
				media(ex, path.split("/"));
			} else if (path.equals("/auth/passwd")) {
				String page = "<form method=\"post\" action=\"/auth/passwd\">E-mail: <input name=\"email\" type=\"email\">"
						+ "<input type=\"submit\" value=\"Send\"></form>";
				if (method.equals("POST")) {
					Map<String, String> fields = new HashMap<String, String>();
					Multipart.parse(ex.getRequestHeaders().getFirst("Content-Type"), body, fields, new HashMap<String, byte[]>());
					String email = fields.containsKey("email") ? fields.get("email") : "";
					page = store.passwordReset(email) ? "<p>A password reminder was requested for " + html(email) + ".</p>"
							: "<p>No account uses " + html(email) + ".</p>" + page;
				}
				html(ex, "Password reminder", page);
			} else if (path.startsWith("/oauth") && q.containsKey("redirect_uri")) {
				// Foursquare's /oauth2/authenticate and Instagram's /oauth/authorize/ token flow: back to
				// redirect_uri with the token in the fragment
				ex.getResponseHeaders().set("Location", q.get("redirect_uri") + "#access_token=" + store.oauthToken());
				// Redirects at once to whatever redirect_uri was given, with no sign-in or consent
				// page and no client_id check, unlike the real Foursquare and Instagram authorize
				// endpoints, which ask the user to sign in and approve first.
				ex.sendResponseHeaders(302, -1);
			} else if (path.startsWith("/profile/connect/")) {
				html(ex, "Connected", "<p>You can return to the app.</p>");
			} else {
				send(ex, 404, "text/plain", ("Not found: " + path).getBytes(StandardCharsets.UTF_8));
			}
		} finally {
			ex.close();
		}
	}

	/** /user/{p4}/{id}/100x100.jpg, /picture/{p4}/{id}/{size}.jpg, /video/{p4}/{id}/original.mp4. */
	private void media(HttpExchange ex, String[] seg) throws IOException {
		byte[] data = seg.length == 5 ? store.media(seg[1], seg[3]) : null;
		if (data == null) {
			send(ex, 404, "text/plain", "No such file".getBytes(StandardCharsets.UTF_8));
			return;
		}
		if (!seg[1].equals("video")) {
			boolean png = data.length > 3 && data[1] == 'P' && data[2] == 'N' && data[3] == 'G';
			send(ex, 200, png ? "image/png" : "image/jpeg", data);
			return;
		}
		// video: Content-Length and byte ranges, for streaming players
		ex.getResponseHeaders().set("Accept-Ranges", "bytes");
		String range = ex.getRequestHeaders().getFirst("Range");
		if (range == null || !range.startsWith("bytes=")) {
			send(ex, 200, "video/mp4", data);
			return;
		}
		String[] r = range.substring(6).split(",")[0].trim().split("-", 2);
		long len = data.length, start, end = len - 1;
		if (r[0].isEmpty()) {
			start = Math.max(0, len - Long.parseLong(r[1]));
		} else {
			start = Long.parseLong(r[0]);
			if (r.length > 1 && !r[1].isEmpty()) end = Math.min(end, Long.parseLong(r[1]));
		}
		if (start > end) {
			ex.getResponseHeaders().set("Content-Range", "bytes */" + len);
			ex.sendResponseHeaders(416, -1);
			return;
		}
		ex.getResponseHeaders().set("Content-Range", "bytes " + start + "-" + end + "/" + len);
		byte[] part = new byte[(int) (end - start + 1)];
		System.arraycopy(data, (int) start, part, 0, part.length);
		send(ex, 206, "video/mp4", part);
	}

	private static void html(HttpExchange ex, String title, String body) throws IOException {
		String page = "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + title + "</title></head><body><h1>"
				+ title + "</h1>" + body + "</body></html>";
		send(ex, 200, "text/html; charset=utf-8", page.getBytes(StandardCharsets.UTF_8));
	}

	private static String html(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	private static void send(HttpExchange ex, int status, String type, byte[] data) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(status, data.length == 0 ? -1 : data.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(data);
		}
	}
}
