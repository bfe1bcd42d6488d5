/*
 * Serves the app's endpoints from a catalogue folder and keeps sessions, query choices, account
 * changes and tracking events only in memory, so they are lost when the process ends. start() must
 * run before any request arrives: it loads catalogue.txt and accounts.txt, hashes each item image,
 * then starts listening. handle() routes each request through serve() by path and method, turns
 * any thrown exception into a 500, and prints the status; a route that matches nothing gives 404.
 */
package stubserver;

import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

/**
 * Stub server: stands in, on this machine, for the servers the app talks to: the image query
 * server (queries and result choices), the session server, the account server, the properties
 * file, the tracking server and the shortcut server with its result pages, item images and files.
 * 
 * The catalogue folder holds catalogue.txt (per line: item uuid | image file | title | detail |
 * detail2 | medium type | optional file), accounts.txt (per line: user | password |
 * store_to_library), app.properties and the images and files named there.
 * 
 * Images are matched by a difference hash (the picture in 9x8 grey cells, one bit per pair of
 * neighbouring cells): an upload matches every item within MAX_DISTANCE bits of it.
 * 
 * Usage: java stubserver.StubServer catalogueDir [port] [sessionCookieName]
 */
public class StubServer implements HttpHandler {

	public static final int DEFAULT_PORT = 8765;
	public static final String DEFAULT_COOKIE_NAME = "_session_id";
	/** Largest Hamming distance between two hashes of the same picture. */
	static final int MAX_DISTANCE = 12;
	/** Items of a section beyond this many are sent hidden. */
	static final int VISIBLE_PER_SECTION = 3;

	private final File catalogueDir;
	private final int port;
	private final String cookieName;
	private final String baseUrl;
	private final List<Item> items = new ArrayList<Item>();
	private final Map<String, Account> accounts = new HashMap<String, Account>();
	private final Map<String, Account> sessions = new HashMap<String, Account>();
	/** Query uuid to the chosen image id, null until chosen. */
	private final Map<String, String> queries = new HashMap<String, String>();
	private final List<String> events = new ArrayList<String>();
	private final SecureRandom random = new SecureRandom();
	private HttpServer server;

	static class Item {
		String uuid, image, title, detail, detail2, medium, file;
		long hash;
	}

	static class Account {
		String password;
		boolean storeToLibrary;
	}

	public StubServer(File catalogueDir, int port) {
		this(catalogueDir, port, DEFAULT_COOKIE_NAME);
	}

	public StubServer(File catalogueDir, int port, String cookieName) {
		this.catalogueDir = catalogueDir;
		this.port = port;
		this.cookieName = cookieName;
		this.baseUrl = "http://localhost:" + port;
	}

	/**
	 * Reads the catalogue, hashes its images and starts serving.
	 * 
	 * @throws java.net.BindException when the port is taken.
	 */
	public void start() throws IOException {
		for (String[] f : readLines("catalogue.txt")) {
			Item item = new Item();
			item.uuid = f[0];
			item.image = f[1];
			item.title = f[2];
			item.detail = f[3];
			item.detail2 = f[4];
			item.medium = f[5];
			item.file = f.length > 6 && f[6].length() > 0 ? f[6] : null;
			BufferedImage image = ImageIO.read(new File(catalogueDir, item.image));
			if (image == null) {
				throw new IOException("Not an image: " + item.image);
			}
			item.hash = hash(image);
			items.add(item);
		}
		for (String[] f : readLines("accounts.txt")) {
			Account account = new Account();
			account.password = f[1];
			account.storeToLibrary = Boolean.parseBoolean(f[2]);
			accounts.put(f[0], account);
		}
		// Only the loopback address is bound, so other hosts cannot reach the server.
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		// one request at a time, on the server's own thread
		server.createContext("/", this);
		server.start();
	}

	public void stop() {
		if (server != null) {
			server.stop(0);
			server = null;
		}
	}

	public void handle(HttpExchange exchange) throws IOException {
		String method = exchange.getRequestMethod();
		String path = exchange.getRequestURI().getPath();
		int status;
		try {
			status = serve(exchange, method, path);
		} catch (Exception e) {
			e.printStackTrace();
			status = send(exchange, 500, "text/plain", e.toString());
		}
		System.out.println(method + " " + exchange.getRequestURI() + " " + status);
		exchange.close();
	}

