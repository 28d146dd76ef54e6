// Stand-in for the app's server: what each path of http://server.example/smartphone/ does, computed from the stand-in's SQLite database.
package standin;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * パスごとの処理。リクエストは [{"account":…,"password":…}, {…}, …]。
 * 認証できないとき（アカウント・パスワード違い、退会済み）はどのパスも "1" を返す。
 */
class ServerData {

	/** HTTP ステータスと本文 */
	static class Answer {
		final int status;
		final String body;

		Answer(int status, String body) {
			this.status = status;
			this.body = body;
		}
	}

	private final Connection db;

	ServerData(Connection db) {
		this.db = db;
	}

	Answer handle(String path, JSONArray req) throws Exception {
		JSONObject account = req.optJSONObject(0);
		long user = account == null ? -1 : userId(str(account, "account"), str(account, "password"));
		if (user < 0) {
			return ok("1");
		}
		// 1リクエスト1トランザクション：途中で失敗した書き込みは残さない
		db.setAutoCommit(false);
		try {
			Answer answer = answer(path, user, req);
			db.commit();
			return answer;
		} catch (Exception e) {
			db.rollback();
			throw e;
		} finally {
			db.setAutoCommit(true);
		}
	}

	private Answer answer(String path, long user, JSONArray req) throws Exception {
		switch (path) {
		case "userauth":
			return ok(userauth(user, req.optJSONObject(1)));
		case "setting":
			return ok(setting());
		case "getreqdata":
			return getreqdata(req.optJSONObject(1));
		case "userprofile":
			return ok(userprofile(user, req.optJSONObject(1)));
		case "withdrawal":
			update("update mt_user set f_enable = 0, f_updatetime = ? where f_id = ?", now(), user);
			return ok("0");
		case "getmaintenance":
			return ok("1".equals(settingValue("f_maintenance")) ? "3" : "0");
		case "gettripid":
			return ok(tripId(user, "1"));
		case "gettripidv2":
			return ok(tripId(user, "2"));
		case "tdupload":
			return ok(tdupload(user, req.optJSONObject(1), req.optJSONArray(2)));
		case "tduploadgps":
			return ok(storeGps(user, req.optJSONArray(1)));
		case "tddelete":
			return ok(update("update mt_trip set f_enable = 0, f_updatetime = ? where f_id = ? and f_userid = ? and f_enable = 1",
					now(), str(req.optJSONObject(1), "tripid"), user) == 1 ? "0" : "3");
		case "gpsinfo":
			return ok(gpsinfo(str(req.optJSONObject(1), "tripid")));
		case "pcupload":
			return ok(pcupload(user, req.optJSONObject(1)));
		case "pcdelete":
			return ok(update("update mt_photo_comment set f_enable = 0, f_updatetime = ? where f_id = ? and f_userid = ? and f_enable = 1",
					now(), str(req.optJSONObject(1), "commentid"), user) == 1 ? "0" : "3");
		default:
			return new Answer(404, "unknown path: " + path);
		}
	}

	/** zip で届いた GPS 行 [{account,password}, [行…]]。tduploadgps と同じ。認証はフォームの account/password */
	String zipUpload(String account, String password, String json) throws Exception {
		JSONArray req = new JSONArray(json);
		if (account != null && password != null) {
			req.put(0, new JSONObject().put("account", account).put("password", password));
		}
		return handle("tduploadgps", req).body;
	}

	/** メンテナンス中の切替（f_maintenance "1" で getmaintenance が "3"） */
	void maintenance(boolean on) throws SQLException {
		update("update mt_setting set f_maintenance = ? where f_id = 1", on ? "1" : "0");
	}

	/** pcupload で保存した写真 */
	byte[] photo(String name) throws SQLException {
		try (PreparedStatement ps = db.prepareStatement("select f_data from mt_media where f_name = ?")) {
			ps.setString(1, name);
			try (ResultSet rs = ps.executeQuery()) {
				return rs.next() ? rs.getBytes(1) : null;
			}
		}
	}

	// ---- 各パス ----

