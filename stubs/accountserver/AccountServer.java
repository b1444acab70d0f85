/*
 * Stand-in for the account server that the MIDlet reaches through its JAD property "mainServer"
 * (DashboardCanvas.setServerUrl). The real server cannot be had here; this one does the same work
 * from the program's own calls:
 *
 *   POST /http/proxy.php        the batch proxy of ImageCache.downloadBatch: a form body
 *                               "userId=<id>&url0=<url without http://>[&post0=<body>]&url1=..." (at
 *                               most 8 entries). Each url is fetched (a POST when postN is there) and
 *                               answered, in order, as a big-endian short status, an int length and
 *                               the bytes; a short -1 closes the batch.
 *   /proxy/chunked.php          account sync (DashboardCanvas.startSync): userId, curVer,
 *                               registerUser, userName, password, lang [, type=silent], with an
 *                               optional POSTed "root=<widgets ...>" layout. The answer is one XML
 *                               document read both by parseSyncResponse and by Widget.parseWidget:
 *                               userId, userName, password, statusCode, then the layout. An unknown
 *                               user (userId -1 or an id not kept here) signs in by user name and
 *                               password, or else gets a new guest account (with registerInfo and
 *                               registerUrl); a known id with another password is refused
 *                               (statusCode 0 and a userInfo). registerUser=true gives the account
 *                               the posted user name and password. A posted layout replaces the
 *                               stored one (header and footer left out, "_" usage counters added to
 *                               the account); a widget whose posted version differs from its
 *                               document's comes back with forceDownload="true".
 *   /proxy/widget_src?url=<src>&lang=<lang>   the widget document at src.
 *   /php/proxy/img.php?url=<url>[&maxWidth=..]  the image at url, passed through.
 *   /php/widgets/<path>         files of the widgets folder (widget documents, languages.xml,
 *                               images, feeds, pages). In .xml/.html/.txt files "${server}" is
 *                               replaced by this server's base URL as the client names it.
 *   /wap/<page>?userId=<id>     tiny pages for the footer's openUrl: my_account, my_snacs,
 *                               refer_friend, createacct (a user name for the account).
 *
 * Accounts (id, user name, password, layout, usage counters) are kept in memory and, when an
 * accounts file is named, in that one file, rewritten after each change. A new account gets the
 * layout of <widgets folder>/default.xml.
 *
 * Usage (plain Java 8, no dependency):
 *   java -cp <classes> accountserver.AccountServer [port [widgetsFolder [accountsFile]]]
 * or the system properties server.port, server.widgets, server.accounts. Defaults: port 8080,
 * widgets folder stubs/accountserver/widgets, no accounts file (memory only). Port 0 takes a free
 * port; the line "AccountServer listening on http://HOST:PORT" tells which. Other properties:
 * server.host (bind address, default localhost), server.latestVersion and server.updateUrl (a sync
 * from an older MIDlet-Version then gets an update prompt). The JAD of the MIDlet names the server
 * as "mainServer: http://HOST:PORT" (no trailing slash).
 */
package accountserver;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

public final class AccountServer {

	/** Entries per proxy request (ImageCache.downloadBatch). */
	static final int MAX_BATCH = 8;
	/** What the proxy reads of one upstream answer at most. */
	static final int MAX_FETCH = 4 * 1024 * 1024;

	static final class Account {
		int id;
		String userName;
		String password;
		boolean registered;
		List<Map<String, String>> layout = new ArrayList<Map<String, String>>();
		Map<String, Long> stats = new LinkedHashMap<String, Long>();
	}

	static final class Fetched {
		final int status;
		final byte[] body;
		final String type;

		Fetched(int status, byte[] body, String type) {
			this.status = status;
			this.body = body;
			this.type = type;
		}
	}

	private final File widgetsDir;
	private final File accountsFile;
	private final String latestVersion;
	private final String updateUrl;
	private final Map<Integer, Account> accounts = new LinkedHashMap<Integer, Account>();
	private int nextUserId = 1;
	private final SecureRandom random = new SecureRandom();

