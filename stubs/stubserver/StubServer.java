/*
 * Loads a pipe-separated data file once in start, sorting its lines by their first field into
 * stock rows, announcements, the status row and the STI row, then serves every path through one
 * synchronized handler. The handler merges query and form-body parameters (body values win on
 * equal keys) and picks a reply by path, answering 404 for any other path. Alerts are kept per
 * imei in insertion order, with requests lacking an imei sharing the empty key. The alert and
 * token accessors read that state under the same lock.
 */
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stub of the app's backend (www.stockserver.example and www.stockfeed.example), which can't
 * be had here: it serves the stocks, quotes, STI value, announcements and server message of
 * data.txt beside it, and keeps each device's alerts and registration id while it runs.
 * Run: java stubs/stubserver/StubServer.java [port] [data file]
 */
public class StubServer {
	final List<String[]> stocks = new ArrayList<>();
	final List<String> announcements = new ArrayList<>();
	final Map<String, Map<String, String[]>> alerts = new HashMap<>();
	final Map<String, String> tokens = new HashMap<>();
	String[] status, sti;
	HttpServer http;

	public static void main(String[] args) throws IOException {
		StubServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 80,
				args.length > 1 ? args[1] : "stubs/stubserver/data.txt");
		Runtime.getRuntime().addShutdownHook(new Thread(s::stop));
	}

	public static StubServer start(int port, String dataFile) throws IOException {
		StubServer s = new StubServer();
		for (String line : Files.readAllLines(Paths.get(dataFile))) {
			String[] f = line.split("\\|", -1);
			if (f[0].equals("stock"))
				s.stocks.add(f);
			else if (f[0].equals("announce"))
				s.announcements.add(f[1]);
			else if (f[0].equals("status"))
				s.status = f;
			else if (f[0].equals("sti"))
				s.sti = f;
		}
		s.http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		s.http.createContext("/", s::handle);
		s.http.start();
		return s;
	}

	public void stop() {
		http.stop(0);
	}

	/** The stored alert of a device for a code: low, high, volume, wantMsg; null if none. */
	public synchronized String[] alert(String imei, String code) {
		return alerts.getOrDefault(imei, new HashMap<>()).get(code);
	}

	public synchronized String token(String imei) {
		return tokens.get(imei);
	}

	synchronized void handle(HttpExchange ex) throws IOException {
		Map<String, String> p = params(ex.getRequestURI().getRawQuery());
		p.putAll(params(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1)));
		String path = ex.getRequestURI().getPath();
		String imei = p.getOrDefault("imei", "");
		Map<String, String[]> mine = alerts.computeIfAbsent(imei, k -> new LinkedHashMap<>());
		StringBuilder out = new StringBuilder();
		String type = "text/html";
		switch (path) {
		case "/share/android_synchronise.php":
			type = "text/xml";
			out.append("<alerts><status><Code>").append(xml(status[2])).append("</Code><vol>")
					.append(status[1]).append("</vol></status>");
			for (Map.Entry<String, String[]> a : mine.entrySet()) {
				String[] v = a.getValue();
				out.append("<stock><Code>").append(xml(a.getKey())).append("</Code><low>").append(v[0])
						.append("</low><high>").append(v[1]).append("</high><vol>").append(v[2])
						.append("</vol><msg>").append(v[3]).append("</msg></stock>");
			}
			out.append("</alerts>");
			break;
		case "/share/getprice.php":
			type = "text/plain";
			String now = new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date());
			for (String[] s : stocks) {
				out.append('<').append(s[2]).append(">|").append(now);
				for (int i = 4; i < s.length; i++)
					out.append('|').append(s[i]);
				out.append("|\n");
			}
			out.append("<~sti>|").append(now).append('|').append(sti[1]).append('|').append(sti[2]).append("|\n");
			break;
		case "/share/msgtoday.php":
			type = "text/plain";
			out.append(String.join(":", announcements));
			break;
		case "/share/android_getallstocks.php":
			type = "text/xml";
			out.append("<stocks>");
			for (String[] s : stocks)
				out.append("<stock><pk>").append(s[1]).append("</pk><name>").append(xml(s[3]))
						.append("</name><code>").append(xml(s[2])).append("</code></stock>");
			out.append("</stocks>");
			break;
		case "/share/android_updatenotification.php":
			mine.put(p.get("code"), new String[] { p.get("low"), p.get("high"), p.get("volume"), p.get("wantMsg") });
			out.append("OK");
			break;
		case "/share/android_deletenotification.php":
			mine.remove(p.get("code"));
			out.append("OK");
			break;
		case "/share/android_updatetoken.php":
			tokens.put(imei, p.get("regID"));
			out.append("OK");
			break;
		case "/share/alertlog.php":
			out.append("<html><body><h3>Fired alerts</h3><ul>");
			for (String[] s : stocks) {
				String[] a = mine.get(s[2]);
				if (a == null)
					continue;
				double last = Double.parseDouble(s[4]), low = Double.parseDouble(a[0]), high = Double.parseDouble(a[1]);
				int vol = Integer.parseInt(a[2]);
				if (high > 0 && last >= high)
					out.append("<li>").append(xml(s[3])).append(": ").append(s[4]).append(" reached the high target ").append(a[1]).append("</li>");
				if (low > 0 && last <= low)
					out.append("<li>").append(xml(s[3])).append(": ").append(s[4]).append(" reached the low target ").append(a[0]).append("</li>");
				if (vol > 0 && Integer.parseInt(s[9]) >= vol)
					out.append("<li>").append(xml(s[3])).append(": volume ").append(s[9]).append(" reached the target ").append(a[2]).append("</li>");
			}
			out.append("</ul></body></html>");
			break;
		case "/share/faq/index.php":
			out.append("<html><body><h3>SG Stock Alert FAQ</h3><p>Set a high, low or volume target on a counter"
					+ " and an alert is pushed to this device when the price or volume reaches it.</p><p>Device: ")
					.append(xml(p.getOrDefault("regID", ""))).append("</p></body></html>");
			break;
		case "/share/STIChart.php":
			out.append("<html><body><h3>STI</h3><p>").append(sti[1]).append(" (").append(sti[2])
					.append(")</p></body></html>");
			break;
		default:
			ex.sendResponseHeaders(404, -1);
			ex.close();
			return;
		}
		byte[] body = out.toString().getBytes(StandardCharsets.ISO_8859_1);
		ex.getResponseHeaders().set("Content-Type", type + "; charset=iso-8859-1");
		ex.sendResponseHeaders(200, body.length);
		try (OutputStream os = ex.getResponseBody()) {
			os.write(body);
		}
	}

	static Map<String, String> params(String query) {
		Map<String, String> p = new HashMap<>();
		if (query != null && !query.isEmpty())
			for (String kv : query.split("&")) {
				int i = kv.indexOf('=');
				p.put(URLDecoder.decode(i < 0 ? kv : kv.substring(0, i), StandardCharsets.ISO_8859_1),
						i < 0 ? "" : URLDecoder.decode(kv.substring(i + 1), StandardCharsets.ISO_8859_1));
			}
		return p;
	}

	static String xml(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}
}
