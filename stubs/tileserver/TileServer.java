// Stand-in for the web tile server that the map engine's tile layers download from
// (OpenSourceMapLayer, TileCacheLoader; addresses made by cn.braverex.ucmap.TileUrlBuilder:
// <base>/<serverId>/<level>/<col>/<row>.png). It serves the files of the folder it is started with
// by their path under it; anything else is 404.
// Start: java -cp target/classes tileserver.TileServer <port> <folder>
package tileserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class TileServer {
	private final File folder;
	/** The path of each request taken. */
	public final List<String> requests = new CopyOnWriteArrayList<>();
	private HttpServer server;

	public TileServer(String folder) {
		this.folder = new File(folder);
	}

	/** Listens on this machine's loopback address; port 0 takes a free one. Returns "http://host:port". */
	public String start(int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", this::handle);
		server.start();
		return "http://127.0.0.1:" + server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	private void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		requests.add(path);
		File file = new File(folder, path);
		if (path.contains("..") || !file.isFile()) {
			exchange.sendResponseHeaders(404, -1);
		} else {
			byte[] body = Files.readAllBytes(file.toPath());
			exchange.getResponseHeaders().set("Content-Type", "image/png");
			exchange.sendResponseHeaders(200, body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		}
		exchange.close();
	}

	public static void main(String[] args) throws Exception {
		TileServer server = new TileServer(args[1]);
		System.out.println("tile server at " + server.start(Integer.parseInt(args[0])) + " with " + args[1]);
	}
}