	AccountServer(File widgetsDir, File accountsFile, String latestVersion, String updateUrl) throws IOException {
		this.widgetsDir = widgetsDir.getCanonicalFile();
		this.accountsFile = accountsFile;
		this.latestVersion = latestVersion;
		this.updateUrl = updateUrl;
		if (accountsFile != null && accountsFile.isFile())
			loadAccounts();
	}

	public static void main(String[] args) throws IOException {
		int port = Integer.parseInt(arg(args, 0, "server.port", "8080"));
		File widgets = new File(arg(args, 1, "server.widgets", "stubs/accountserver/widgets"));
		String accounts = arg(args, 2, "server.accounts", null);
		String host = System.getProperty("server.host", "localhost");
		if (!widgets.isDirectory())
			System.err.println("AccountServer: no widgets folder at " + widgets.getAbsolutePath());

		final AccountServer app = new AccountServer(widgets, accounts == null ? null : new File(accounts),
				System.getProperty("server.latestVersion"), System.getProperty("server.updateUrl"));
		HttpServer server = HttpServer.create(new InetSocketAddress(host, port), 0);
		// The proxy fetches relative keys back on this server, so handlers must run in parallel.
		server.setExecutor(Executors.newCachedThreadPool());
		server.createContext("/http/proxy.php", app.handler("proxy"));
		server.createContext("/proxy/chunked.php", app.handler("sync"));
		server.createContext("/proxy/widget_src", app.handler("widget_src"));
		server.createContext("/php/proxy/img.php", app.handler("img"));
		server.createContext("/php/widgets/", app.handler("widgets"));
		server.createContext("/wap/", app.handler("wap"));
		server.createContext("/", app.handler("index"));
		server.start();
		System.out.println("AccountServer listening on http://" + host + ":" + server.getAddress().getPort()
				+ " (widgets " + app.widgetsDir + ", accounts " + (accounts == null ? "in memory" : accounts) + ")");
	}

	private static String arg(String[] args, int i, String property, String fallback) {
		if (args.length > i)
			return args[i];
		return System.getProperty(property, fallback);
	}

	private HttpHandler handler(final String name) {
		return new HttpHandler() {
			public void handle(HttpExchange ex) throws IOException {
				try {
					if (name.equals("proxy"))
						proxy(ex);
					else if (name.equals("sync"))
						sync(ex);
					else if (name.equals("widget_src"))
						passThrough(ex, "lang");
					else if (name.equals("img"))
						passThrough(ex, "maxWidth|destWidth|destHeight");
					else if (name.equals("widgets"))
						widgetFile(ex);
					else if (name.equals("wap"))
						wap(ex);
					else
						index(ex);
				} catch (Exception e) {
					System.err.println("AccountServer: " + ex.getRequestURI() + ": " + e);
					try {
						send(ex, 500, "text/plain; charset=UTF-8", ("error: " + e).getBytes(StandardCharsets.UTF_8));
					} catch (IOException ignore) {
					}
				} finally {
					ex.close();
				}
			}
		};
	}

	// ---------------------------------------------------------------- batch proxy

	private void proxy(HttpExchange ex) throws IOException {
		Map<String, String> form = parseForm(readAll(ex.getRequestBody(), Integer.MAX_VALUE));
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		StringBuilder log = new StringBuilder();
		for (int i = 0; i < MAX_BATCH; i++) {
			String target = form.get("url" + i);
			if (target == null)
				break;
			String post = form.get("post" + i);
			Fetched f = fetch(absolute(target), post);
			byte[] body = f.body;
			int status = f.status;
			out.writeShort(status);
			out.writeInt(body.length);
			out.write(body);
			log.append(' ').append(status).append(' ').append(target);
		}
		out.writeShort(-1);
		out.flush();
		log("proxy userId=" + form.get("userId") + ":" + log);
		send(ex, 200, "application/octet-stream", bytes.toByteArray());
	}

	private static String absolute(String target) {
		if (target.startsWith("http://") || target.startsWith("https://"))
			return target;
		return "http://" + target;
	}

