// Stand-in for the app's server (http://server.example/smartphone/ and the photo host): a small HTTP server on 127.0.0.1 with its own SQLite database.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.Statement;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.Executors;
import java.util.zip.ZipInputStream;

import org.json.JSONArray;

/**
 * サーバの代わり。start() でループバックの空きポートに立ち上げ、
 * System プロパティ jalberel.server / jalberel.media にその URL を入れる。
 * リクエストは1本のデーモンスレッドで順に処理する（DB 接続も1本）。
 */
public class AppServer {

	private static final String API = "/smartphone/";
	private static final String MEDIA = "/media/";
	private static final String CONTROL = "/standin/";

	private static ServerData data;

	/** サーバを起動する。jalberel.server が設定済みなら何もしない。 */
	public static synchronized void start() {
		if (System.getProperty("jalberel.server") != null) {
			return;
		}
		try {
			data = new ServerData(openDatabase());
			final HttpServer server = HttpServer.create(
					new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
			server.createContext(API, AppServer::api);
			server.createContext(MEDIA, AppServer::media);
			server.createContext(CONTROL, AppServer::control);
			server.setExecutor(Executors.newSingleThreadExecutor(r -> {
				Thread t = new Thread(r, "standin-server");
				t.setDaemon(true);
				return t;
			}));
			// HttpServer のディスパッチスレッドは起動したスレッドのデーモン属性を継ぐ
			Thread starter = new Thread(server::start);
			starter.setDaemon(true);
			starter.start();
			starter.join();
			String base = "http://127.0.0.1:" + server.getAddress().getPort();
			System.setProperty("jalberel.server", base + API);
			System.setProperty("jalberel.media", base + MEDIA);
		} catch (Exception e) {
			throw new RuntimeException("server stand-in did not start", e);
		}
	}

	/**
	 * メンテナンス中にする／戻す（getmaintenance が "3" を返す）。テスト用。
	 * サーバを起動した Robolectric サンドボックスの外からも効くよう HTTP で伝える。
	 */
	public static void maintenance(boolean on) {
		start();
		try {
			HttpURLConnection c = (HttpURLConnection) new URL(System.getProperty("jalberel.server")
					.replace(API, CONTROL + "maintenance?on=" + (on ? "1" : "0"))).openConnection();
			if (c.getResponseCode() != 200) {
				throw new IOException("maintenance: " + c.getResponseCode());
			}
			c.disconnect();
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}

	/** メモリ上の DB を作り、seed.sql を流す */
	private static Connection openDatabase() throws Exception {
		Connection db = new org.sqlite.JDBC().connect("jdbc:sqlite::memory:", new Properties());
		InputStream in = AppServer.class.getResourceAsStream("/standin/seed.sql");
		if (in == null) {
			throw new IOException("/standin/seed.sql is not on the classpath");
		}
		BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
		StringBuilder sql = new StringBuilder();
		try (Statement st = db.createStatement()) {
			String line;
			while ((line = reader.readLine()) != null) {
				if (line.trim().startsWith("--")) {
					continue;
				}
				sql.append(line).append('\n');
				if (line.trim().endsWith(";")) {
					st.executeUpdate(sql.toString());
					sql.setLength(0);
				}
			}
		} finally {
			reader.close();
		}
		return db;
	}

	/** /smartphone/<path> への POST */
	private static void api(HttpExchange ex) throws IOException {
		try {
			if (!"POST".equals(ex.getRequestMethod())) {
				reply(ex, 405, "POST only");
				return;
			}
			String path = ex.getRequestURI().getPath().substring(API.length());
			byte[] body = ex.getRequestBody().readAllBytes();
			String type = ex.getRequestHeaders().getFirst("Content-Type");
			if (type != null && type.toLowerCase().startsWith("multipart/form-data")) {
				// GPS の zip アップロード（HttpMultipartRequest）
				if (!path.equals("tduploadgpszip")) {
					reply(ex, 404, "unknown path: " + path);
					return;
				}
				Map<String, byte[]> parts = multipart(body, type);
				byte[] zip = parts.get("zip-upload-file");
				if (zip == null) {
					reply(ex, 400, "no zip-upload-file");
					return;
				}
				String account = text(parts.get("account"));
				String password = text(parts.get("password"));
				reply(ex, 200, data.zipUpload(account, password, unzip(zip)));
				return;
			}
			String json = formField(new String(body, StandardCharsets.UTF_8), "json");
			if (json == null) {
				reply(ex, 400, "no json field");
				return;
			}
			JSONArray req;
			try {
				req = new JSONArray(json);
			} catch (Exception e) {
				reply(ex, 400, "json is not an array");
				return;
			}
			ServerData.Answer answer = data.handle(path, req);
			reply(ex, answer.status, answer.body);
		} catch (Exception e) {
			e.printStackTrace();
			reply(ex, 500, String.valueOf(e));
		}
	}

	/** /standin/maintenance?on=1|0（maintenance() から） */
	private static void control(HttpExchange ex) throws IOException {
		try {
			if (!ex.getRequestURI().getPath().equals(CONTROL + "maintenance")) {
				reply(ex, 404, "unknown control");
				return;
			}
			data.maintenance("on=1".equals(ex.getRequestURI().getQuery()));
			reply(ex, 200, "0");
		} catch (Exception e) {
			e.printStackTrace();
			reply(ex, 500, String.valueOf(e));
		}
	}

	/** /media/<f_photo> の GET */
	private static void media(HttpExchange ex) throws IOException {
		try {
			String name = ex.getRequestURI().getPath().substring(MEDIA.length());
			byte[] photo = data.photo(name);
			if (photo == null) {
				reply(ex, 404, "no such photo");
				return;
			}
			// JDK の URL.getContent() が InputStream を返すよう octet-stream で返す
			ex.getResponseHeaders().set("Content-Type", "application/octet-stream");
			ex.sendResponseHeaders(200, photo.length);
			OutputStream out = ex.getResponseBody();
			out.write(photo);
			out.close();
		} catch (Exception e) {
			e.printStackTrace();
			reply(ex, 500, String.valueOf(e));
		}
	}

	private static void reply(HttpExchange ex, int status, String text) throws IOException {
		byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", "text/plain; charset=UTF-8");
		ex.sendResponseHeaders(status, bytes.length);
		OutputStream out = ex.getResponseBody();
		out.write(bytes);
		out.close();
	}

	/** application/x-www-form-urlencoded の本文から1項目を取り出す */
	private static String formField(String body, String name) {
		for (String pair : body.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0 && URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8).equals(name)) {
				return URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
			}
		}
		return null;
	}

