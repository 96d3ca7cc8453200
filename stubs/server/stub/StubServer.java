/*
 * Stand-in for the app-catalog server, a separate product that cannot be had here.
 * It keeps uploads and application records in memory and answers the REST calls that
 * ImpRestServices makes, over HTTP or, given a PKCS12 keystore, over HTTPS.
 * Usage: StubServer <port> [<keystore.p12> <password>]
 */
package stub;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.security.KeyStore;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

/**
 * Answers each request through handle, which turns the result of answer into the HTTP reply: a
 * JSON value is sent with 200, an Integer is sent as a bare status, and any exception thrown while
 * answering becomes 400. answer gives 401 to a request whose Authorization header differs from the
 * fixed Basic credentials, then routes by method, path prefix and the count of percent-decoded
 * path segments, giving 404 to anything it does not match. An upload takes the bytes between the
 * first blank line and the last boundary as a zip, reads package, version, version name and label
 * from the APK manifest attributes or the IPA Info.plist, and stores the bytes under a new cid,
 * answering 400 when package or version is missing. Application records sit in an
 * insertion-ordered map keyed by os/pkg/version: create needs the first file's cid to name a
 * stored upload and answers 409 for a key already present, while PUT answers 404 unless the key
 * exists.
 */
public class StubServer implements HttpHandler {
	private static final String CONTEXT = "/applicationcenter";
	// the Authorization header of the client's default user and password
	private static final String AUTHORIZATION = "Basic "
			+ Base64.getEncoder().encodeToString("appcenteradmin:admin".getBytes());
	// the package's own names, each followed by the name of the upload answer
	private static final String[] APK_FIELDS = { "package", "pkg", "android:versionCode", "version",
			"android:versionName", "versionName", "android:label", "label" };
	private static final String[] IPA_FIELDS = { "CFBundleIdentifier", "pkg", "CFBundleVersion", "version",
			"CFBundleShortVersionString", "versionName", "CFBundleName", "label" };

	private final Map<String, byte[]> uploads = new HashMap<String, byte[]>();
	private final Map<String, JSONObject> apps = new LinkedHashMap<String, JSONObject>();
	private HttpServer server;

	public static void main(String[] args) throws Exception {
		StubServer stub = start(Integer.parseInt(args[0]), args.length > 2 ? args[1] : null,
				args.length > 2 ? args[2] : null);
		System.out.println("Stand-in catalog server at 127.0.0.1:" + stub.getPort() + CONTEXT);
	}

