/*
 * Serves two paths from a local HTTP server, a 204800-byte body on /big and a 2-byte body
 * elsewhere, and queues both in one ImageCache batch; a StatsListener then shows that the big
 * entry ends with no data while the small one after it still loads.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import java.net.InetSocketAddress;
import java.util.Vector;

import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

/** Loads through the account server's batch proxy (ImageCache.downloadBatch). */
public class ImageCacheTest {

	@Test
	public void aBodyOf200KbFailsAloneAndTheNextEntryOfItsBatchStillLoads() throws Exception {
		Emulator.start();
		HttpServer site = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
		site.createContext("/", ex -> {
			// The body size depends only on the path: /big gets 200 * 1024 = 204800 zero bytes,
			// and any other path gets 2.
			byte[] body = new byte[ex.getRequestURI().getPath().equals("/big") ? 200 * 1024 : 2];
			ex.sendResponseHeaders(200, body.length);
			ex.getResponseBody().write(body);
			ex.close();
		});
		site.start();
		final Vector heard = new Vector();
		StatsListener l = new StatsListener() {
			public void loadFinished(ImageCache c) {
				// Records the last path segment and the byte count, so the expected list reads
				// "/big 0" for the failed load.
				heard.addElement(c.url.substring(c.url.lastIndexOf('/')) + " " + c.data.length);
			}
		};
		try {
			String base = "http://localhost:" + site.getAddress().getPort();
			// the worker's processPending holds this lock: both entries go in one batch
			synchronized (ImageCache.class) {
				ImageCache.getWithOptions(base + "/big", null, null, true, true).addListener(l);
				ImageCache.getWithOptions(base + "/small", null, null, true, true).addListener(l);
			}
			// Both entries report to the listener, the failed one included.
			Emulator.waitFor(() -> heard.size() == 2);
			assertEquals("[/big 0, /small 2]", heard.toString());
		} finally {
			site.stop(0);
		}
	}
}