	/** multipart/form-data を name ごとの中身に分ける */
	private static Map<String, byte[]> multipart(byte[] body, String type) {
		Map<String, byte[]> parts = new HashMap<String, byte[]>();
		String boundary = type.substring(type.indexOf("boundary=") + 9).replace("\"", "");
		int semi = boundary.indexOf(';');
		if (semi >= 0) {
			boundary = boundary.substring(0, semi);
		}
		// ISO-8859-1 ならバイトと文字が1対1
		String all = new String(body, StandardCharsets.ISO_8859_1);
		String delimiter = "--" + boundary;
		int pos = all.indexOf(delimiter);
		while (pos >= 0) {
			int start = pos + delimiter.length();
			if (all.startsWith("--", start)) {
				break;
			}
			int next = all.indexOf(delimiter, start);
			if (next < 0) {
				break;
			}
			String part = all.substring(start, next);
			int headerEnd = part.indexOf("\r\n\r\n");
			if (headerEnd >= 0) {
				String headers = part.substring(0, headerEnd);
				String content = part.substring(headerEnd + 4);
				if (content.endsWith("\r\n")) {
					content = content.substring(0, content.length() - 2);
				}
				int n = headers.indexOf("; name=\"");
				if (n >= 0) {
					String name = headers.substring(n + 8, headers.indexOf('"', n + 8));
					parts.put(name, content.getBytes(StandardCharsets.ISO_8859_1));
				}
			}
			pos = next;
		}
		return parts;
	}

	/** zip の最初のファイルを UTF-8 の文字列で返す */
	private static String unzip(byte[] zip) throws IOException {
		ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(zip));
		try {
			if (in.getNextEntry() == null) {
				return "";
			}
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			in.transferTo(out);
			return out.toString(StandardCharsets.UTF_8);
		} finally {
			in.close();
		}
	}

	private static String text(byte[] b) {
		return b == null ? null : new String(b, StandardCharsets.UTF_8);
	}
}