	/** Fetches url (a POST of post when it is not null); failures become a status with no body. */
	static Fetched fetch(String url, String post) {
		HttpURLConnection c = null;
		try {
			c = (HttpURLConnection) new URL(safeUrl(url)).openConnection();
			c.setConnectTimeout(10000);
			c.setReadTimeout(30000);
			c.setInstanceFollowRedirects(true);
			if (post != null) {
				byte[] data = post.getBytes(StandardCharsets.UTF_8);
				c.setRequestMethod("POST");
				c.setDoOutput(true);
				c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
				c.setFixedLengthStreamingMode(data.length);
				OutputStream out = c.getOutputStream();
				out.write(data);
				out.close();
			}
			int status = c.getResponseCode();
			InputStream in = status >= 400 ? c.getErrorStream() : c.getInputStream();
			byte[] body = in == null ? new byte[0] : readAll(in, MAX_FETCH);
			return new Fetched(status, body, c.getContentType());
		} catch (MalformedURLException e) {
			return new Fetched(400, new byte[0], null);
		} catch (UnknownHostException e) {
			return new Fetched(502, new byte[0], null);
		} catch (SocketTimeoutException e) {
			return new Fetched(504, new byte[0], null);
		} catch (IOException e) {
			return new Fetched(502, new byte[0], null);
		} finally {
			if (c != null)
				c.disconnect();
		}
	}

	/** Percent-encodes what java.net.URL would send raw and a server would refuse (spaces, non-ASCII). */
	static String safeUrl(String url) {
		StringBuilder sb = new StringBuilder();
		byte[] bytes = url.getBytes(StandardCharsets.UTF_8);
		for (byte b : bytes) {
			int c = b & 0xff;
			if (c <= 0x20 || c >= 0x7f || "\"<>\\^`{|}".indexOf(c) >= 0)
				sb.append('%').append(Character.forDigit(c >> 4, 16)).append(Character.forDigit(c & 15, 16));
			else
				sb.append((char) c);
		}
		return sb.toString();
	}

	// ---------------------------------------------------------------- widget_src and img.php

	/**
	 * The client appends the target unencoded ("?url=http://a/b.xml&lang=en"), so the target is
	 * everything after "url=" less the trailing parameters the client adds itself.
	 */
	private void passThrough(HttpExchange ex, String trailing) throws IOException {
		String query = ex.getRequestURI().getRawQuery();
		int at = query == null ? -1 : (query.startsWith("url=") ? 0 : query.indexOf("&url="));
		if (at < 0) {
			send(ex, 400, "text/plain; charset=UTF-8", "missing url".getBytes(StandardCharsets.UTF_8));
			return;
		}
		String target = query.substring(query.indexOf("url=", at) + 4);
		target = target.replaceAll("(&(?:" + trailing + ")=[^&]*)+$", "");
		if (!target.contains("://") && target.contains("%"))
			target = percentDecode(target, false);
		if (!target.startsWith("http://") && !target.startsWith("https://"))
			target = base(ex) + "/php/widgets/" + (target.startsWith("/") ? target.substring(1) : target);
		Fetched f = fetch(target, null);
		log(ex.getRequestURI().getPath() + " " + f.status + " " + target);
		send(ex, f.status, f.type == null ? "application/octet-stream" : f.type, f.body);
	}

	// ---------------------------------------------------------------- widgets folder

	private void widgetFile(HttpExchange ex) throws IOException {
		String path = ex.getRequestURI().getPath().substring("/php/widgets/".length());
		File f = new File(widgetsDir, path).getCanonicalFile();
		if (!f.getPath().startsWith(widgetsDir.getPath() + File.separator) || !f.isFile()) {
			log("widgets 404 " + path);
			send(ex, 404, "text/plain; charset=UTF-8", ("not found: " + path).getBytes(StandardCharsets.UTF_8));
			return;
		}
		byte[] data = Files.readAllBytes(f.toPath());
		String name = f.getName().toLowerCase();
		String type = contentType(name);
		if (name.endsWith(".xml") || name.endsWith(".html") || name.endsWith(".txt"))
			data = new String(data, StandardCharsets.UTF_8).replace("${server}", base(ex)).getBytes(StandardCharsets.UTF_8);
		send(ex, 200, type, data);
	}