	/** [{…}, {App_version, DB_version, OS, pushkey}]。0: 正常 2: アプリが古い（mt_setting.f_min_app_version 未満） */
	private String userauth(long user, JSONObject p) throws Exception {
		String app = str(p, "App_version");
		String min = settingValue("f_min_app_version");
		if (app.matches("\\d+") && min.matches("\\d+") && Long.parseLong(app) < Long.parseLong(min)) {
			return "2";
		}
		// プッシュキーが来なければ前の値のまま
		String pushKey = str(p, "pushkey").isEmpty() ? null : str(p, "pushkey");
		update("update mt_user set f_app_version = ?, f_db_version = ?, f_os = ?, f_pushkey = coalesce(?, f_pushkey), f_lastlogin = ? where f_id = ?",
				app, str(p, "DB_version"), str(p, "OS"), pushKey, now(), user);
		return "0";
	}

	private String setting() throws Exception {
		JSONObject o = new JSONObject();
		o.put("electricpower", settingValue("f_electricpower"));
		o.put("accuracy", settingValue("f_accuracy"));
		return new JSONArray().put(o).toString();
	}

	/** 送られた SELECT を読み取り専用で実行し、列名をキーにした行の配列を返す */
	private Answer getreqdata(JSONObject p) throws Exception {
		String sql = str(p, "sql").trim();
		if (!sql.regionMatches(true, 0, "select", 0, 6)) {
			return new Answer(400, "only a SELECT is run");
		}
		try (Statement st = db.createStatement()) {
			st.execute("PRAGMA query_only = ON");
		}
		try (Statement st = db.createStatement(); ResultSet rs = st.executeQuery(sql)) {
			return ok(rows(rs).toString());
		} catch (SQLException e) {
			System.err.println("standin getreqdata: " + e.getMessage() + " : " + sql);
			return new Answer(400, String.valueOf(e.getMessage()));
		} finally {
			try (Statement st = db.createStatement()) {
				st.execute("PRAGMA query_only = OFF");
			}
		}
	}

	/** 0: 正常 3: ニックネーム重複 4: メールアドレスの形式違い 5: メールアドレス重複（退会したアカウントの分も使えない） */
	private String userprofile(long user, JSONObject p) throws Exception {
		String nickname = entered(str(p, "nickname"));
		String email = entered(str(p, "email"));
		String birthday = str(p, "birthday");
		if (!birthday.matches("\\d{8}")) {
			birthday = "";
		}
		if (nickname.length() > 0 && count("select count(*) from mt_user where f_nickname = ? and f_id <> ?", nickname, user) > 0) {
			return "3";
		}
		if (email.length() > 0 && !email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) {
			return "4";
		}
		if (email.length() > 0 && count("select count(*) from mt_user where f_email1 = ? and f_id <> ?", email, user) > 0) {
			return "5";
		}
		String now = now();
		update("update mt_user set f_nickname = ?, f_email1 = ?, f_updatetime = ? where f_id = ?", nickname, email, now, user);
		if (count("select count(*) from mt_user_manager where f_userid = ?", user) == 0) {
			update("insert into mt_user_manager (f_userid, f_createtime) values (?, ?)", user, now);
		}
		update("update mt_user_manager set f_birthday = ?, f_sex = ?, f_chousa = ?, f_public_comment = ?, f_updatetime = ? where f_userid = ?",
				birthday, str(p, "sex"), str(p, "chousa"), str(p, "public_comment"), now, user);
		return "0";
	}

	/** トリップ ID を予約する（tdupload までは履歴に出ない） */
	private String tripId(long user, String version) throws Exception {
		String now = now();
		update("insert into mt_trip (f_userid, f_version, f_createtime, f_updatetime, f_enable) values (?, ?, ?, ?, 0)",
				user, version, now, now);
		JSONObject o = new JSONObject();
		o.put("id", String.valueOf(lastId()));
		o.put("gpssec", settingValue("f_gpssec"));
		return new JSONArray().put(o).toString();
	}