	/** Starts on 127.0.0.1 (port 0: a free one), over HTTPS when a keystore is given. */
	public static StubServer start(int port, String keystore, String password) throws Exception {
		StubServer stub = new StubServer();
		InetSocketAddress address = new InetSocketAddress("127.0.0.1", port);
		if (keystore == null) {
			stub.server = HttpServer.create(address, 0);
		} else {
			KeyStore keys = KeyStore.getInstance("PKCS12");
			InputStream in = new FileInputStream(keystore);
			keys.load(in, password.toCharArray());
			in.close();
			KeyManagerFactory factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
			factory.init(keys, password.toCharArray());
			SSLContext ssl = SSLContext.getInstance("TLS");
			ssl.init(factory.getKeyManagers(), null, null);
			HttpsServer https = HttpsServer.create(address, 0);
			https.setHttpsConfigurator(new HttpsConfigurator(ssl));
			stub.server = https;
		}
		stub.server.createContext(CONTEXT, stub);
		stub.server.start();
		return stub;
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	public JSONObject find(String os, String pkg, String version) {
		return apps.get(key(os, pkg, version));
	}

	private static String key(Object os, Object pkg, Object version) {
		return os + "/" + pkg + "/" + version;
	}

	private static String keyOf(JSONObject app) {
		return key(app.get("os"), app.get("pkg"), app.get("version"));
	}

	public void handle(HttpExchange exchange) throws IOException {
		Object result;
		try {
			result = answer(exchange);
		} catch (Exception e) {
			result = Integer.valueOf(400);
		}
		byte[] body = new byte[0];
		int status = 200;
		if (result instanceof Integer) {
			status = ((Integer) result).intValue();
		} else {
			body = result.toString().getBytes("UTF-8");
			exchange.getResponseHeaders().set("Content-Type", "application/json");
		}
		exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		OutputStream out = exchange.getResponseBody();
		out.write(body);
		out.close();
	}

	// The JSON to send with 200, or the status code as an Integer
	private Object answer(HttpExchange exchange) throws Exception {
		byte[] body = readAll(exchange.getRequestBody());
		String auth = exchange.getRequestHeaders().getFirst("Authorization");
		if (!AUTHORIZATION.equals(auth)) {
			return Integer.valueOf(401);
		}
		String method = exchange.getRequestMethod();
		String path = exchange.getRequestURI().getRawPath().substring(CONTEXT.length());
		String[] part = path.split("/");
		for (int i = 0; i < part.length; i++) {
			part[i] = decode(part[i]);
		}
		boolean application = path.startsWith("/service/desktop/application");
		if (method.equals("POST") && path.startsWith("/service/desktop/upload/filetype/") && part.length == 6) {
			return upload(part[5], exchange.getRequestHeaders().getFirst("Content-type"), body);
		} else if (method.equals("POST") && path.equals("/service/desktop/application")) {
			return create(JSONObject.parse(new String(body, "UTF-8")));
		} else if (method.equals("PUT") && application && part.length == 5) {
			JSONObject app = JSONObject.parse(new String(body, "UTF-8"));
			if (!apps.containsKey(keyOf(app))) {
				return Integer.valueOf(404);
			}
			return keep(app);
		} else if (method.equals("GET") && path.startsWith("/service/directory/") && part.length == 6) {
			JSONObject app = find(part[3], part[4], part[5]);
			return app == null ? (Object) Integer.valueOf(404) : app;
		} else if (method.equals("DELETE") && application && part.length == 7) {
			return remove(part[4], part[5], part[6]);
		} else if (method.equals("DELETE") && application && part.length == 6
				&& "version=all".equals(exchange.getRequestURI().getQuery())) {
			return remove(part[4], part[5], null);
		}
		return Integer.valueOf(404);
	}

	private Object upload(String type, String contentType, byte[] body) throws Exception {
		String boundary = contentType.substring(contentType.indexOf("boundary=") + "boundary=".length());
		String text = new String(body, "ISO-8859-1");
		int start = text.indexOf("\r\n\r\n") + 4;
		int end = text.lastIndexOf("\r\n--" + boundary);
		if (start < 4 || end < start) {
			return Integer.valueOf(400);
		}
		byte[] data = Arrays.copyOfRange(body, start, end);
		Map<String, String> fields = new HashMap<String, String>();
		String[] names = type.equals("apk") ? APK_FIELDS : IPA_FIELDS;
		ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(data));
		for (ZipEntry entry = zip.getNextEntry(); entry != null; entry = zip.getNextEntry()) {
			if (type.equals("apk") && entry.getName().equals("AndroidManifest.xml")) {
				NamedNodeMap attributes = parseXml(zip).getDocumentElement().getAttributes();
				for (int i = 0; i < attributes.getLength(); i++) {
					fields.put(attributes.item(i).getNodeName(), attributes.item(i).getNodeValue());
				}
			} else if (type.equals("ipa") && entry.getName().matches("Payload/[^/]+\\.app/Info\\.plist")) {
				NodeList keys = parseXml(zip).getElementsByTagName("key");
				for (int i = 0; i < keys.getLength(); i++) {
					Node value = keys.item(i).getNextSibling();
					while (value != null && !(value instanceof Element)) {
						value = value.getNextSibling();
					}
					if (value != null) {
						fields.put(keys.item(i).getTextContent(), value.getTextContent());
					}
				}
			}
		}
		JSONObject info = new JSONObject();
		for (int i = 0; i < names.length; i += 2) {
			String value = fields.get(names[i]);
			if (value != null && value.length() > 0) {
				info.put(names[i + 1], value);
			}
		}
		if (info.get("pkg") == null || info.get("version") == null) {
			return Integer.valueOf(400);
		}
		String cid = "cid" + (uploads.size() + 1);
		uploads.put(cid, data);
		info.put("cid", cid);
		info.put("size", Long.valueOf(data.length));
		return array(info);
	}

	private Object create(JSONObject app) {
		JSONArray files = (JSONArray) app.get("files");
		if (app.get("pkg") == null || app.get("os") == null || app.get("version") == null || files == null
				|| files.isEmpty() || !uploads.containsKey(((JSONObject) files.get(0)).get("cid"))) {
			return Integer.valueOf(400);
		}
		if (apps.containsKey(keyOf(app))) {
			return Integer.valueOf(409);
		}
		return keep(app);
	}

	private Object keep(JSONObject app) {
		apps.put(keyOf(app), app);
		return array(app);
	}

	// removes one version, or every version when version is null
	private Object remove(String os, String pkg, String version) {
		JSONArray removed = new JSONArray();
		for (Iterator<JSONObject> it = apps.values().iterator(); it.hasNext();) {
			JSONObject app = it.next();
			if (os.equals(app.get("os")) && pkg.equals(app.get("pkg"))
					&& (version == null || version.equals(app.get("version")))) {
				removed.add(app);
				it.remove();
			}
		}
		if (removed.isEmpty()) {
			return Integer.valueOf(404);
		}
		JSONObject answer = new JSONObject();
		answer.put("removed", removed);
		return answer;
	}

	private static JSONArray array(JSONObject object) {
		JSONArray array = new JSONArray();
		array.add(object);
		return array;
	}

	// the client encodes / \ ; # ? twice and the other characters once
	private static String decode(String segment) throws IOException {
		String once = URLDecoder.decode(segment, "UTF-8");
		return once.replace("%2F", "/").replace("%5C", "\\").replace("%3B", ";").replace("%23", "#")
				.replace("%3F", "?");
	}

	private static Document parseXml(InputStream in) throws Exception {
		return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new ByteArrayInputStream(readAll(in)));
	}

	private static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		for (int n = in.read(buffer); n != -1; n = in.read(buffer)) {
			out.write(buffer, 0, n);
		}
		return out.toByteArray();
	}
}