	static String contentType(String name) {
		if (name.endsWith(".xml"))
			return "text/xml; charset=UTF-8";
		if (name.endsWith(".html"))
			return "text/html; charset=UTF-8";
		if (name.endsWith(".txt") || name.endsWith(".csv"))
			return "text/plain; charset=UTF-8";
		if (name.endsWith(".png"))
			return "image/png";
		if (name.endsWith(".gif"))
			return "image/gif";
		if (name.endsWith(".jpg") || name.endsWith(".jpeg"))
			return "image/jpeg";
		return "application/octet-stream";
	}

	/** This server's base URL as the client names it (the proxy fetches with the client's host). */
	private static String base(HttpExchange ex) {
		String host = ex.getRequestHeaders().getFirst("Host");
		if (host == null)
			host = ex.getLocalAddress().getAddress().getHostAddress() + ":" + ex.getLocalAddress().getPort();
		return "http://" + host;
	}

	// ---------------------------------------------------------------- account sync

	private void sync(HttpExchange ex) throws IOException {
		Map<String, String> q = parseForm(ex.getRequestURI().getRawQuery());
		String layoutXml = null;
		if ("POST".equals(ex.getRequestMethod())) {
			String root = parseForm(readAll(ex.getRequestBody(), Integer.MAX_VALUE)).get("root");
			if (root != null && root.contains("<widgets"))
				layoutXml = root;
		}
		int userId = toInt(q.get("userId"), -1);
		String userName = value(q.get("userName"));
		String password = value(q.get("password"));
		String lang = "fr".equals(q.get("lang")) ? "fr" : "en";
		boolean silent = "silent".equals(q.get("type"));
		boolean registerUser = "true".equals(q.get("registerUser"));
		String curVer = q.get("curVer");

		StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<widgets>\n");
		synchronized (this) {
			Account acc = userId > 0 ? accounts.get(userId) : null;
			if (acc != null && !acc.password.equals(password)) {
				log("sync userId=" + userId + ": wrong password");
				xml.append(element("userId", "" + userId));
				xml.append(element("statusCode", "0"));
				if (!silent)
					xml.append(element("userInfo", text(lang, "badPassword")));
				xml.append("</widgets>\n");
				send(ex, 200, "text/xml; charset=UTF-8", xml.toString().getBytes(StandardCharsets.UTF_8));
				return;
			}
			if (acc == null && userName.length() > 0) {
				// a known user whose phone lost its id signs in again by name and password
				for (Account a : accounts.values())
					if (a.userName.equals(userName) && a.password.equals(password))
						acc = a;
			}
			boolean created = false;
			if (acc == null) {
				acc = newAccount();
				created = true;
			}
			if (registerUser && userName.length() > 0 && password.length() > 0 && nameFree(userName, acc)) {
				acc.userName = userName;
				acc.password = password;
				acc.registered = true;
			}
			List<Map<String, String>> forced = new ArrayList<Map<String, String>>();
			if (layoutXml != null)
				acc.layout = postedLayout(layoutXml, acc, forced);
			else if (created)
				acc.layout = defaultLayout();
			saveAccounts();

			xml.append(element("userId", "" + acc.id));
			xml.append(element("userName", acc.userName));
			xml.append(element("password", acc.password));
			xml.append(element("statusCode", "1"));
			if (!silent && latestVersion != null && curVer != null && compareVersions(curVer, latestVersion) < 0) {
				xml.append(element("userInfo", text(lang, "update") + " " + latestVersion));
				xml.append(element("updateUrl", updateUrl == null ? base(ex) + "/wap/update" : updateUrl));
			} else if (!silent && created) {
				xml.append(element("registerInfo", text(lang, "register").replace("%s", acc.userName)));
				xml.append(element("registerUrl", "/wap/createacct"));
			}
			for (Map<String, String> w : acc.layout)
				xml.append(widgetElement(w, forced.contains(w)));
			log("sync userId=" + userId + " -> " + acc.id + (created ? " (new)" : "") + ", "
					+ acc.layout.size() + " widgets" + (layoutXml != null ? " (posted)" : "")
					+ (forced.isEmpty() ? "" : ", " + forced.size() + " to download again"));
		}
		xml.append("</widgets>\n");
		send(ex, 200, "text/xml; charset=UTF-8", xml.toString().getBytes(StandardCharsets.UTF_8));
	}