	/** [{…}, {トリップ}, [移動…]]。0: 正常 3: 本人のトリップ ID でない */
	private String tdupload(long user, JSONObject t, JSONArray moves) throws Exception {
		String id = str(t, "id");
		if (count("select count(*) from mt_trip where f_id = ? and f_userid = ?", id, user) == 0) {
			return "3";
		}
		String now = now();
		update("update mt_trip set f_researchid = ?, f_movegoal = ?, f_start_date = ?, f_start_code = ?, f_end_date = ?, f_end_code = ?,"
				+ " f_android_ios = ?, f_os = ?, f_appversion = ?, f_carrier = ?, f_updatetime = ?, f_enable = 1 where f_id = ?",
				str(t, "researchid"), str(t, "movegoal"), str(t, "start_date"), str(t, "start_code"), str(t, "end_date"),
				str(t, "end_code"), str(t, "android_ios"), str(t, "os"), str(t, "appversion"), str(t, "carrier"), now, id);
		update("delete from mt_moving where f_tripid = ?", id);
		for (int i = 0; moves != null && i < moves.length(); i++) {
			JSONObject m = moves.getJSONObject(i);
			update("insert into mt_moving (f_tripid, f_move_access, f_move_change, f_nextshisetsu, f_createtime, f_updatetime, f_enable)"
					+ " values (?, ?, ?, ?, ?, ?, 1)",
					id, str(m, "move_access"), str(m, "move_change"), str(m, "nextshisetsu"), now, now);
		}
		return "0";
	}

	/** GPS 行 [{tripid,time,lat,lon,accuracy,altitude,speed,provider}…] を保存。0: 正常 3: 本人のトリップでない行がある */
	private String storeGps(long user, JSONArray rows) throws Exception {
		Set<String> trips = new HashSet<String>();
		for (int i = 0; rows != null && i < rows.length(); i++) {
			String trip = str(rows.getJSONObject(i), "tripid");
			if (trips.add(trip) && count("select count(*) from mt_trip where f_id = ? and f_userid = ?", trip, user) == 0) {
				return "3";
			}
		}
		String now = now();
		for (int i = 0; rows != null && i < rows.length(); i++) {
			JSONObject g = rows.getJSONObject(i);
			update("insert into mt_gpsinfo (f_tripid, f_time, f_lat, f_lon, f_accuracy, f_altitude, f_speed, f_provider, f_createtime, f_updatetime, f_enable)"
					+ " values (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, 1)",
					str(g, "tripid"), str(g, "time"), str(g, "lat"), str(g, "lon"), str(g, "accuracy"),
					str(g, "altitude"), str(g, "speed"), str(g, "provider"), now, now);
		}
		return "0";
	}

