/*
 * Stand-in for the app's own servers and for the platform HTTP APIs its code calls. JDK only
 * (com.sun.net.httpserver). The build compiles it, starts it before the tests and waits for it
 * ("java LocalServer wait"); stubs/hosts points every host the code names at 127.0.0.1, port 80
 * serves http and port 443 https (keystore made by the build, password changeit). If the ports
 * are taken (a server of an earlier run) it exits quietly and leaves that one serving.
 * All state is in memory, seeded from seed.txt; the update check reads update.json (dataDir).
 *   oauth.example                  login (info = sdkEncrypt(name&SHA256HEX(pwd)&emi), i.e. the
 *                                  hex of each UTF-8 byte XOR 0x5A, as stubs/dcn_encrypt makes
 *                                  it), captcha after 3 wrong passwords, phone check, SMS code,
 *                                  phone register, QQ/WeChat/Sina callbacks, del_token;
 *   my.gameportal.example          member info and update;  tools.example /userhead/get;
 *   tools.service.gameportal.example  avatar upload;
 *   h5sdk.gameportal.example       real-name config/state/save, update check, the update APK;
 *   api.weibo.com, upload.api.weibo.com  OAuth token, users/show, statuses (posts kept);
 *   api.weixin.qq.com              sns/oauth2/access_token (openid = "wx_" + code), sns/userinfo.
 * par_sig is checked the way the native stand-in makes it: 64-bit FNV-1a over the values
 * joined by '|', as hex. Tests read and steer the state under /debug/ on any host (see debug()).
 * Usage: java LocalServer <keystore.jks> <dataDir> [logFile]   |   java LocalServer wait
 */
