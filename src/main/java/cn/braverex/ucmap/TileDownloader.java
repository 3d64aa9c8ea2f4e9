/*
 * Fetches one tile over HTTP on its own thread: run sends a GET to the stored URL, reads the body
 * into a byte array and passes it with the tile index to the listener. cancel, called from another
 * thread, closes the stream and connection that run shares with it. Any failure prints the stack
 * trace, drops the connection and skips the listener.
 */
package cn.braverex.ucmap;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

// downloads a tile from network

final class TileDownloader extends Thread {
	private String url;
	private TileListener listener;
	private HttpURLConnection connection;
	private InputStream stream;
	private int bufferSize = 1024;
	private int tileIndex;

	TileDownloader(OpenSourceMapLayer layer, String url, int index,
			TileListener caller) {
		this.url = url;
		tileIndex = index;
		listener = caller;
	}

	public void cancel() {
		try {
			if (stream != null)
				stream.close();

			if (connection != null)
				connection.disconnect();
		} catch (Exception e) {
		}
	}

	public void run() {
		try {
			URL u = new URL(url);
			// This is a static setting, so it changes redirect handling for every
			// HttpURLConnection in the JVM.
			HttpURLConnection.setFollowRedirects(true);
			connection = (HttpURLConnection) u.openConnection();
			connection.setRequestMethod("GET");
			connection.setUseCaches(false);
			connection.addRequestProperty("Accept", "*/*");
			connection.addRequestProperty("User-Agent",
					"Mozilla/4.0 (compatible; MSIE)");
			connection.connect();
			if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
				stream = connection.getInputStream();
			} else {
				throw (new IOException("Response code not ok"));
			}
			int size = connection.getContentLength();
			// Without a positive Content-Length the buffer falls back to 256000 bytes.
			if (size <= 0)
				size = 256000;
			
			byte b[] = new byte[size];
			int offset = 0;
			int result = 0;
			// never read past the end of the buffer; stop once it is full
			while ((result = stream.read(b, offset, Math.min(bufferSize, b.length - offset))) > 0) {
				offset += result;
			}

			byte arr[];
			// With no length header and 3000 bytes read, arr becomes a fresh 3000-byte copy; an
			// exact fill reuses b itself.
			if (size == offset) {
				arr = b;
			} else {
				arr = new byte[offset];
				System.arraycopy(b, 0, arr, 0, offset);
			}
			
			if (stream != null)
				stream.close();

			if (connection != null)
				connection.disconnect();
			if (listener != null){
				listener.getPageFinished(arr, tileIndex);
			}
		} catch (Exception e) {
			e.printStackTrace();
			if (connection != null)
				connection.disconnect();
		}
	}
}