	/**
	 * 地図用の点の並び。出発点（最初の GPS 位置、出発施設と最初の移動手段）、時刻順の GPS 位置・
	 * 移動手段の変更（その時刻の直前の位置）・コメント、到着点（最後の GPS 位置、到着施設）。
	 * 移動手段のない点は f_move_access "99"・f_move_icon "0"、到着点は f_move_access "0"。
	 */
	private String gpsinfo(String tripId) throws Exception {
		List<JSONObject> gps = query("select f_time, f_lat, f_lon from mt_gpsinfo where f_tripid = ? and f_enable = 1 order by f_time, f_id", tripId);
		List<JSONObject> trip = query("select f_start_date, f_start_code, f_end_date, f_end_code from mt_trip where f_id = ?", tripId);
		JSONArray points = new JSONArray();
		if (gps.isEmpty() || trip.isEmpty()) {
			return points.toString();
		}
		List<JSONObject> moves = query("select mv.f_move_access, mv.f_move_change, mv.f_nextshisetsu, md.f_name, md.f_icon, st.f_name_chu"
				+ " from mt_moving mv left join mt_mode_ver2 md on mv.f_move_access = md.f_id left join mt_shisetsu st on mv.f_nextshisetsu = st.f_id"
				+ " where mv.f_tripid = ? and mv.f_enable = 1 order by mv.f_move_change, mv.f_id", tripId);
		List<JSONObject> comments = query("select f_id, f_datetime, f_lat, f_lon, f_comment, f_photo from mt_photo_comment"
				+ " where f_tripid = ? and f_enable = 1 order by f_datetime, f_id", tripId);
		JSONObject t = trip.get(0);
		JSONObject first = gps.get(0);
		JSONObject last = gps.get(gps.size() - 1);

		// 出発点
		JSONObject start = point(first, t.isNull("f_start_date") || str(t, "f_start_date").isEmpty() ? str(first, "f_time") : str(t, "f_start_date"));
		start.put("f_place_name", placeName(str(t, "f_start_code")));
		if (!moves.isEmpty()) {
			mode(start, moves.get(0));
		}
		points.put(start);

		// 途中の点を時刻順に
		List<JSONObject> middle = new ArrayList<JSONObject>();
		for (JSONObject g : gps) {
			middle.add(point(g, str(g, "f_time")));
		}
		for (int i = 1; i < moves.size(); i++) {
			JSONObject m = moves.get(i);
			JSONObject at = first;
			for (JSONObject g : gps) {
				if (str(g, "f_time").compareTo(str(m, "f_move_change")) <= 0) {
					at = g;
				}
			}
			JSONObject change = point(at, str(m, "f_move_change"));
			mode(change, m);
			change.put("f_place_name", str(m, "f_name_chu"));
			middle.add(change);
		}
		for (JSONObject c : comments) {
			JSONObject p = point(c, str(c, "f_datetime"));
			p.put("f_commentid", str(c, "f_id"));
			p.put("f_photoflg", str(c, "f_photo").isEmpty() ? "0" : "1");
			p.put("f_comment", str(c, "f_comment"));
			middle.add(p);
		}
		middle.sort((a, b) -> str(a, "f_time").compareTo(str(b, "f_time")));
		for (JSONObject p : middle) {
			points.put(p);
		}

		// 到着点
		JSONObject goal = point(last, str(t, "f_end_date").isEmpty() ? str(last, "f_time") : str(t, "f_end_date"));
		goal.put("f_place_name", placeName(str(t, "f_end_code")));
		goal.put("f_move_access", "0");
		points.put(goal);
		return points.toString();
	}

	/** [{…}, {tripid,datetime,lat,lon,place,comment,base64,public}]。写真は /media/<f_photo> で返す */
	private String pcupload(long user, JSONObject p) throws Exception {
		String pub = str(p, "public");
		if (!pub.equals("0") && !pub.equals("1")) {
			// 指定がなければプロフィールの「コメント公開」に従う
			List<JSONObject> um = query("select f_public_comment from mt_user_manager where f_userid = ?", user);
			pub = um.isEmpty() ? "0" : str(um.get(0), "f_public_comment");
		}
		String now = now();
		update("insert into mt_photo_comment (f_userid, f_tripid, f_datetime, f_lat, f_lon, f_comment, f_place, f_photo, f_public, f_createtime, f_updatetime, f_enable)"
				+ " values (?, ?, ?, ?, ?, ?, ?, '', ?, ?, ?, 1)",
				user, str(p, "tripid"), str(p, "datetime"), str(p, "lat"), str(p, "lon"), str(p, "comment"), str(p, "place"), pub, now, now);
		long id = lastId();
		String base64 = str(p, "base64");
		if (base64.length() > 0) {
			byte[] photo = Base64.getMimeDecoder().decode(base64);
			boolean jpeg = photo.length > 1 && (photo[0] & 0xff) == 0xff && (photo[1] & 0xff) == 0xd8;
			String name = "comment" + id + (jpeg ? ".jpg" : ".png");
			try (PreparedStatement ps = db.prepareStatement("insert into mt_media (f_name, f_data) values (?, ?)")) {
				ps.setString(1, name);
				ps.setBytes(2, photo);
				ps.executeUpdate();
			}
			update("update mt_photo_comment set f_photo = ? where f_id = ?", name, id);
		}
		return "0";
	}

	// ---- 下請け ----

	/** 有効な利用者の f_id。見つからなければ -1 */
	private long userId(String account, String password) throws Exception {
		List<JSONObject> u = query("select f_id from mt_user where f_account = ? and f_password = ? and f_enable = 1",
				account, sha256(password));
		return u.isEmpty() ? -1 : Long.parseLong(str(u.get(0), "f_id"));
	}