	private int serve(HttpExchange exchange, String method, String path) throws IOException {
		if (path.equals("/queries") && "POST".equals(method)) {
			return query(exchange);
		} else if (path.startsWith("/queries/") && path.endsWith(".xml")) {
			// The substring strips "/queries/" and ".xml", so /queries/abc.xml gives the query
			// uuid abc.
			return choice(exchange, method, path.substring(9, path.length() - 4));
		} else if (path.equals("/session") && "POST".equals(method)) {
			Map<String, String> form = parseForm(readAll(exchange.getRequestBody()));
			Account account = accounts.get(form.get("username"));
			if (account == null || !account.password.equals(form.get("password"))) {
				return send(exchange, 422, "application/xml", "<errors><error>Invalid user name or password</error></errors>");
			}
			// The token is 128 random bits in hex, and a session stays valid until the server
			// stops.
			String token = new BigInteger(128, random).toString(16);
			sessions.put(token, account);
			exchange.getResponseHeaders().add("Set-Cookie", cookieName + "=" + token + "; Path=/");
			return send(exchange, 201, "application/xml", "<session><username>" + escape(form.get("username")) + "</username></session>");
		} else if (path.equals("/account")) {
			return account(exchange, method);
		} else if (path.equals("/properties") && "GET".equals(method)) {
			return sendFile(exchange, "app.properties", "text/plain; charset=ISO-8859-1");
		} else if (path.equals("/tracking")) {
			return tracking(exchange, method);
		} else if (path.startsWith("/shortcut/items/") && "GET".equals(method)) {
			return page(exchange, path.substring(16));
		} else if (path.equals("/works-with") && "GET".equals(method)) {
			String html = "<html><head><title>Supported publications</title></head><body><ul>\n";
			for (Item item : items) {
				html += "<li>" + escape(item.title) + ", " + escape(item.detail) + "</li>\n";
			}
			return send(exchange, 200, "text/html; charset=UTF-8", html + "</ul></body></html>");
		} else if (path.equals("/account/recover") && "GET".equals(method)) {
			return send(exchange, 200, "text/html; charset=UTF-8", "<html><head><title>Forgot password</title></head>"
					+ "<body><p>Accounts are kept in accounts.txt of the catalogue.</p></body></html>");
		} else if (path.startsWith("/images/") || path.startsWith("/files/")) {
			String name = path.substring(path.indexOf('/', 1) + 1);
			for (Item item : items) {
				// A file is sent only if its name is listed in the catalogue, so any other name
				// falls through to 404. Items without a file have a null file, which never equals
				// a name.
				if (name.equals(path.startsWith("/images/") ? item.image : item.file)) {
					return sendFile(exchange, name, URLConnection.guessContentTypeFromName(name));
				}
			}
		}
		return send(exchange, 404, "text/plain", "Not found");
	}

	private int query(HttpExchange exchange) throws IOException {
		BufferedImage image = ImageIO.read(new ByteArrayInputStream(readAll(exchange.getRequestBody())));
		if (image == null) {
			return send(exchange, 400, "text/plain", "Not an image");
		}
		long hash = hash(image);
		final Map<Item, Integer> distances = new HashMap<Item, Integer>();
		List<Item> matches = new ArrayList<Item>();
		for (Item item : items) {
			int distance = Long.bitCount(hash ^ item.hash);
			if (distance <= MAX_DISTANCE) {
				distances.put(item, distance);
				matches.add(item);
			}
		}
		Collections.sort(matches, new Comparator<Item>() {
			public int compare(Item a, Item b) {
				// Subtraction cannot overflow here because the stored distances lie between 0 and
				// MAX_DISTANCE.
				return distances.get(a) - distances.get(b);
			}
		});
		Map<String, List<Item>> sections = new LinkedHashMap<String, List<Item>>();
		for (Item item : matches) {
			if (!sections.containsKey(item.medium)) {
				sections.put(item.medium, new ArrayList<Item>());
			}
			sections.get(item.medium).add(item);
		}
		String uuid = UUID.randomUUID().toString();
		queries.put(uuid, null);
		if (sections.isEmpty()) {
			return send(exchange, 200, "application/xml", "<query uuid=\"" + uuid + "\"/>");
		}
		StringBuilder xml = new StringBuilder("<query uuid=\"" + uuid + "\">\n");
		for (Map.Entry<String, List<Item>> section : sections.entrySet()) {
			xml.append(" <section medium-type=\"").append(escape(section.getKey())).append("\">\n");
			// n counts items in distance order within one medium, so the three nearest of each
			// medium are visible and the rest are sent with hidden="true".
			int n = 0;
			for (Item item : section.getValue()) {
				xml.append("  <item uuid=\"").append(escape(item.uuid))
					.append("\" image-id=\"").append(escape(item.image.replaceFirst("\\.[^.]*$", "")))
					.append("\" hidden=\"").append(n++ >= VISIBLE_PER_SECTION).append("\">")
					.append("<title>").append(escape(item.title)).append("</title>")
					.append("<detail>").append(escape(item.detail)).append("</detail>")
					.append("<detail2>").append(escape(item.detail2)).append("</detail2>")
					.append("<image-url>").append(baseUrl).append("/images/").append(escape(item.image)).append("</image-url>")
					.append("<result-url>").append(baseUrl).append("/shortcut/items/").append(escape(item.uuid)).append("</result-url>")
					.append("</item>\n");
			}
			xml.append(" </section>\n");
		}
		return send(exchange, 200, "application/xml", xml.append("</query>").toString());
	}

