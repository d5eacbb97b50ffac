/*
 * Stand-in for the two remote services the app calls at api-main.example: the device and account
 * service (/DRAPI/drmgr/...) and the traffic service (/TrafficAPI/trmgr/...). It keeps everything
 * in memory, listens on 127.0.0.1 port 80 and runs with the JDK alone:
 *   java stubs/server/StubServer.java
 * stubs/hosts, given to the JVM as -Djdk.net.hosts.file, points api-main.example at it. The
 * published app versions come from stubs/versions.properties and the radars from
 * stubs/radars.csv. Account sign-in is a plain stand-in: it stores and compares, nothing more.
 */
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

public class StubServer {
	/** A jam or police report is kept this long. */
	static final long REPORT_LIFE_MS = 30 * 60 * 1000;

	public static final Properties versions = new Properties();
	static final List<double[]> radars = new ArrayList<double[]>();
	/** pid to current token, token_id to pid, account name to password. */
	static final Map<String, String> tokens = new ConcurrentHashMap<String, String>();
	static final Map<String, String> tokenIds = new ConcurrentHashMap<String, String>();
	static final Map<String, String> accounts = new ConcurrentHashMap<String, String>();
	static final Map<String, byte[]> tracks = new ConcurrentHashMap<String, byte[]>();
	/** lat, lon, expiry time in ms. */
	static final List<double[]> jams = new ArrayList<double[]>();
	static final List<double[]> police = new ArrayList<double[]>();
	static int nextPid = 1000;
	static HttpServer server;

	public static void main(String[] args) throws IOException {
		start();
		System.out.println("stand-in server on http://127.0.0.1:80");
	}

