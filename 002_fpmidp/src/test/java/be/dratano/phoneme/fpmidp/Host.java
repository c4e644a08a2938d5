/*
 * A local HttpServer on a free loopback port answers each request path from files, with 404 for
 * unknown paths. The JVM's http proxy properties point at it, so any http URL opened through the
 * standard URL classes reaches it whatever its host. close clears those properties and stops the
 * server, so use it in try-with-resources. The static helpers cover the data directory, the hash
 * name ConsoleActivity gives a downloaded jar, file reads and writes, and waiting on the main
 * looper.
 */
package be.dratano.phoneme.fpmidp;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;

import org.robolectric.RuntimeEnvironment;

/** Test helper: the web (a local server behind the JVM's proxy settings), data dir files, waiting. */
class Host implements AutoCloseable {
	final Map<String, byte[]> files = new HashMap<>();
	private final HttpServer server;

	Host() throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", ex -> {
			byte[] body = files.get(ex.getRequestURI().getPath());
			// A length of -1 sends no body, which is the 404 case.
			ex.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
			if (body != null) ex.getResponseBody().write(body);
			ex.close();
		});
		server.start();
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", "" + server.getAddress().getPort());
	}

	public void close() {
		System.clearProperty("http.proxyHost");
		System.clearProperty("http.proxyPort");
		server.stop(0);
	}

	static String dir() {
		return RuntimeEnvironment.getApplication().getApplicationInfo().dataDir;
	}

	static String hash(String url) {
		return Integer.toHexString(url.hashCode());
	}

	static File write(String name, String text) throws IOException {
		return Files.writeString(new File(dir(), name).toPath(), text).toFile();
	}

	static String read(String path) throws IOException {
		return Files.readString(new File(path).toPath());
	}

	// Runs the main looper until c gives a value other than null or false (5 s at most)
	static <T> T await(Callable<T> c) throws Exception {
		for (int i = 0; i < 50; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			T v = c.call();
			// Boolean false counts like null, so a condition can return a plain boolean.
			if (v != null && !Boolean.FALSE.equals(v)) return v;
			Thread.sleep(100);
		}
		fail("timed out");
		return null;
	}
}