	private int choice(HttpExchange exchange, String method, String uuid) throws IOException {
		if (!queries.containsKey(uuid)) {
			return send(exchange, 404, "text/plain", "Unknown query");
		}
		if ("PUT".equals(method)) {
			String chosen = element(exchange, "image-id");
			if (chosen == null) {
				return send(exchange, 422, "text/plain", "No image-id");
			}
			queries.put(uuid, chosen);
		}
		String imageId = queries.get(uuid);
		if (imageId == null) {
			return send(exchange, 404, "text/plain", "No choice yet");
		}
		return send(exchange, 200, "application/xml", "<choice><image-id>" + escape(imageId) + "</image-id></choice>");
	}

	private int account(HttpExchange exchange, String method) throws IOException {
		Account account = null;
		String cookies = exchange.getRequestHeaders().getFirst("Cookie");
		for (String cookie : cookies == null ? new String[0] : cookies.split(";")) {
			String[] nameValue = cookie.trim().split("=", 2);
			if (nameValue.length == 2 && nameValue[0].equals(cookieName) && sessions.containsKey(nameValue[1])) {
				account = sessions.get(nameValue[1]);
			}
		}
		if (account == null) {
			return send(exchange, 401, "text/plain", "Not logged in");
		}
		if ("PUT".equals(method)) {
			String storeToLibrary = element(exchange, "store-to-library");
			if (storeToLibrary == null) {
				return send(exchange, 422, "text/plain", "No store-to-library");
			}
			account.storeToLibrary = Boolean.parseBoolean(storeToLibrary);
		}
		return send(exchange, 200, "application/xml",
			"<account><store-to-library>" + account.storeToLibrary + "</store-to-library></account>");
	}

	private int tracking(HttpExchange exchange, String method) throws IOException {
		if ("POST".equals(method)) {
			Map<String, String> form = parseForm(readAll(exchange.getRequestBody()));
			StringBuilder event = new StringBuilder();
			for (String key : new String[] {"event_type", "client_id", "user_id", "target_url", "item_uuid"}) {
				String value = form.get("tracking[" + key + "]");
				event.append(event.length() > 0 ? "&" : "").append(key).append('=')
					.append(URLEncoder.encode(value == null ? "" : value, "UTF-8"));
			}
			events.add(event.toString());
			return send(exchange, 201, "text/plain", "");
		}
		StringBuilder text = new StringBuilder();
		for (String event : events) {
			text.append(event).append('\n');
		}
		return send(exchange, 200, "text/plain", text.toString());
	}

	private int page(HttpExchange exchange, String uuid) throws IOException {
		for (Item item : items) {
			if (item.uuid.equals(uuid)) {
				String title = escape(item.title);
				String html = "<html><head><title>" + title + "</title>"
					+ "<meta name=\"description\" content=\"" + escape(item.detail) + "\"/></head>\n<body><h1>" + title + "</h1>\n"
					+ "<p>" + escape(item.detail) + "</p><p>" + escape(item.detail2) + "</p>\n"
					+ "<img src=\"" + baseUrl + "/images/" + escape(item.image) + "\"/>\n";
				if (item.file != null) {
					html += "<p><a href=\"" + baseUrl + "/files/" + escape(item.file) + "\">" + escape(item.file) + "</a></p>\n";
				}
				return send(exchange, 200, "text/html; charset=UTF-8", html + "</body></html>");
			}
		}
		return send(exchange, 404, "text/plain", "Unknown item");
	}

