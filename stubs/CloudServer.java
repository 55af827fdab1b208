/*
 * Stand-in for the device cloud, which can't be had here: its data and root HTTP servers and its
 * TCP command server, in one program. Start: java stubs/CloudServer.java [http port] [appid ...]
 * The SDK reaches the HTTP side as its HTTP proxy (-Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=port),
 * so its own URLs arrive here; the address it answers sends the TCP session to port 39365 here.
 * Each line typed on standard input goes to the connected devices.
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class CloudServer {
	static final int TCP_PORT = 39365;
	static List<String> appIds;
	/** Each registered device's enable value, under its mac. */
	static final Map<String, Integer> devices = new ConcurrentHashMap<>();
	static final List<Socket> connected = new CopyOnWriteArrayList<>();

	public static void main(String[] args) throws Exception {
		int httpPort = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
		appIds = List.of(args).subList(Math.min(1, args.length), args.length);
		HttpServer http = HttpServer.create(new InetSocketAddress(httpPort), 0);
		http.createContext("/device/upload", CloudServer::upload);
		http.createContext("/device", CloudServer::device);
		http.createContext("/server/comm/ip", exchange -> answer(exchange, "", "{\"ip\":\"127.0.0.1\"}"));
		http.start();
		ServerSocket tcp = new ServerSocket(TCP_PORT);
		System.out.println("cloud: HTTP on " + httpPort + ", TCP on " + TCP_PORT + ", appids " + appIds);
		new Thread(() -> acceptDevices(tcp)).start();
		BufferedReader console = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
		for (String line; (line = console.readLine()) != null;) {
			String enable = field(line, "enable");
			if (field(line, "device").equals("command") && !enable.isEmpty()) {
				devices.replaceAll((mac, old) -> Integer.valueOf(enable));
			}
			for (Socket device : connected) {
				send(device, line);
			}
		}
	}

	static void upload(HttpExchange exchange) throws IOException {
		String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		devices.putIfAbsent(field(body, "mac"), 1);
		answer(exchange, body, appIds.contains(field(body, "appid")) ? "{\"result\":0}"
				: "{\"result\":1,\"err_msg\":\"appid_error\"}");
	}

	static void device(HttpExchange exchange) throws IOException {
		String query = exchange.getRequestURI().getQuery();
		String mac = query != null && query.startsWith("mac=") ? query.substring(4) : "";
		answer(exchange, "", "{\"enable\":" + devices.getOrDefault(mac, 1) + "}");
	}

	static void answer(HttpExchange exchange, String body, String json) throws IOException {
		System.out.println("http: " + exchange.getRequestMethod() + " " + exchange.getRequestURI() + " " + body + " -> " + json);
		byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
		exchange.sendResponseHeaders(200, bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}

	static void acceptDevices(ServerSocket tcp) {
		try {
			while (true) {
				Socket device = tcp.accept();
				connected.add(device);
				new Thread(() -> serve(device)).start();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	static void serve(Socket device) {
		String who = device.getRemoteSocketAddress().toString();
		System.out.println("tcp: " + who + " connected");
		try (InputStream in = device.getInputStream()) {
			byte[] buffer = new byte[1024];
			for (int n; (n = in.read(buffer)) > 0;) {
				String text = new String(buffer, 0, n, StandardCharsets.UTF_8);
				System.out.println("tcp: " + who + " sent " + text.replace("\0", "00"));
				if (text.contains("\"mac\"")) {
					send(device, "{\"result\":0,\"response\":\"mac\"}");
				}
			}
		} catch (IOException e) {
			// the device went away
		}
		connected.remove(device);
		System.out.println("tcp: " + who + " disconnected");
	}

	static void send(Socket device, String text) {
		try {
			device.getOutputStream().write(text.getBytes(StandardCharsets.UTF_8));
			device.getOutputStream().flush();
		} catch (IOException e) {
			connected.remove(device);
		}
	}

	/** The value of a JSON string or number field, or "" when there is none. */
	static String field(String json, String name) {
		Matcher m = Pattern.compile("\"" + name + "\"\\s*:\\s*(\"([^\"]*)\"|(-?\\d+))").matcher(json);
		return !m.find() ? "" : m.group(2) != null ? m.group(2) : m.group(3);
	}
}