	private Account newAccount() {
		Account a = new Account();
		a.id = nextUserId++;
		a.userName = "user" + a.id;
		while (!nameFree(a.userName, a))
			a.userName = "user" + a.id + "_" + random.nextInt(1000);
		byte[] b = new byte[4];
		random.nextBytes(b);
		StringBuilder pw = new StringBuilder();
		for (byte x : b)
			pw.append(Character.forDigit((x >> 4) & 15, 16)).append(Character.forDigit(x & 15, 16));
		a.password = pw.toString();
		accounts.put(a.id, a);
		return a;
	}

	private boolean nameFree(String name, Account self) {
		for (Account a : accounts.values())
			if (a != self && a.userName.equalsIgnoreCase(name))
				return false;
		return true;
	}

	private List<Map<String, String>> defaultLayout() throws IOException {
		File f = new File(widgetsDir, "default.xml");
		if (!f.isFile())
			return new ArrayList<Map<String, String>>();
		return elements(new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8), "widget");
	}

	/**
	 * The layout the client posted (Widget.appendXml): header and footer entries are left out, the
	 * usage counters (attributes "_...") are added to the account, and widgets without a usable id
	 * get a new one. A widget whose posted version differs from its document's goes into forced.
	 */
	private List<Map<String, String>> postedLayout(String xml, Account acc, List<Map<String, String>> forced)
			throws IOException {
		for (Map<String, String> root : elements(xml, "widgets"))
			addStats(acc, "", root);
		List<Map<String, String>> layout = new ArrayList<Map<String, String>>();
		Set<Integer> ids = new HashSet<Integer>();
		int maxId = 9;
		List<Map<String, String>> posted = elements(xml, "widget");
		for (Map<String, String> w : posted)
			maxId = Math.max(maxId, toInt(w.get("id"), 0));
		for (Map<String, String> w : posted) {
			String src = value(w.get("src"));
			if (src.startsWith("/"))
				src = src.substring(1);
			if (value(w.get("mode")).contains("offline") || src.startsWith("header/") || src.startsWith("footer/"))
				continue;
			int id = toInt(w.get("id"), 0);
			if (id <= 2 || ids.contains(id)) {
				id = ++maxId;
				w.put("id", "" + id);
			}
			ids.add(id);
			addStats(acc, value(w.get("name")) + "#" + id, w);
			String version = w.remove("version");
			w.remove("forceDownload");
			layout.add(w);
			String current = documentVersion(src);
			if (version != null && current != null && !version.equals(current))
				forced.add(w);
		}
		return layout;
	}

	private static void addStats(Account acc, String prefix, Map<String, String> attributes) {
		for (java.util.Iterator<Map.Entry<String, String>> it = attributes.entrySet().iterator(); it.hasNext();) {
			Map.Entry<String, String> e = it.next();
			if (!e.getKey().startsWith("_"))
				continue;
			it.remove();
			String key = prefix + e.getKey();
			Long old = acc.stats.get(key);
			acc.stats.put(key, (old == null ? 0L : old) + toInt(e.getValue(), 0));
		}
	}

	/** The version attribute of the widget document at src in the widgets folder, or null. */
	private String documentVersion(String src) throws IOException {
		if (src.length() == 0 || src.contains("://"))
			return null;
		File f = new File(widgetsDir, src).getCanonicalFile();
		if (!f.getPath().startsWith(widgetsDir.getPath() + File.separator) || !f.isFile())
			return null;
		List<Map<String, String>> root = elements(new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8),
				"widget");
		return root.isEmpty() ? null : root.get(0).get("version");
	}

	private static String widgetElement(Map<String, String> w, boolean forceDownload) {
		StringBuilder sb = new StringBuilder("<widget");
		String[] first = { "id", "name", "src", "x", "y" };
		for (String k : first)
			if (w.containsKey(k))
				sb.append(' ').append(k).append("=\"").append(escape(w.get(k))).append('"');
		for (Map.Entry<String, String> e : w.entrySet())
			if (!java.util.Arrays.asList(first).contains(e.getKey()))
				sb.append(' ').append(e.getKey()).append("=\"").append(escape(e.getValue())).append('"');
		if (forceDownload)
			sb.append(" forceDownload=\"true\"");
		return sb.append("/>\n").toString();
	}

	static int compareVersions(String a, String b) {
		String[] x = a.split("\\."), y = b.split("\\.");
		for (int i = 0; i < Math.max(x.length, y.length); i++) {
			int p = i < x.length ? toInt(x[i].replaceAll("\\D", ""), 0) : 0;
			int q = i < y.length ? toInt(y[i].replaceAll("\\D", ""), 0) : 0;
			if (p != q)
				return p < q ? -1 : 1;
		}
		return 0;
	}

	private static String text(String lang, String key) {
		boolean fr = "fr".equals(lang);
		if (key.equals("badPassword"))
			return fr ? "Ce compte a un autre mot de passe : synchronisation refus\u00e9e."
					: "This account has another password: the sync was refused.";
		if (key.equals("update"))
			return fr ? "Une nouvelle version est disponible :" : "A new version is available:";
		return fr ? "Vos widgets sont gard\u00e9s sous le compte invit\u00e9 %s. Choisir un nom d'utilisateur ?"
				: "Your widgets are kept under the guest account %s. Choose a user name?";
	}

	// ---------------------------------------------------------------- accounts file

	private synchronized void loadAccounts() throws IOException {
		String xml = new String(Files.readAllBytes(accountsFile.toPath()), StandardCharsets.UTF_8);
		Matcher m = Pattern.compile("<account\\b((?:[^>\"]|\"[^\"]*\")*)>(.*?)</account>", Pattern.DOTALL).matcher(xml);
		while (m.find()) {
			Map<String, String> attrs = attributes(m.group(1));
			Account a = new Account();
			a.id = toInt(attrs.get("id"), 0);
			if (a.id <= 0)
				continue;
			a.userName = value(attrs.get("userName"));
			a.password = value(attrs.get("password"));
			a.registered = "true".equals(attrs.get("registered"));
			a.layout = elements(m.group(2), "widget");
			for (Map<String, String> s : elements(m.group(2), "stat"))
				a.stats.put(value(s.get("name")), (long) toInt(s.get("value"), 0));
			accounts.put(a.id, a);
			nextUserId = Math.max(nextUserId, a.id + 1);
		}
		log("loaded " + accounts.size() + " accounts from " + accountsFile);
	}

	private synchronized void saveAccounts() throws IOException {
		if (accountsFile == null)
			return;
		StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<accounts>\n");
		for (Account a : accounts.values()) {
			sb.append("<account id=\"").append(a.id).append("\" userName=\"").append(escape(a.userName))
					.append("\" password=\"").append(escape(a.password)).append("\" registered=\"").append(a.registered)
					.append("\">\n");
			for (Map<String, String> w : a.layout)
				sb.append(widgetElement(w, false));
			for (Map.Entry<String, Long> s : a.stats.entrySet())
				sb.append("<stat name=\"").append(escape(s.getKey())).append("\" value=\"").append(s.getValue())
						.append("\"/>\n");
			sb.append("</account>\n");
		}
		sb.append("</accounts>\n");
		File dir = accountsFile.getAbsoluteFile().getParentFile();
		if (dir != null)
			dir.mkdirs();
		File tmp = new File(accountsFile.getPath() + ".tmp");
		FileOutputStream out = new FileOutputStream(tmp);
		try {
			out.write(sb.toString().getBytes(StandardCharsets.UTF_8));
		} finally {
			out.close();
		}
		Files.move(tmp.toPath(), accountsFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
	}

	// ---------------------------------------------------------------- /wap/ pages

	private void wap(HttpExchange ex) throws IOException {
		String page = ex.getRequestURI().getPath().substring("/wap/".length());
		Map<String, String> q = parseForm(ex.getRequestURI().getRawQuery());
		StringBuilder body = new StringBuilder();
		String title;
		int status = 200;
		synchronized (this) {
			Account acc = accounts.get(toInt(q.get("userId"), 0));
			if (page.equals("my_account")) {
				title = "My account";
				if (acc == null)
					body.append("<p>No such account.</p>");
				else {
					body.append("<p>User name: ").append(escape(acc.userName)).append("<br/>Account: ").append(acc.id)
							.append(acc.registered ? "" : " (guest)").append("<br/>Widgets: ").append(acc.layout.size())
							.append("</p>");
					if (!acc.stats.isEmpty()) {
						body.append("<p>Usage:</p><ul>");
						for (Map.Entry<String, Long> s : acc.stats.entrySet())
							body.append("<li>").append(escape(s.getKey())).append(": ").append(s.getValue()).append("</li>");
						body.append("</ul>");
					}
				}
			} else if (page.equals("my_snacs")) {
				title = "My widgets";
				if (acc != null) {
					body.append("<p>On the dashboard:</p><ul>");
					for (Map<String, String> w : acc.layout)
						body.append("<li>").append(escape(value(w.get("name")))).append(" (")
								.append(escape(value(w.get("src")))).append(")</li>");
					body.append("</ul>");
				}
				body.append("<p>Available:</p><ul>");
				File[] dirs = new File(widgetsDir, "w").listFiles();
				if (dirs != null) {
					java.util.Arrays.sort(dirs);
					for (File d : dirs)
						if (new File(d, "main.xml").isFile())
							body.append("<li>w/").append(escape(d.getName())).append("/main.xml</li>");
				}
				body.append("</ul>");
			} else if (page.equals("refer_friend")) {
				title = "Invite a friend";
				body.append("<p>Your friends get the same dashboard when their application names this server: ")
						.append(escape(base(ex))).append("</p>");
			} else if (page.equals("createacct")) {
				title = "Create account";
				String name = value(q.get("name")).trim();
				if (acc == null)
					body.append("<p>No such account.</p>");
				else if (name.length() == 0)
					body.append("<form action=\"createacct\" method=\"get\"><input type=\"hidden\" name=\"userId\" value=\"")
							.append(acc.id).append("\"/><p>User name: <input type=\"text\" name=\"name\" value=\"")
							.append(escape(acc.userName)).append("\"/></p><p><input type=\"submit\" value=\"Save\"/></p></form>");
				else if (!name.matches("[A-Za-z0-9_.-]{3,20}"))
					body.append("<p>A user name has 3 to 20 letters, digits, '_', '.' or '-'.</p>");
				else if (!nameFree(name, acc))
					body.append("<p>That name is taken.</p>");
				else {
					acc.userName = name;
					acc.registered = true;
					saveAccounts();
					body.append("<p>Saved. The next sync brings the name ").append(escape(name)).append(" to the phone.</p>");
				}
			} else {
				title = "Not found";
				status = 404;
				body.append("<p>No page ").append(escape(page)).append(".</p>");
			}
		}
		String html = "<html><head><title>" + title + "</title></head><body><h1>" + title + "</h1>" + body + "</body></html>\n";
		log("wap " + status + " " + page);
		send(ex, status, "text/html; charset=UTF-8", html.getBytes(StandardCharsets.UTF_8));
	}

	private void index(HttpExchange ex) throws IOException {
		if (!ex.getRequestURI().getPath().equals("/")) {
			send(ex, 404, "text/plain; charset=UTF-8", "not found\n".getBytes(StandardCharsets.UTF_8));
			return;
		}
		String text = "Account server stand-in. Endpoints: POST /http/proxy.php, /proxy/chunked.php, "
				+ "/proxy/widget_src?url=, /php/proxy/img.php?url=, /php/widgets/<path>, /wap/<page>\n";
		send(ex, 200, "text/plain; charset=UTF-8", text.getBytes(StandardCharsets.UTF_8));
	}

	// ---------------------------------------------------------------- helpers

	static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		if (body.length > 0) {
			OutputStream out = ex.getResponseBody();
			out.write(body);
			out.close();
		}
	}

	static byte[] readAll(InputStream in, int limit) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf = new byte[8192];
		for (int n; out.size() < limit && (n = in.read(buf)) != -1;)
			out.write(buf, 0, n);
		in.close();
		return out.toByteArray();
	}

	static Map<String, String> parseForm(byte[] body) {
		return parseForm(new String(body, StandardCharsets.ISO_8859_1));
	}

	/**
	 * Form or query fields. The client's urlEncode leaves '=' and non-ASCII characters raw and
	 * encodes '&', so a field runs to the next raw '&' and its name to the first '='. The text is
	 * taken byte for byte (ISO-8859-1) and decoded as UTF-8 after the %xx escapes.
	 */
	static Map<String, String> parseForm(String raw) {
		Map<String, String> fields = new LinkedHashMap<String, String>();
		if (raw == null)
			return fields;
		boolean bytes = true;
		for (int i = 0; i < raw.length(); i++)
			if (raw.charAt(i) > 0xff)
				bytes = false;
		for (String pair : raw.split("&")) {
			if (pair.length() == 0)
				continue;
			int eq = pair.indexOf('=');
			String name = eq < 0 ? pair : pair.substring(0, eq);
			String val = eq < 0 ? "" : pair.substring(eq + 1);
			fields.put(percentDecode(name, bytes), percentDecode(val, bytes));
		}
		return fields;
	}

	static String percentDecode(String s, boolean latin1) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] src = s.getBytes(latin1 ? StandardCharsets.ISO_8859_1 : StandardCharsets.UTF_8);
		for (int i = 0; i < src.length; i++) {
			int c = src[i] & 0xff;
			if (c == '%' && i + 2 < src.length && Character.digit(src[i + 1], 16) >= 0 && Character.digit(src[i + 2], 16) >= 0) {
				out.write(Character.digit(src[i + 1], 16) * 16 + Character.digit(src[i + 2], 16));
				i += 2;
			} else if (c == '+')
				out.write(' ');
			else
				out.write(c);
		}
		return new String(out.toByteArray(), StandardCharsets.UTF_8);
	}

	private static final Pattern ATTRIBUTE = Pattern.compile("([A-Za-z_:][-A-Za-z0-9_:.]*)\\s*=\\s*\"([^\"]*)\"");

	/**
	 * The start tags named tag in xml, each as its attributes in document order. Lenient on
	 * purpose: the client writes preference values into attributes without escaping them.
	 */
	static List<Map<String, String>> elements(String xml, String tag) {
		List<Map<String, String>> list = new ArrayList<Map<String, String>>();
		Matcher m = Pattern.compile("<" + tag + "\\b((?:[^>\"]|\"[^\"]*\")*)>").matcher(xml);
		while (m.find())
			list.add(attributes(m.group(1)));
		return list;
	}

	static Map<String, String> attributes(String text) {
		Map<String, String> attrs = new LinkedHashMap<String, String>();
		Matcher a = ATTRIBUTE.matcher(text);
		while (a.find())
			attrs.put(a.group(1), unescape(a.group(2)));
		return attrs;
	}

	static String unescape(String s) {
		if (s.indexOf('&') < 0)
			return s;
		StringBuffer sb = new StringBuffer();
		Matcher m = Pattern.compile("&(lt|gt|amp|quot|apos|#[0-9]+|#x[0-9a-fA-F]+);").matcher(s);
		while (m.find()) {
			String e = m.group(1);
			String r;
			if (e.equals("lt"))
				r = "<";
			else if (e.equals("gt"))
				r = ">";
			else if (e.equals("amp"))
				r = "&";
			else if (e.equals("quot"))
				r = "\"";
			else if (e.equals("apos"))
				r = "'";
			else if (e.startsWith("#x"))
				r = new String(Character.toChars(Integer.parseInt(e.substring(2), 16)));
			else
				r = new String(Character.toChars(Integer.parseInt(e.substring(1))));
			m.appendReplacement(sb, Matcher.quoteReplacement(r));
		}
		m.appendTail(sb);
		return sb.toString();
	}

	static String escape(String s) {
		if (s == null)
			return "";
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			if (c == '&')
				sb.append("&amp;");
			else if (c == '<')
				sb.append("&lt;");
			else if (c == '>')
				sb.append("&gt;");
			else if (c == '"')
				sb.append("&quot;");
			else
				sb.append(c);
		}
		return sb.toString();
	}

	private static String element(String name, String text) {
		return "<" + name + ">" + escape(text) + "</" + name + ">\n";
	}

	static int toInt(String s, int fallback) {
		try {
			return Integer.parseInt(s.trim());
		} catch (RuntimeException e) {
			return fallback;
		}
	}

	private static String value(String s) {
		return s == null ? "" : s;
	}

	private static void log(String line) {
		System.out.println("[" + new java.text.SimpleDateFormat("HH:mm:ss").format(new java.util.Date()) + "] " + line);
	}
}