	/** Starts the server once; a port already taken is taken to be this server, up already. */
	public static synchronized void start() throws IOException {
		if (server != null)
			return;
		try (InputStream in = new FileInputStream("stubs/versions.properties")) {
			versions.load(in);
		}
		for (String line : Files.readAllLines(Paths.get("stubs/radars.csv"))) {
			if (line.isEmpty() || line.startsWith("#"))
				continue;
			String[] f = line.split(",");
			radars.add(new double[] { Double.parseDouble(f[0]), Double.parseDouble(f[1]),
					Double.parseDouble(f[2]), Double.parseDouble(f[3]) });
		}
		try {
			server = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 50);
		} catch (BindException e) {
			return;
		}
		server.createContext("/DRAPI/drmgr/", StubServer::drapi);
		server.createContext("/TrafficAPI/trmgr/", StubServer::traffic);
		server.setExecutor(Executors.newCachedThreadPool());
		server.start();
	}

	static void drapi(HttpExchange ex) throws IOException {
		String[] p = segments(ex, "/DRAPI/drmgr/");
		Map<String, String> form = form(ex);
		String body;
		switch (p[0]) {
		case "vcheck":
			String version = versions.getProperty(p[1]);
			if (version == null) {
				send(ex, 404, "");
				return;
			}
			body = "{\"version\":" + quote(version) + "}";
			break;
		case "appsignup":
			String pid;
			synchronized (StubServer.class) {
				pid = String.valueOf(nextPid++);
			}
			tokens.put(pid, "");
			body = "{\"pid\":" + quote(pid) + "}";
			break;
		case "applogin":
			String token = "-1";
			if (tokens.containsKey(p[1])) {
				token = UUID.randomUUID().toString().replace("-", "");
				tokens.put(p[1], token);
			}
			body = "{\"token\":" + quote(token) + "}";
			break;
		case "reg":
			boolean known = p.length > 1 && tokens.containsKey(p[1]) && form.get("id") != null;
			boolean added = known && accounts.putIfAbsent(form.get("id"), form.get("pw")) == null;
			body = "{\"ret\":" + (added ? 1 : 0) + "}";
			break;
		case "verify":
			body = "{\"ret\":" + (account(form) ? 1 : 0) + "}";
			break;
		case "upload":
			if (!account(form) || !form.containsKey("track")) {
				body = "{\"ret\":0}";
				break;
			}
			tracks.put(form.get("pid") + "/" + form.get("refts"),
					form.get("track").getBytes(StandardCharsets.ISO_8859_1));
			body = "{\"ret\":255}";
			break;
		default:
			send(ex, 404, "");
			return;
		}
		send(ex, 200, body);
	}

	static boolean account(Map<String, String> form) {
		String pw = form.get("id") == null ? null : accounts.get(form.get("id"));
		return pw != null && pw.equals(form.get("pw"));
	}

	static void traffic(HttpExchange ex) throws IOException {
		String[] p = segments(ex, "/TrafficAPI/trmgr/");
		if (p[0].equals("dr_login")) {
			String tokenId = null;
			String token = p.length > 2 ? tokens.get(p[1]) : null;
			if (token != null && !token.isEmpty() && token.equals(p[2])) {
				tokenId = UUID.randomUUID().toString().replace("-", "");
				tokenIds.put(tokenId, p[1]);
			}
			send(ex, 200, "{\"token_id\":" + (tokenId == null ? "null" : quote(tokenId)) + "}");
			return;
		}
		if (p.length < 4 || !tokenIds.containsKey(p[1])) {
			send(ex, 200, "{\"ret\":\"0\"}");
			return;
		}
		double lat = Double.parseDouble(p[2]);
		double lon = Double.parseDouble(p[3]);
		Map<String, String> form = form(ex);
		String body;
		switch (p[0]) {
		case "dr_add":
		case "dr_add_police":
			List<double[]> list = p[0].equals("dr_add") ? jams : police;
			synchronized (list) {
				list.add(new double[] { lat, lon, System.currentTimeMillis() + REPORT_LIFE_MS });
			}
			body = "{\"ret\":\"1\"}";
			break;
		case "dr_get":
			body = "{\"ret\":" + reports(jams, lat, lon, Double.parseDouble(p[4])) + "}";
			break;
		case "dr_get_police":
			body = "{\"ret\":" + reports(police, lat, lon, Double.parseDouble(p[4])) + "}";
			break;
		case "dr_get_mixed":
			body = "{\"radars\":" + radars(lat, lon, number(form, "m_spd")) + ",\"tfc\":"
					+ reports(jams, lat, lon, number(form, "m_tfc")) + ",\"pol\":"
					+ reports(police, lat, lon, number(form, "m_pol")) + "}";
			break;
		default:
			send(ex, 404, "");
			return;
		}
		send(ex, 200, body);
	}

	static double number(Map<String, String> form, String name) {
		return form.containsKey(name) ? Double.parseDouble(form.get(name)) : 0;
	}

	static String reports(List<double[]> list, double lat, double lon, double range) {
		StringBuilder sb = new StringBuilder("[");
		long now = System.currentTimeMillis();
		synchronized (list) {
			for (double[] r : list) {
				if (r[2] <= now || distance(lat, lon, r[0], r[1]) > range)
					continue;
				sb.append(sb.length() > 1 ? "," : "").append("{\"lat\":").append(r[0])
						.append(",\"lon\":").append(r[1]).append(",\"exp_secs\":")
						.append((long) (r[2] - now) / 1000).append("}");
			}
		}
		return sb.append("]").toString();
	}

	static String radars(double lat, double lon, double range) {
		StringBuilder sb = new StringBuilder("[");
		for (double[] r : radars) {
			double d = distance(lat, lon, r[0], r[1]);
			if (d > range)
				continue;
			sb.append(sb.length() > 1 ? "," : "").append("{\"latitude\":").append(r[0])
					.append(",\"longitude\":").append(r[1]).append(",\"direction\":").append((int) r[2])
					.append(",\"speedlimit\":").append((int) r[3]).append(",\"distance\":").append(d)
					.append("}");
		}
		return sb.append("]").toString();
	}

	/** Great-circle distance in metres. */
	static double distance(double lat1, double lon1, double lat2, double lon2) {
		double dLat = Math.toRadians(lat2 - lat1);
		double dLon = Math.toRadians(lon2 - lon1);
		double a = Math.sin(dLat / 2) * Math.sin(dLat / 2) + Math.cos(Math.toRadians(lat1))
				* Math.cos(Math.toRadians(lat2)) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
		return 6371000 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
	}

	/** The path below base split at "/", decoded; a trailing "/" adds nothing. */
	static String[] segments(HttpExchange ex, String base) {
		String[] p = ex.getRequestURI().getRawPath().substring(base.length()).split("/");
		for (int i = 0; i < p.length; i++)
			p[i] = URLDecoder.decode(p[i], StandardCharsets.UTF_8);
		return p;
	}

	/** The fields of a url-encoded or multipart POST body; file parts as ISO-8859-1 text. */
	static Map<String, String> form(HttpExchange ex) throws IOException {
		Map<String, String> form = new HashMap<String, String>();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ex.getRequestBody().transferTo(out);
		String body = out.toString(StandardCharsets.ISO_8859_1);
		String type = ex.getRequestHeaders().getFirst("Content-Type");
		if (type != null && type.startsWith("multipart/form-data")) {
			String boundary = "--" + type.replaceAll(".*boundary=\"?([^\";]+)\"?.*", "$1");
			for (String part : body.split(boundary)) {
				int head = part.indexOf("\r\n\r\n");
				int name = part.indexOf("name=\"");
				if (head < 0 || name < 0 || name > head)
					continue;
				String value = part.substring(head + 4, Math.max(head + 4, part.length() - 2));
				String field = part.substring(name + 6, part.indexOf('"', name + 6));
				form.put(field, part.substring(0, head).contains("filename=") ? value
						: new String(value.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8));
			}
		} else if (!body.isEmpty()) {
			for (String pair : body.split("&")) {
				String[] kv = pair.split("=", 2);
				form.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8),
						kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
			}
		}
		return form;
	}

	static String quote(String s) {
		return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
	}

	static void send(HttpExchange ex, int status, String body) throws IOException {
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
		ex.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
		try (OutputStream os = ex.getResponseBody()) {
			os.write(bytes);
		}
	}
}
