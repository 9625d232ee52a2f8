// Stand-in for the game vendor's account server (not rebuilt): in memory, on a free loopback port.
package example.vendor;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;
import java.util.Scanner;
import java.util.UUID;

import org.json.JSONObject;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * Answers /api/CheckFacebookID (200 with the id's email, or -406 for an unknown id) and
 * /api/Connect (-208 for an email held by another id, else 200 with a new token).
 */
public class VendorServer {
	private final Map<String, String> emails = new HashMap<String, String>();

	/** Starts a server and points the vendor API (system property "bradazo.api") at it. */
	public static HttpServer start() throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/api/", new VendorServer()::handle);
		server.start();
		System.setProperty("bradazo.api", "http://127.0.0.1:" + server.getAddress().getPort());
		return server;
	}

	private void handle(HttpExchange exchange) throws IOException {
		Map<String, String> form = new HashMap<String, String>();
		for (String pair : new Scanner(exchange.getRequestBody(), "UTF-8").useDelimiter("\\A").next().split("&")) {
			String[] field = pair.split("=", 2);
			form.put(field[0], URLDecoder.decode(field[1], "UTF-8"));
		}
		String id = form.get("id");
		String email = form.get("email");
		Map<String, Object> user = new HashMap<String, Object>();
		int code;
		if (exchange.getRequestURI().getPath().endsWith("/CheckFacebookID")) {
			code = emails.containsKey(id) ? 200 : -406;
			if (code == 200) {
				user.put("userEmail", emails.get(id));
			}
		} else if (emails.containsValue(email) && !email.equals(emails.get(id))) {
			code = -208;
		} else {
			emails.put(id, email);
			code = 200;
			user.put("userEmail", email);
			user.put("userToken", UUID.randomUUID().toString());
		}
		Map<String, Object> answer = new HashMap<String, Object>();
		answer.put("resultCode", code);
		answer.put("result", code == 200);
		answer.put("userData", user);
		byte[] body = new JSONObject(answer).toString().getBytes("UTF-8");
		exchange.sendResponseHeaders(200, body.length);
		exchange.getResponseBody().write(body);
		exchange.close();
	}
}