import com.sun.net.httpserver.*;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.*;
import java.net.*;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.*;
import java.util.concurrent.Executors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;
import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class LocalServer implements HttpHandler {
	static final Charset U = StandardCharsets.UTF_8;
	static final SecureRandom RND = new SecureRandom();
	static final String APPID = "YOUR_APP_ID", SIGN = "签名校验失败", JSON = "application/json;charset=UTF-8";
	/** 3x5 pixel digits for the captcha picture, row by row, top bit first. */
	static final int[] FONT = {0x7b6f, 0x2c97, 0x73e7, 0x73cf, 0x5bc9, 0x79cf, 0x79ef, 0x7252, 0x7bef, 0x7bcf};

	static class Acct {
		long mid;
		String name, hash, nick, phone = "", emi = rnd(16), umid = rnd(8), quote = "", realName = "", idCard = "", birthday = "", city = "", hobby = "";
		/** rn: real-name need (0 none, 1 must, 2 optional); op: -1 never sent, 0 rejected, 1 done. */
		int gender, rn, op = -1;
		byte[] head;
	}

	static class Rep {
		int st; String type; byte[] b;
		Rep(int st, String type, byte[] b) { this.st = st; this.type = type; this.b = b; }
	}

	/** A value that is already JSON. */
	static class Raw {
		String s;
		Raw(String s) { this.s = s; }
		public String toString() { return s; }
	}

	final Path dir;
	final byte[] defaultHead, apk;
	Map<String, Acct> names, opens, tokens;
	Map<Long, Acct> mids;
	Map<String, String> sms, vcodes, wbTokens, wxTokens;
	Map<String, Integer> wrongs;
	Set<String> passed;
	List<String> delLog, posts;
	int realNameCfg;
	boolean captcha, noLog;
	int updateVersion, updateStatus, failStatus;
	String fail;
	long nextMid;
	/** Send JSON text as plain UTF-8 rather than \\u escapes (set?utf8=1). */
	static boolean utf8;

	LocalServer(Path dir) throws IOException {
		this.dir = dir;
		BufferedImage img = new BufferedImage(96, 96, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = img.createGraphics();
		g.setColor(new Color(0x4a90d9));
		g.fillRect(0, 0, 96, 96);
		defaultHead = png(img);
		ByteArrayOutputStream bo = new ByteArrayOutputStream();
		try (ZipOutputStream z = new ZipOutputStream(bo)) {
			z.putNextEntry(new ZipEntry("README.txt"));
			z.write("Update package served by stubs/server/LocalServer.\n".getBytes(U));
		}
		apk = bo.toByteArray();
		reset();
	}

	/** Forgets everything and loads seed.txt again. */
	void reset() throws IOException {
		names = new HashMap<>(); opens = new HashMap<>(); tokens = new HashMap<>(); mids = new HashMap<>();
		sms = new HashMap<>(); vcodes = new HashMap<>(); wbTokens = new HashMap<>(); wxTokens = new HashMap<>();
		wrongs = new HashMap<>(); passed = new HashSet<>(); delLog = new ArrayList<>(); posts = new ArrayList<>();
		realNameCfg = 3; captcha = false; nextMid = 10001; updateVersion = 0; updateStatus = 0; fail = null; utf8 = false; noLog = false;
		for (String line : Files.readAllLines(dir.resolve("seed.txt"), U)) {
			String[] f = line.trim().split("\\s+");
			if (f.length < 3 || f[0].startsWith("#")) continue;
			if (f[0].equals("config")) {
				if (f[1].equals("realname")) realNameCfg = Integer.parseInt(f[2]);
				if (f[1].equals("captcha")) captcha = f[2].equals("1");
				continue;
			}
			Acct a = create(f[0], sha(f[1]), f[2]);
			if (f.length > 3) a.rn = Integer.parseInt(f[3]);
			if (f.length > 4) a.phone = f[4];
		}
		log("[state] " + names.keySet() + " realname=" + realNameCfg + " captcha=" + captcha);
	}

	Acct create(String name, String hash, String nick) {
		Acct a = new Acct();
		a.mid = nextMid++;
		a.name = name == null ? "u" + a.mid : name;
		a.hash = hash;
		a.nick = nick;
		names.put(a.name, a);
		mids.put(a.mid, a);
		log("[account] new " + a.name + " mid=" + a.mid);
		return a;
	}

	public void handle(HttpExchange x) throws IOException {
		Rep r;
		URI u = x.getRequestURI();
		String p = u.getRawPath() == null ? "/" : u.getRawPath();
		// "//api/..." reaches us parsed as an authority
		if (u.getScheme() == null && u.getRawAuthority() != null) p = "//" + u.getRawAuthority() + p;
		p = p.replaceAll("/{2,}", "/");
		String host = String.valueOf(x.getRequestHeaders().getFirst("Host")).replaceAll(":\\d+$", "").toLowerCase();
		try {
			Map<String, String> q = query(u.getRawQuery());
			Map<String, byte[]> files = new HashMap<>();
			byte[] body = x.getRequestBody().readAllBytes();
			String ct = String.valueOf(x.getRequestHeaders().getFirst("Content-Type"));
			if (ct.startsWith("multipart/")) multipart(ct, body, q, files);
			else if (ct.contains("urlencoded")) query(new String(body, U)).forEach(q::putIfAbsent);
			Object o;
			synchronized (this) {
				o = route(host, p, x.getRequestMethod().equals("POST"), q, files);
			}
			r = o instanceof Rep ? (Rep) o : o == null ? new Rep(404, JSON, err(404, "not found").getBytes(U))
					: new Rep(200, JSON, o.toString().getBytes(U));
		} catch (Exception e) {
			e.printStackTrace();
			r = new Rep(500, JSON, err(500, String.valueOf(e)).getBytes(U));
		}
		String shown = r.type.startsWith("image") || r.b.length > 400 ? r.b.length + " bytes" : new String(r.b, U);
		log(x.getRequestMethod() + " " + host + p + (u.getRawQuery() == null ? "" : "?" + u.getRawQuery())
				+ " -> " + r.st + " " + shown);
		x.getResponseHeaders().set("Content-Type", r.type);
		x.sendResponseHeaders(r.st, r.b.length);
		x.getResponseBody().write(r.b);
		x.close();
	}

	Object route(String host, String p, boolean post, Map<String, String> q, Map<String, byte[]> files) throws IOException {
		if (p.startsWith("/debug/")) return debug(p.substring(7), q);
		if ((host + p).equals(fail)) return new Rep(failStatus, JSON, new byte[0]);
		if (host.endsWith("api.weibo.com")) return weibo(p, post, q, files);
		if (host.equals("api.weixin.qq.com")) return weixin(p, q);
		switch (host + p) {
		case "oauth.example/auth2/api/user/login": return login(q);
		case "oauth.example/auth2/api/vcode/get": return vcode(String.valueOf(q.get("key")));
		case "oauth.example/auth2/api/user/checkRegAccountValid": return checkAccount(q);
		case "oauth.example/auth2/api/common/sendSms": return sendSms(q);
		case "oauth.example/auth2/api/user/verifyRegisterAccount": return register(q);
		case "oauth.example/auth2/del_token": return delToken(q.get("access_token"));
		case "oauth.example/auth2/oauth/qq/callback": return third("qq", q);
		case "oauth.example/auth2/oauth/wx/callback": return third("wx", q);
		case "oauth.example/auth2/oauth/sina/callback": return third("sina", q);
		case "my.gameportal.example/api/member/info.json": return info(q);
		case "my.gameportal.example/api/member/update.json": return post ? update(q) : err(405, "POST only");
		case "tools.example/userhead/get": {
			Acct a = mids.get(lng(q.get("mid")));
			byte[] b = a != null && a.head != null ? a.head : defaultHead;
			return new Rep(200, type(b), b);
		}
		case "tools.service.gameportal.example/userhead/upload": return upload(post, q, files);
		case "h5sdk.gameportal.example/tinyGame/checkRealName": return checkRealName(q);
		case "h5sdk.gameportal.example/tinyGame/saveRealName": return saveRealName(q);
		case "h5sdk.gameportal.example/api/sdk/checkUpdate": {
			String vc = q.get("version_code");
			if (vc == null || !vc.matches("\\d+")) return err(400, "version_code 错误");
			String t = new String(Files.readAllBytes(dir.resolve("update.json")), U).trim();
			if (updateVersion > 0) t = t.replaceFirst("\"version_code\":\\s*\\d+", "\"version_code\": " + updateVersion)
					.replaceFirst("\"update_status\":\\s*\\d+", "\"update_status\": " + updateStatus);
			if (noLog) t = t.replaceFirst("\"update_log\"", "\"no_log\"");
			return "{\"code\":200,\"msg\":\"ok\"," + t.substring(t.indexOf('{') + 1);
		}
		}
		if (host.equals("h5sdk.gameportal.example") && p.endsWith(".apk"))
			return new Rep(200, "application/vnd.android.package-archive", apk);
		return null;
	}

	// ---- accounts (oauth.example) ----

	Object login(Map<String, String> q) {
		String info = unhex(q.get("info"));
		int i = info == null ? -1 : info.lastIndexOf('&'), j = i < 1 ? -1 : info.lastIndexOf('&', i - 1);
		if (j < 0) return err(1000, "参数错误");
		if (!sig(q, APPID, true, q.get("info"))) return err(1001, SIGN);
		String name = info.substring(0, j), hash = info.substring(j + 1, i), emi = info.substring(i + 1);
		int w = wrongs.getOrDefault(name, 0);
		String v = q.get("vcode");
		if (w >= 3 && !vcodeOk(name, v)) return captcha(name, v == null ? "请输入验证码" : "验证码错误");
		Acct a = names.get(name);
		if (a == null || !(hash.length() > 0 && hash.equalsIgnoreCase(a.hash) || emi.equals(a.emi))) {
			wrongs.put(name, ++w);
			return w >= 3 ? captcha(name, "密码错误次数过多，请输入验证码") : err(110, "用户名或密码错误");
		}
		wrongs.remove(name);
		return session(a, "登录成功");
	}

	String session(Acct a, String msg) {
		String t = rnd(16);
		tokens.put(t, a);
		return obj("code", 200, "msg", msg, "score_code", 0, "mid", a.mid, "emi", a.emi, "umid", a.umid,
				"access_token", t, "refresh_token", rnd(16));
	}

	String captcha(String key, String msg) {
		return obj("code", 2001, "msg", msg, "vcode_url", "http://oauth.example/auth2/api/vcode/get?key=" + URLEncoder.encode(key, U));
	}

	/** One try per picture: the answer is used up whatever is sent. */
	boolean vcodeOk(String key, String v) {
		String ans = vcodes.remove(key);
		return v != null && v.trim().equalsIgnoreCase(ans);
	}

	/** A new picture: 8 distinct digit keys, the answer is 4 of them. */
	String vcode(String key) throws IOException {
		List<Integer> keys = new ArrayList<>();
		for (int i = 0; i < 10; i++) keys.add(i);
		Collections.shuffle(keys, RND);
		keys = keys.subList(0, 8);
		List<Integer> pick = new ArrayList<>(keys);
		Collections.shuffle(pick, RND);
		StringBuilder ans = new StringBuilder();
		BufferedImage img = new BufferedImage(112, 46, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = img.createGraphics();
		g.setColor(new Color(0xf4f1e6));
		g.fillRect(0, 0, 112, 46);
		for (int n = 0; n < 4; n++) {
			int d = pick.get(n), x0 = 8 + n * 26, y0 = 4 + RND.nextInt(8);
			ans.append(d);
			g.setColor(new Color(RND.nextInt(0x90), RND.nextInt(0x90), RND.nextInt(0x90)));
			for (int b = 0; b < 15; b++)
				if ((FONT[d] >> (14 - b) & 1) != 0) g.fillRect(x0 + b % 3 * 6, y0 + b / 3 * 6, 6, 6);
		}
		g.setColor(Color.GRAY);
		for (int n = 0; n < 3; n++) g.drawLine(0, RND.nextInt(46), 112, RND.nextInt(46));
		vcodes.put(key, ans.toString());
		log("[vcode] " + key + " answer " + ans + " keys " + keys);
		return obj("success", true, "image", Base64.getEncoder().encodeToString(png(img)),
				"selectionCode", keys.toString().replace(" ", ""));
	}

	Object checkAccount(Map<String, String> q) {
		String acc = txt(q.get("account")), type = q.get("account_type");
		if (!sig(q, APPID, true, q.get("account"), type)) return err(1001, SIGN);
		if ("2".equals(type) ? !isPhone(acc) : acc.isEmpty()) return err(1004, "账号格式不正确");
		return byAccount(acc) != null ? err(1005, "该账号已注册") : err(200, "账号可以注册");
	}

	Object sendSms(Map<String, String> q) {
		String ph = txt(q.get("phone"));
		if (!sig(q, "6566", true, q.get("phone"), q.get("action"))) return err(1001, SIGN);
		if (!isPhone(ph)) return err(1004, "手机号格式不正确");
		if ("1".equals(q.get("action")) && byAccount(ph) != null) return err(1005, "该手机号已注册");
		String code = String.format("%06d", RND.nextInt(1000000));
		sms.put(ph, code);
		log("[sms] " + ph + " code " + code);
		return err(200, "验证码已发送");
	}

	Object register(Map<String, String> q) {
		String ph = txt(q.get("phone")), pwd = q.get("pwd"), vc = q.get("vcode");
		if (!sig(q, "6566", true, q.get("phone"), vc, pwd)) return err(1001, SIGN);
		if (!isPhone(ph)) return err(1004, "手机号格式不正确");
		if (byAccount(ph) != null) return err(1005, "该手机号已注册");
		if (vc == null || !vc.equals(sms.get(ph))) return err(1007, "短信验证码错误");
		if (pwd == null || pwd.length() < 6 || pwd.length() > 16) return err(1008, "密码长度应为6-16位");
		String rn = txt(q.get("realName")), id = txt(q.get("IdCard"));
		boolean ok = !rn.isEmpty() && isId(id);
		if (realNameCfg == 1 && !ok) return err(3049, "请填写真实姓名和正确的身份证号");
		sms.remove(ph);
		Acct a = create(ph, sha(pwd), "用户" + ph.substring(7));
		a.phone = ph;
		a.rn = realNameCfg == 3 ? 0 : realNameCfg;
		if (ok) realName(a, rn, id);
		return session(a, "注册成功");
	}

	/** QQ / WeChat / Sina: find or create the account of that openid. */
	Object third(String plat, Map<String, String> q) {
		String oid = txt(q.get("openid")), key = plat + ":" + oid, v = q.get("vcode");
		if (oid.isEmpty()) return err(1002, "缺少openid");
		if (!plat.equals("wx") && !sig(q, APPID, false, q.get("openid"))) return err(1001, SIGN);
		if (captcha && !passed.contains(key)) {
			if (!vcodeOk(key, v)) return captcha(key, v == null ? "请输入验证码" : "验证码错误");
			passed.add(key);
		}
		Acct a = opens.get(key);
		int rn = a != null ? (a.op == 1 ? 0 : a.rn) : realNameCfg == 3 ? 0 : realNameCfg;
		String name = txt(q.get("realName")), id = txt(q.get("IdCard"));
		boolean ok = !name.isEmpty() && isId(id);
		if (rn != 0 && !ok && !(rn == 2 && "1".equals(q.get("realInfoOptional"))))
			return err(rn == 1 ? 3049 : 3050, !id.isEmpty() ? "实名认证提交失败"
					: rn == 1 ? "根据国家规定，请先完成实名认证" : "请完成实名认证，也可以跳过");
		if (a == null) {
			a = create(null, null, txt(q.get("nick")));
			names.remove(a.name);
			a.name = plat + "_" + a.mid;
			if (a.nick.isEmpty()) a.nick = a.name;
			String gd = txt(q.get("gender"));
			a.gender = gd.matches("男|m|1") ? 1 : gd.matches("女|f|2") ? 2 : 0;
			a.rn = rn;
			names.put(a.name, a);
			opens.put(key, a);
		}
		if (ok) realName(a, name, id);
		passed.remove(key);
		return session(a, "登录成功");
	}

	Object delToken(String t) {
		Acct a = tokens.remove(t);
		delLog.add(obj("access_token", t, "mid", a == null ? 0 : a.mid, "valid", a != null));
		return a == null ? err(403, "token无效") : err(200, "已退出");
	}

	// ---- member info, avatar (my.gameportal.example, tools*) ----

	Acct auth(String mid, String token) {
		Acct a = tokens.get(token);
		return a != null && String.valueOf(a.mid).equals(mid) ? a : null;
	}

	Object info(Map<String, String> q) {
		Acct a = auth(q.get("mid"), q.containsKey("token") ? q.get("token") : q.get("access_token"));
		if (a == null) return err(403, "登录已失效，请重新登录");
		return obj("code", 200, "msg", "ok", "member", new Raw(obj("areaId", 0, "birthday", a.birthday, "city", a.city,
				"gender", a.gender, "hobby", a.hobby, "money", 0, "quote", a.quote, "mid", a.mid, "level", 1,
				"levelName", "Lv1", "nickName", a.nick, "phone", a.phone, "score", 0, "userName", a.name)));
	}

	Object update(Map<String, String> q) {
		Acct a = auth(q.get("mid"), q.get("token"));
		if (a == null) return err(403, "登录已失效，请重新登录");
		String n = q.get("nick_name"), s = q.get("quote");
		if (n == null && s == null) return err(1000, "参数错误");
		if (n != null && n.trim().isEmpty()) return err(1010, "昵称不能为空");
		if (n != null && n.trim().length() > 16) return err(1011, "昵称不能超过16个字");
		if (s != null && s.length() > 70) return err(1012, "签名不能超过70个字");
		if (n != null) a.nick = n.trim();
		if (s != null) a.quote = s;
		return err(200, "修改成功");
	}

	Object upload(boolean post, Map<String, String> q, Map<String, byte[]> files) {
		Acct a = auth(q.get("mid"), q.get("access_token"));
		byte[] f = files.get("file");
		if (a == null) return obj("code", 403, "errorInfo", "登录已失效，请重新登录");
		if (!post || f == null || f.length == 0) return obj("code", 400, "errorInfo", "没有收到图片");
		if (type(f) == null) return obj("code", 415, "errorInfo", "图片格式不支持");
		a.head = f;
		return obj("code", 200, "errorInfo", "");
	}

	// ---- real name (h5sdk.gameportal.example) ----

	Object checkRealName(Map<String, String> q) {
		if ("2".equals(q.get("type"))) return obj("code", 200, "realNameStatus", realNameCfg);
		Acct a = mids.get(lng(q.get("mid")));
		if (a == null) return err(404, "用户不存在");
		return obj("code", 200, "realNameStatus", a.rn == 0 ? 3 : a.rn, "realNameOperation", a.op);
	}

	Object saveRealName(Map<String, String> q) {
		Acct a = mids.get(lng(q.get("mid")));
		String n = txt(q.get("realName")), id = txt(q.get("idCard"));
		if (a == null) return err(404, "用户不存在");
		if (n.isEmpty() || !isId(id)) {
			a.op = 0;
			return err(1013, "姓名或身份证号不正确");
		}
		realName(a, n, id);
		return err(200, "实名认证成功");
	}

	void realName(Acct a, String n, String id) {
		a.realName = n;
		a.idCard = id;
		a.op = 1;
	}

	// ---- Weibo ----

	Object weibo(String p, boolean post, Map<String, String> q, Map<String, byte[]> files) {
		if (p.equals("/oauth2/access_token")) return post ? wbToken(q) : wbErr(405, 10021, "HTTP METHOD is not suported for this request", p);
		// Weibo tokens stay valid here until reset, whatever expires_in said, whereas real Weibo
		// access tokens expire.
		String uid = wbTokens.get(q.get("access_token"));
		if (uid == null) return wbErr(401, 21332, "invalid_access_token", p);
		if (p.equals("/2/users/show.json")) {
			String u = q.containsKey("uid") ? q.get("uid") : uid;
			// Any numeric uid gets a made-up profile here (screen_name "wb_" + uid, gender m),
			// where the Weibo API answers with that user's own data or an error for an unknown
			// uid.
			return u.matches("\\d{1,18}") ? wbUser(u) : wbErr(400, 10017, "parameter (uid)'s value invalid", p);
		}
		if (!p.matches("/2/statuses/(update|upload|upload_url_text)\\.json")) return null;
		if (!post) return wbErr(405, 10021, "HTTP METHOD is not suported for this request", p);
		String st = String.valueOf(q.get("status")).trim(), url = "", pic = "";
		double w = 0;
		for (char c : st.toCharArray()) w += c < 128 ? 0.5 : 1;
		if (!q.containsKey("status") || st.isEmpty()) return wbErr(400, 20008, "content is null", p);
		if (w > 140) return wbErr(400, 20012, "Text too long, please input text less than 140 characters!", p);
		if (p.contains("upload.json")) {
			byte[] f = files.get("pic");
			if (f == null) return wbErr(400, 10016, "miss required parameter (pic)", p);
			if (type(f) == null) return wbErr(400, 20005, "unsupported image type, only suport JPG, GIF, PNG", p);
			pic = type(f) + ", " + f.length + " bytes";
		} else if (p.contains("url_text")) {
			url = txt(q.get("url"));
			if (url.isEmpty()) return wbErr(400, 10016, "miss required parameter (url)", p);
		}
		long id = 4100000000000000L + posts.size() + 1;
		String at = new SimpleDateFormat("EEE MMM dd HH:mm:ss Z yyyy", Locale.US).format(new Date());
		posts.add(obj("id", id, "uid", uid, "api", p, "status", st, "url", url, "pic", pic, "visible", q.get("visible"), "created_at", at));
		return obj("created_at", at, "id", id, "idstr", "" + id, "text", st, "user", new Raw(wbUser(uid)));
	}

	Object wbToken(Map<String, String> q) {
		String c = txt(q.get("code"));
		for (String k : new String[] {"client_id", "client_secret", "redirect_uri"})
			if (txt(q.get(k)).isEmpty()) return wbErr(400, 21323, "miss " + k, "/oauth2/access_token");
		if (!"authorization_code".equals(q.get("grant_type"))) return wbErr(400, 21324, "unsupported_grant_type", "/oauth2/access_token");
		if (c.isEmpty()) return wbErr(400, 21325, "invalid_grant", "/oauth2/access_token");
		// Any non-empty code is accepted and client_secret only has to be present, and the uid
		// comes from the code's hash, so the same code always yields the same uid (1000000000 +
		// (hashCode & 0x7fffffff)); the Weibo OAuth endpoint instead checks code and secret and
		// returns the authorizing user's uid.
		String t = "2.00" + rnd(12), uid = String.valueOf(1000000000L + (c.hashCode() & 0x7fffffffL));
		wbTokens.put(t, uid);
		return obj("access_token", t, "remind_in", "2592000", "expires_in", 2592000, "uid", uid);
	}

	String wbUser(String uid) {
		return obj("id", Long.parseLong(uid), "idstr", uid, "screen_name", "wb_" + uid, "name", "wb_" + uid,
				"gender", "m", "location", "", "description", "");
	}

	Rep wbErr(int st, int code, String msg, String p) {
		return new Rep(st, JSON, obj("error", msg, "error_code", code, "request", p).getBytes(U));
	}

	// ---- WeChat ----

	Object weixin(String p, Map<String, String> q) {
		if (p.equals("/sns/oauth2/access_token")) {
			// The app secret is never checked and any non-empty code can be exchanged any number
			// of times, giving openid "wx_" + code, whereas the WeChat API requires the secret and
			// accepts each code once.
			String c = txt(q.get("code")), t = rnd(16);
			if (txt(q.get("appid")).isEmpty()) return obj("errcode", 40013, "errmsg", "invalid appid");
			if (c.isEmpty()) return obj("errcode", 40029, "errmsg", "invalid code");
			if (!"authorization_code".equals(q.get("grant_type"))) return obj("errcode", 40002, "errmsg", "invalid grant_type");
			wxTokens.put(t, c);
			return obj("access_token", t, "expires_in", 7200, "refresh_token", rnd(16), "openid", "wx_" + c,
					"scope", "snsapi_userinfo", "unionid", "un_" + c);
		}
		// Only these two WeChat endpoints exist here; other paths, such as the WeChat
		// refresh_token endpoint, fall through to a 404.
		if (!p.equals("/sns/userinfo")) return null;
		// These tokens never expire here, despite expires_in 7200, while WeChat access tokens
		// lapse after that many seconds.
		String c = wxTokens.get(q.get("access_token"));
		if (c == null) return obj("errcode", 40001, "errmsg", "invalid credential, access_token is invalid");
		if (!("wx_" + c).equals(q.get("openid"))) return obj("errcode", 40003, "errmsg", "invalid openid");
		// The profile is built from the code (nickname = code) with a fixed sex of 1, not taken
		// from a user's account as WeChat does.
		return obj("openid", "wx_" + c, "nickname", c, "sex", 1, "language", "zh_CN", "province", "", "city", "",
				"country", "CN", "headimgurl", "", "privilege", new Raw("[]"), "unionid", "un_" + c);
	}

	// ---- for tests ----

	/**
	 * sms?phone= (the code sent), vcode?name= (answer of the newest picture; name is the login
	 * name, or "qq:"/"wx:"/"sina:" + openid), del_token (tokens logged out), weibo (posts),
	 * account?name=|mid=|phone=|platform=&openid=, profile?mid=&gender=&birthday=&city=&hobby=, token?access_token=, weibo_token?code= (a Weibo
	 * token as the OAuth exchange gives it), set?realname=1|2|3&captcha=0|1&update=N&force=0|1 (register
	 * real-name config; captcha on every third-party login; the newest version the update check offers),
	 * set?fail=host/path&fail_status=N (that address answers N, 500 unless given, with an empty body; fail= ends it),
	 * set?utf8=1 (JSON text in plain UTF-8), set?log=0 (the update check sends no update_log), reset (seed.txt again).
	 */
	Object debug(String what, Map<String, String> q) throws IOException {
		switch (what) {
		case "sms": return obj("phone", q.get("phone"), "code", sms.get(q.get("phone")));
		case "vcode": return obj("name", q.get("name"), "answer", vcodes.get(q.get("name")), "wrong", wrongs.getOrDefault(q.get("name"), 0));
		case "del_token": return obj("deleted", new Raw(delLog.toString()));
		case "weibo": return obj("posts", new Raw(posts.toString()));
		case "token": {
			Acct a = tokens.get(q.get("access_token"));
			return obj("valid", a != null, "mid", a == null ? 0 : a.mid);
		}
		case "weibo_token": return wbToken(Map.of("client_id", "debug", "client_secret", "debug", "redirect_uri", "debug",
				"grant_type", "authorization_code", "code", txt(q.get("code"))));
		case "set":
			if (q.containsKey("realname")) realNameCfg = Integer.parseInt(q.get("realname"));
			if (q.containsKey("captcha")) captcha = q.get("captcha").equals("1");
			if (q.containsKey("update")) updateVersion = Integer.parseInt(q.get("update"));
			if (q.containsKey("force")) updateStatus = Integer.parseInt(q.get("force"));
			if (q.containsKey("utf8")) utf8 = q.get("utf8").equals("1");
			if (q.containsKey("log")) noLog = q.get("log").equals("0");
			if (q.containsKey("fail")) { fail = q.get("fail"); failStatus = Integer.parseInt(q.getOrDefault("fail_status", "500")); }
			return obj("realname", realNameCfg, "captcha", captcha, "update", updateVersion);
		case "reset": reset(); return obj("reset", true);
		case "profile": { // what the i.example profile pages would change
			Acct a = mids.get(lng(q.get("mid")));
			if (a == null) return obj("exists", false);
			a.gender = Integer.parseInt(q.getOrDefault("gender", "" + a.gender));
			a.birthday = q.getOrDefault("birthday", a.birthday); a.city = q.getOrDefault("city", a.city); a.hobby = q.getOrDefault("hobby", a.hobby);
			return obj("exists", true, "mid", a.mid);
		}
		case "account": {
			Acct a = q.containsKey("name") ? names.get(q.get("name")) : q.containsKey("mid") ? mids.get(lng(q.get("mid")))
					: q.containsKey("phone") ? byAccount(q.get("phone")) : opens.get(q.get("platform") + ":" + q.get("openid"));
			if (a == null) return obj("exists", false);
			return obj("exists", true, "mid", a.mid, "name", a.name, "nickName", a.nick, "phone", a.phone, "gender", a.gender,
					"quote", a.quote, "realNameStatus", a.rn == 0 ? 3 : a.rn, "realNameOperation", a.op, "realName", a.realName,
					"idCard", a.idCard, "emi", a.emi, "tokens", Collections.frequency(tokens.values(), a),
					"avatarBytes", a.head == null ? 0 : a.head.length, "avatarType", a.head == null ? null : type(a.head));
		}
		}
		return null;
	}

	// ---- helpers ----

	Acct byAccount(String acc) {
		for (Acct a : mids.values()) if (a.name.equals(acc) || a.phone.equals(acc)) return a;
		return null;
	}

	/** par_sig = FNV-1a 64 over version|cid|ss|pf|appid|sov|di[|sinfo]|more..., as stubs/dcn_encrypt signs. */
	boolean sig(Map<String, String> q, String appid, boolean sinfo, String... more) {
		List<String> v = new ArrayList<>(Arrays.asList(q.get("version"), q.get("cid"), q.get("ss"), q.get("pf"), appid, q.get("sov"), q.get("di")));
		if (sinfo) v.add(q.get("sinfo"));
		v.addAll(Arrays.asList(more));
		long h = 1469598103934665603L; // FNV_OFFSET of dcn_encrypt.c
		for (byte c : String.join("|", v).getBytes(U)) {
			h ^= c & 0xff;
			h *= 0x100000001b3L;
		}
		String want = String.format("%016x", h);
		if (want.equals(q.get("par_sig"))) return true;
		log("[par_sig] expected " + want + " over " + v);
		return false;
	}

	static String unhex(String s) {
		if (s == null || !s.matches("([0-9a-fA-F]{2})*")) return null;
		byte[] b = new byte[s.length() / 2];
		for (int i = 0; i < b.length; i++) b[i] = (byte) (Integer.parseInt(s.substring(2 * i, 2 * i + 2), 16) ^ 0x5A);
		return new String(b, U);
	}

	static boolean isPhone(String s) { return s.matches("1[3-9]\\d{9}"); }

	static boolean isId(String s) { return s.matches("\\d{17}[\\dXx]"); }

	static String txt(String s) { return s == null || s.equals("null") ? "" : s.trim(); }

	static long lng(String s) { return s != null && s.matches("\\d{1,18}") ? Long.parseLong(s) : -1; }

	static String type(byte[] b) {
		String h = new String(b, 0, Math.min(b.length, 12), StandardCharsets.ISO_8859_1);
		return h.startsWith("\u00ff\u00d8") ? "image/jpeg" : h.startsWith("\u0089PNG") ? "image/png"
				: h.startsWith("GIF8") ? "image/gif" : h.startsWith("RIFF") && h.endsWith("WEBP") ? "image/webp" : null;
	}

	static String rnd(int n) {
		byte[] b = new byte[n];
		RND.nextBytes(b);
		StringBuilder s = new StringBuilder();
		for (byte c : b) s.append(String.format("%02x", c));
		return s.toString();
	}

	static String sha(String s) {
		try {
			StringBuilder o = new StringBuilder();
			for (byte c : MessageDigest.getInstance("SHA-256").digest(s.getBytes(U))) o.append(String.format("%02X", c));
			return o.toString();
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	static byte[] png(BufferedImage img) throws IOException {
		ByteArrayOutputStream o = new ByteArrayOutputStream();
		ImageIO.write(img, "png", o);
		return o.toByteArray();
	}

	static Map<String, String> query(String raw) {
		Map<String, String> m = new HashMap<>();
		if (raw != null) for (String kv : raw.split("&")) {
			int i = kv.indexOf('=');
			if (!kv.isEmpty()) m.putIfAbsent(URLDecoder.decode(i < 0 ? kv : kv.substring(0, i), U), i < 0 ? "" : URLDecoder.decode(kv.substring(i + 1), U));
		}
		return m;
	}

	/** multipart/form-data: text parts into q, file parts into files. */
	static void multipart(String ct, byte[] b, Map<String, String> q, Map<String, byte[]> files) {
		byte[] d = ("--" + ct.replaceAll(".*boundary=\"?([^\";]+)\"?.*", "$1")).getBytes(U);
		for (int i = find(b, d, 0); i >= 0; ) {
			int s = i + d.length + 2, e = find(b, d, s), h = find(b, "\r\n\r\n".getBytes(U), s);
			if (e < 0 || h < 0 || h > e) break;
			String head = new String(b, s, h - s, U), name = head.replaceAll("(?s).*?\\bname=\"([^\"]*)\".*", "$1");
			byte[] v = Arrays.copyOfRange(b, h + 4, e - 2);
			if (head.contains("filename=")) files.put(name, v);
			else q.put(name, new String(v, U));
			i = e;
		}
	}

	static int find(byte[] a, byte[] n, int from) {
		outer:
		for (int i = from; i <= a.length - n.length; i++) {
			for (int j = 0; j < n.length; j++) if (a[i + j] != n[j]) continue outer;
			return i;
		}
		return -1;
	}

	static String err(int code, String msg) { return obj("code", code, "msg", msg); }

	/** A JSON object from key, value pairs; output is ASCII (\\u escapes) unless utf8. */
	static String obj(Object... kv) {
		StringBuilder s = new StringBuilder("{");
		for (int i = 0; i < kv.length; i += 2) {
			Object v = kv[i + 1];
			s.append(i > 0 ? "," : "").append(str(kv[i])).append(':')
					.append(v == null || v instanceof Number || v instanceof Boolean || v instanceof Raw ? String.valueOf(v) : str(v));
		}
		return s.append('}').toString();
	}

	static String str(Object o) {
		StringBuilder s = new StringBuilder("\"");
		for (char c : o.toString().toCharArray())
			if (c == '"' || c == '\\') s.append('\\').append(c);
			else if (c < 0x20 || c > 0x7e && !utf8) s.append(String.format("\\u%04x", (int) c));
			else s.append(c);
		return s.append('"').toString();
	}

	static void log(String s) { System.out.println(s); }

	public static void main(String[] args) throws Exception {
		if (args.length > 0 && args[0].equals("wait")) {
			for (int i = 0; i < 300; i++, Thread.sleep(100))
				try (Socket a = new Socket("127.0.0.1", 80); Socket b = new Socket("127.0.0.1", 443)) {
					return;
				} catch (IOException e) {
					// not yet
				}
			System.err.println("LocalServer did not start (ports 80/443)");
			System.exit(1);
		}
		System.setProperty("java.awt.headless", "true");
		if (args.length > 2) System.setOut(new PrintStream(new FileOutputStream(args[2], true), true, "UTF-8"));
		LocalServer s = new LocalServer(Paths.get(args.length > 1 ? args[1] : "."));
		HttpServer h = null;
		HttpsServer t;
		try {
			h = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 50);
			t = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 50);
		} catch (BindException e) {
			if (h != null) h.stop(0);
			log("LocalServer: ports 80/443 in use, the running server stays");
			return;
		}
		char[] pw = "changeit".toCharArray();
		KeyManagerFactory k = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		k.init(KeyStore.getInstance(new File(args.length > 0 ? args[0] : "keystore.jks"), pw), pw);
		SSLContext c = SSLContext.getInstance("TLS");
		c.init(k.getKeyManagers(), null, null);
		t.setHttpsConfigurator(new HttpsConfigurator(c));
		for (HttpServer x : new HttpServer[] {h, t}) {
			x.createContext("/", s);
			x.setExecutor(Executors.newCachedThreadPool());
			x.start();
		}
		log("LocalServer listening on 127.0.0.1:80 and :443");
	}
}
