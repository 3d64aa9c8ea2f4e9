// Stand-in for the yard server that the navigation screen talks to (http://{serverip}/{projectname}/…).
// It answers from the JSON data file it is started with (layout in the README); nothing is canned.
//   getAllForAndroid?cph=&yardid=       the yard data, with the bills of that car
//   getUnSendBill?cph=&yardid=          {"isTrue": the car has bills not yet sent, "billArray": them}
//   updateBillSendStatus?cph=&yardid=   marks the car's bills sent
//   msgForAndroid.do?method=sendMddwMsg (POST index, cph, mddw)  takes the driver's message
// Start: java -cp <classes + android-all for org.json> yardserver.YardServer <port> <data file>
package yardserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class YardServer {
	private final JSONObject data;
	private final Set<JSONObject> sentBills = new HashSet<>();
	/** Each request taken, as "method query": what the app asked. */
	public final List<String> requests = new CopyOnWriteArrayList<>();
	private HttpServer server;

	public YardServer(String dataFile) throws IOException, JSONException {
		data = new JSONObject(new String(Files.readAllBytes(Paths.get(dataFile)), StandardCharsets.UTF_8));
	}

	/** Listens on this machine's loopback address; port 0 takes a free one. Returns "host:port". */
	public String start(int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", this::handle);
		server.start();
		return "127.0.0.1:" + server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	private void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		Map<String, String> params = parse(exchange.getRequestURI().getRawQuery());
		params.putAll(parse(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
		System.out.println("yard server: " + exchange.getRequestMethod() + " " + path + " " + params);
		requests.add(path.substring(path.lastIndexOf('/') + 1) + " " + params);
		String answer;
		try {
			answer = answer(path.substring(path.lastIndexOf('/') + 1), params).toString();
		} catch (JSONException e) {
			answer = "{\"isTrue\":false,\"errMsg\":" + JSONObject.quote(e.getMessage()) + "}";
		}
		byte[] body = answer.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/json;charset=UTF-8");
		exchange.sendResponseHeaders(answer.startsWith("{") ? 200 : 404, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}

	private synchronized Object answer(String method, Map<String, String> params) throws JSONException {
		String cph = params.get("cph");
		switch (method) {
		case "getAllForAndroid":
			if (!hasYard(params.get("yardid"))) {
				return failure("没有港区" + params.get("yardid") + "的数据");
			}
			JSONObject all = new JSONObject(data.toString());
			all.put("isTrue", true);
			all.put("billArray", bills(cph, false));
			return all;
		case "getUnSendBill":
			JSONArray unsent = bills(cph, true);
			return new JSONObject().put("isTrue", unsent.length() > 0).put("billArray", unsent);
		case "updateBillSendStatus":
			JSONArray bills = bills(cph, true);
			for (int i = 0; i < bills.length(); i++) {
				sentBills.add(bills.getJSONObject(i));
			}
			return new JSONObject().put("isTrue", true);
		case "msgForAndroid.do":
			if (!"sendMddwMsg".equals(params.get("method")) || cph == null || params.get("mddw") == null) {
				return failure("消息不全");
			}
			System.out.println("yard server: message from " + cph + ": " + params.get("index") + " " + params.get("mddw"));
			return new JSONObject().put("isTrue", true);
		default:
			return "no such request: " + method;
		}
	}

	private boolean hasYard(String yardid) throws JSONException {
		JSONArray yards = data.getJSONArray("dcArray");
		for (int i = 0; i < yards.length(); i++) {
			if (yards.getJSONObject(i).get("id").toString().equals(yardid)) {
				return true;
			}
		}
		return false;
	}

	/** The car's bills (a bill with no cph is every car's); only unsent ones when asked. */
	private JSONArray bills(String cph, boolean unsentOnly) throws JSONException {
		JSONArray all = data.getJSONArray("billArray");
		JSONArray result = new JSONArray();
		for (int i = 0; i < all.length(); i++) {
			JSONObject bill = all.getJSONObject(i);
			if ((!bill.has("cph") || bill.getString("cph").equals(cph))
					&& !(unsentOnly && sentBills.contains(bill))) {
				result.put(bill);
			}
		}
		return result;
	}

	private static JSONObject failure(String errMsg) throws JSONException {
		return new JSONObject().put("isTrue", false).put("errMsg", errMsg);
	}

	private static Map<String, String> parse(String query) {
		Map<String, String> params = new HashMap<>();
		if (query != null && !query.isEmpty()) {
			for (String pair : query.split("&")) {
				int eq = pair.indexOf('=');
				if (eq > 0) {
					params.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
							URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
				}
			}
		}
		return params;
	}

	public static void main(String[] args) throws Exception {
		YardServer server = new YardServer(args[1]);
		System.out.println("yard server at " + server.start(Integer.parseInt(args[0])) + " with " + args[1]);
	}
}