	/**
	 * The difference hash: the picture's mean grey in 9x8 cells, one bit per cell that is
	 * brighter than its right neighbour.
	 */
	static long hash(BufferedImage image) {
		int width = image.getWidth();
		int height = image.getHeight();
		double[] sum = new double[72];
		int[] count = new int[72];
		int[] row = new int[width];
		for (int y = 0; y < height; y++) {
			image.getRGB(0, y, width, 1, row, 0, width);
			for (int x = 0; x < width; x++) {
				// y*8/height gives the row band 0 to 7, and x*9/width gives the column 0 to 8;
				// with a width of 90, x=45 falls in column 4. An image narrower than 9 or shorter
				// than 8 pixels leaves some cells empty, their mean is NaN, and a comparison with
				// it gives bit 0.
				int cell = y * 8 / height * 9 + x * 9 / width;
				sum[cell] += 0.299 * (row[x] >> 16 & 255) + 0.587 * (row[x] >> 8 & 255) + 0.114 * (row[x] & 255);
				count[cell]++;
			}
		}
		long hash = 0;
		for (int cell = 0; cell < 72; cell++) {
			// Column 8 has no right neighbour, so 8 rows of 8 comparisons fill the 64-bit hash
			// exactly.
			if (cell % 9 < 8) {
				hash = hash << 1 | (sum[cell] / count[cell] > sum[cell + 1] / count[cell + 1] ? 1 : 0);
			}
		}
		return hash;
	}

	private List<String[]> readLines(String name) throws IOException {
		List<String[]> lines = new ArrayList<String[]>();
		BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(new File(catalogueDir, name)), "UTF-8"));
		try {
			String line;
			while ((line = reader.readLine()) != null) {
				if (line.trim().length() > 0 && !line.startsWith("#")) {
					String[] fields = line.split("\\|", -1);
					for (int i = 0; i < fields.length; i++) {
						fields[i] = fields[i].trim();
					}
					lines.add(fields);
				}
			}
		} finally {
			reader.close();
		}
		return lines;
	}

	private static Map<String, String> parseForm(byte[] body) throws UnsupportedEncodingException {
		Map<String, String> form = new HashMap<String, String>();
		for (String pair : new String(body, "UTF-8").split("&")) {
			String[] nameValue = pair.split("=", 2);
			if (nameValue[0].length() > 0) {
				form.put(URLDecoder.decode(nameValue[0], "UTF-8"), nameValue.length > 1 ? URLDecoder.decode(nameValue[1], "UTF-8") : "");
			}
		}
		return form;
	}

	/** The text of the named element of the XML request body, or null. */
	private static String element(HttpExchange exchange, String name) throws IOException {
		Matcher m = Pattern.compile("<" + name + ">\\s*([^<\\s]+)\\s*</" + name + ">")
			.matcher(new String(readAll(exchange.getRequestBody()), "UTF-8"));
		return m.find() ? m.group(1) : null;
	}

	private static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		int n;
		while ((n = in.read(buffer)) > 0) {
			out.write(buffer, 0, n);
		}
		in.close();
		return out.toByteArray();
	}

	private static String escape(String text) {
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	private int sendFile(HttpExchange exchange, String name, String type) throws IOException {
		return send(exchange, 200, type == null ? "application/octet-stream" : type,
			readAll(new FileInputStream(new File(catalogueDir, name))));
	}

	private static int send(HttpExchange exchange, int status, String type, String body) throws IOException {
		return send(exchange, status, type, body.getBytes("UTF-8"));
	}

	private static int send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", type);
		// A length of -1 tells HttpExchange that no body follows, whereas 0 would select chunked
		// encoding.
		exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		OutputStream out = exchange.getResponseBody();
		out.write(body);
		out.close();
		return status;
	}

	public static void main(String[] args) throws IOException {
		if (args.length < 1) {
			System.err.println("Usage: java stubserver.StubServer catalogueDir [port] [sessionCookieName]");
			System.exit(2);
		}
		int port = args.length > 1 ? Integer.parseInt(args[1]) : DEFAULT_PORT;
		StubServer stubServer = new StubServer(new File(args[0]), port, args.length > 2 ? args[2] : DEFAULT_COOKIE_NAME);
		stubServer.start();
		System.out.println("Stub server on " + stubServer.baseUrl + " with " + stubServer.items.size() + " items");
	}
}