	private static String sha256(String s) throws Exception {
		byte[] d = MessageDigest.getInstance("SHA-256").digest(s.getBytes(StandardCharsets.UTF_8));
		StringBuilder hex = new StringBuilder();
		for (byte b : d) {
			hex.append(String.format("%02x", b & 0xff));
		}
		return hex.toString();
	}

	private String settingValue(String column) throws Exception {
		List<JSONObject> s = query("select " + column + " from mt_setting where f_id = 1");
		return s.isEmpty() ? "" : str(s.get(0), column);
	}

	private String placeName(String code) throws Exception {
		List<JSONObject> s = query("select f_name_chu from mt_shisetsu where f_id = ?", code);
		return s.isEmpty() ? "" : str(s.get(0), "f_name_chu");
	}

	/** 地図の点（移動手段・コメントなし） */
	private static JSONObject point(JSONObject at, String time) throws JSONException {
		JSONObject p = new JSONObject();
		p.put("f_lat", str(at, "f_lat"));
		p.put("f_lon", str(at, "f_lon"));
		p.put("f_time", time);
		p.put("f_commentid", "0");
		p.put("f_photoflg", "0");
		p.put("f_comment", "");
		p.put("f_place_name", "");
		p.put("f_move_access", "99");
		p.put("f_move_name", "");
		p.put("f_move_icon", "0");
		return p;
	}

	private static void mode(JSONObject p, JSONObject move) throws JSONException {
		p.put("f_move_access", str(move, "f_move_access"));
		p.put("f_move_name", str(move, "f_name"));
		p.put("f_move_icon", str(move, "f_icon").isEmpty() ? "0" : str(move, "f_icon"));
	}

	/** 「未入力」は空として扱う */
	private static String entered(String s) {
		return s.equals("未入力") ? "" : s.trim();
	}

	/** JSON の値（無い・null は ""） */
	private static String str(JSONObject o, String key) {
		return o == null || o.isNull(key) ? "" : o.optString(key, "");
	}

	private static String now() {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
	}

	private long lastId() throws SQLException {
		return count("select last_insert_rowid()");
	}

	/** 1行目1列目の数値 */
	private long count(String sql, Object... args) throws SQLException {
		try (PreparedStatement ps = db.prepareStatement(sql)) {
			bind(ps, args);
			try (ResultSet rs = ps.executeQuery()) {
				return rs.next() ? rs.getLong(1) : 0;
			}
		}
	}

	private int update(String sql, Object... args) throws SQLException {
		try (PreparedStatement ps = db.prepareStatement(sql)) {
			bind(ps, args);
			return ps.executeUpdate();
		}
	}

	private List<JSONObject> query(String sql, Object... args) throws Exception {
		try (PreparedStatement ps = db.prepareStatement(sql)) {
			bind(ps, args);
			try (ResultSet rs = ps.executeQuery()) {
				JSONArray a = rows(rs);
				List<JSONObject> list = new ArrayList<JSONObject>();
				for (int i = 0; i < a.length(); i++) {
					list.add(a.getJSONObject(i));
				}
				return list;
			}
		}
	}

	private static void bind(PreparedStatement ps, Object[] args) throws SQLException {
		for (int i = 0; i < args.length; i++) {
			ps.setObject(i + 1, args[i]);
		}
	}

	/** 行を列名キーのオブジェクトにする（値は文字列、NULL は null） */
	private static JSONArray rows(ResultSet rs) throws SQLException, JSONException {
		ResultSetMetaData md = rs.getMetaData();
		JSONArray a = new JSONArray();
		while (rs.next()) {
			JSONObject o = new JSONObject();
			for (int i = 1; i <= md.getColumnCount(); i++) {
				String v = rs.getString(i);
				o.put(md.getColumnLabel(i), v == null ? JSONObject.NULL : v);
			}
			a.put(o);
		}
		return a;
	}

	private static Answer ok(String body) {
		return new Answer(200, body);
	}
}
