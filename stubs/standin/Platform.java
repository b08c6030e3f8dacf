/*
 * Part of the stand-in server (see StandInServer): stands in for the mobile platform server the
 * library registers with in SUP/SMP mode: application connections (register, read and change
 * settings, unregister) under /odata/applications/v1/{appId}/Connections, customization bundles
 * under /bundles/{appId}/, business transaction (BTX) uploads under /btx/{appId}/, and the
 * sales-order service under /{appId}/ for registered connections.
 */
package standin;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

import com.sun.net.httpserver.Headers;

/**
 * The platform's state: registered connections with their settings, and the BTX documents
 * received. Any application id can register; once a connection of an application exists, its
 * service is served under /{appId}/. Any path prefix (URL suffix, farm id) before the paths is
 * accepted.
 */
final class Platform {

	/** What a platform path addresses. */
	enum Kind { CONNECTIONS, BUNDLES, BTX, SERVICE }

	/** A platform path: its kind, the raw path of its root (ending in "/") and its application id. */
	static final class Target {
		final Kind kind;
		final String root;
		final String appId;

		Target(Kind kind, String root, String appId) {
			this.kind = kind;
			this.root = root;
			this.appId = appId;
		}
	}

	/** A registered application connection. */
	static final class Connection {
		final String id;
		final String appId;
		final Map<String, String> settings = new LinkedHashMap<String, String>();

		Connection(String id, String appId) {
			this.id = id;
			this.appId = appId;
		}
	}

	static final String CONNECTIONS_PATH = "/odata/applications/v1/";
	static final String BUNDLES_PATH = "/bundles/";
	static final String BTX_PATH = "/btx/";
	/** The one customization bundle each application has. */
	static final String BUNDLE = "customization.zip";
	static final String APPCID = "X-SUP-APPCID";
	static final String CAPTCHA = "X-SUP-CAPTCHA-TEXT";
	private static final String CONNECTION_TYPE = "applications.Connection";
	private static final Pattern CONNECTION = Pattern.compile("([^/]+)/Connections(?:\\('((?:[^']|'')*)'\\))?");
	private static final Pattern BOUNDARY = Pattern.compile("(?i)boundary=\"?([^\";]+)\"?");
	/** Writable settings and their OData types ("" for Edm.String), as a client may send them. */
	private static final Map<String, String> WRITABLE = new LinkedHashMap<String, String>();
	/** The password policy every connection gets. */
	private static final Map<String, String> POLICY = new LinkedHashMap<String, String>();
	/** The OData types of all typed settings. */
	private static final Map<String, String> TYPES = new LinkedHashMap<String, String>();

	static {
		for (String name : new String[] { "AndroidGcmPushEnabled", "ApnsPushEnable", "ApnsAlerts", "ApnsBadges",
				"ApnsSounds", "BlackberryPushEnabled", "CapabilitiesPasswordPolicy" }) {
			WRITABLE.put(name, "Edm.Boolean");
		}
		for (String name : new String[] { "AndroidGcmRegistrationId", "ApnsDeviceToken", "ApplicationVersion",
				"ClientSdkVersion", "BlackberryDevicePin", "CustomCustom1", "CustomCustom2", "CustomCustom3",
				"CustomCustom4", "DeviceModel", "DeviceType", "DeviceSubType", "DevicePhoneNumber", "DeviceIMSI" }) {
			WRITABLE.put(name, "");
		}
		WRITABLE.put("BlackberryBESListenerPort", "Edm.Int32");
		String[][] policy = { { "Enabled", "true" }, { "DefaultPasswordAllowed", "false" }, { "MinLength", "8" },
				{ "DigitRequired", "true" }, { "UpperRequired", "true" }, { "LowerRequired", "true" },
				{ "SpecialRequired", "false" }, { "ExpiresInNDays", "90" }, { "MinUniqueChars", "4" },
				{ "LockTimeout", "300" }, { "RetryLimit", "10" } };
		for (String[] p : policy) {
			POLICY.put("PasswordPolicy" + p[0], p[1]);
			TYPES.put("PasswordPolicy" + p[0], p[1].matches("true|false") ? "Edm.Boolean" : "Edm.Int32");
		}
		TYPES.putAll(WRITABLE);
	}

	private final Map<String, Connection> connections = new ConcurrentHashMap<String, Connection>();
	private final List<String> traces = new CopyOnWriteArrayList<String>();
	private final SecureRandom random = new SecureRandom();
	volatile boolean captcha;

	/** The platform path the raw path addresses, or null. Gateway paths must be sorted out first. */
	Target target(String rawPath) {
		for (String marker : new String[] { CONNECTIONS_PATH, BUNDLES_PATH, BTX_PATH }) {
			int at = rawPath.indexOf(marker);
			if (at >= 0) {
				String root = rawPath.substring(0, at + marker.length());
				String rest = rawPath.substring(root.length());
				Kind kind = marker.equals(CONNECTIONS_PATH) ? Kind.CONNECTIONS : marker.equals(BUNDLES_PATH) ? Kind.BUNDLES : Kind.BTX;
				return new Target(kind, root, rest.contains("/") ? rest.substring(0, rest.indexOf('/')) : rest);
			}
		}
		for (Connection c : connections.values()) {
			int at = rawPath.indexOf("/" + c.appId + "/");
			if (at >= 0 || rawPath.endsWith("/" + c.appId)) {
				at = at >= 0 ? at : rawPath.length() - c.appId.length() - 1;
				return new Target(Kind.SERVICE, rawPath.substring(0, at + c.appId.length() + 1) + "/", c.appId);
			}
		}
		return null;
	}

	/** True when the request names (X-SUP-APPCID) a registered connection of the target's application. */
	boolean admits(Target target, Headers headers) {
		Connection c = connection(headers);
		return c != null && c.appId.equals(target.appId);
	}

	/** The registered connection the request names in X-SUP-APPCID, or null. */
	Connection connection(Headers headers) {
		String id = headers.getFirst(APPCID);
		return id == null ? null : connections.get(id);
	}

	List<String> traces() {
		return new ArrayList<String>(traces);
	}

	/** Serves connections, bundles and BTX uploads (call.base is the target's root). */
	Reply handle(Target target, Call call, StandInServer.Session session) {
		switch (target.kind) {
		case CONNECTIONS:
			return connections(target, call, session);
		case BUNDLES:
			if (!call.method.equals("GET") && !call.method.equals("HEAD")) {
				return Writer.error(405, "METHOD_NOT_ALLOWED", "Bundles take GET", false);
			}
			if (!call.path.equals(target.appId + "/" + BUNDLE)) {
				return Writer.error(404, "NOT_FOUND", "No bundle " + call.path, false);
			}
			Reply bundle = new Reply(200);
			bundle.body = bundle(target.appId);
			return bundle.header("Content-Type", "application/zip");
		default:
			if (!call.method.equals("POST") || !(call.path.equals(target.appId) || call.path.equals(target.appId + "/"))) {
				return Writer.error(405, "METHOD_NOT_ALLOWED", "BTX uploads take POST to /btx/{appId}/", false);
			}
			String xml = part(call, "file");
			if (xml == null) {
				return Writer.error(400, "INVALID_BODY", "Expected multipart/form-data with a part named \"file\"", false);
			}
			traces.add(xml);
			return new Reply(201);
		}
	}

	private Reply connections(Target target, Call call, StandInServer.Session session) {
		Matcher m = CONNECTION.matcher(call.path);
		if (!m.matches()) {
			return Writer.error(404, "NOT_FOUND", "Resource not found for segment '" + call.path + "'", false);
		}
		String base = call.base + m.group(1) + "/";
		if (m.group(2) == null) {
			// GET on the Connections set gets 405 in this stub, where an OData V2 entity set
			// answers GET with a feed.
			if (!call.method.equals("POST")) {
				return Writer.error(405, "METHOD_NOT_ALLOWED", "Connections take POST", false);
			}
			if (captcha) {
				String expected = session.captchaAnswer;
				session.captchaAnswer = null;
				String answer = call.headers.getFirst(CAPTCHA);
				if (expected == null || answer == null || !expected.equals(answer.trim())) {
					int a = 1 + random.nextInt(9);
					int b = 1 + random.nextInt(9);
					session.captchaAnswer = String.valueOf(a + b);
					return new Reply(401, "text/plain;charset=utf-8", "What is " + a + " + " + b + "?")
							.header("WWW-Authenticate", "CAPTCHA");
				}
			}
			Map<String, String> values = properties(call);
			Connection c = new Connection(UUID.randomUUID().toString(), m.group(1));
			String prefix = call.base.substring(0, call.base.length() - CONNECTIONS_PATH.length());
			c.settings.put("ApplicationConnectionId", c.id);
			c.settings.put("ApplicationId", c.appId);
			c.settings.put("ProxyApplicationEndpoint", prefix + "/" + c.appId);
			c.settings.put("ProxyPushEndpoint", prefix + "/Notification");
			c.settings.put("CustomizationBundleId", BUNDLE);
			c.settings.putAll(POLICY);
			for (Map.Entry<String, String> w : WRITABLE.entrySet()) {
				c.settings.put(w.getKey(), w.getValue().equals("Edm.Boolean") ? "false" : w.getValue().isEmpty() ? "" : "0");
			}
			c.settings.putAll(values);
			connections.put(c.id, c);
			return entry(201, base, c).header("Location", base + "Connections('" + c.id + "')");
		}
		Connection c = connections.get(m.group(2).replace("''", "'"));
		if (c == null || !c.appId.equals(m.group(1))) {
			return Writer.error(404, "NOT_FOUND", "No connection " + m.group(2) + " of application " + m.group(1), false);
		}
		switch (call.method) {
		case "GET":
		case "HEAD":
			return entry(200, base, c);
		// PUT here merges the sent settings into the connection just like MERGE and PATCH, keeping
		// the settings it omits; OData V2 makes PUT replace the whole entity, setting omitted
		// properties to their defaults.
		case "PUT":
		case "MERGE":
		case "PATCH":
			Map<String, String> values = properties(call);
			synchronized (c) {
				c.settings.putAll(values);
			}
			return new Reply(204);
		case "DELETE":
			connections.remove(c.id);
			return new Reply(204);
		default:
			return Writer.error(405, "METHOD_NOT_ALLOWED", "Method " + call.method + " not allowed on a connection", false);
		}
	}

	/** The writable d:* properties of an Atom entry of type applications.Connection; others are refused. */
	private static Map<String, String> properties(Call call) {
		Element entry;
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setNamespaceAware(true);
			entry = factory.newDocumentBuilder().parse(new ByteArrayInputStream(call.body)).getDocumentElement();
		} catch (Exception e) {
			throw new Reply.Fault(400, "INVALID_BODY", "Malformed XML body: " + e.getMessage());
		}
		Element category = (Element) entry.getElementsByTagNameNS(Writer.ATOM_NS, "category").item(0);
		Element properties = (Element) entry.getElementsByTagNameNS(Writer.M_NS, "properties").item(0);
		if (!"entry".equals(entry.getLocalName()) || category == null || !CONNECTION_TYPE.equals(category.getAttribute("term"))
				|| properties == null) {
			throw new Reply.Fault(400, "INVALID_BODY", "Expected an Atom entry of type " + CONNECTION_TYPE + " with m:properties");
		}
		Map<String, String> values = new LinkedHashMap<String, String>();
		for (Node n = properties.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n instanceof Element) {
				String name = n.getLocalName();
				String type = WRITABLE.get(name);
				String value = n.getTextContent().trim();
				if (type == null) {
					throw new Reply.Fault(400, "READ_ONLY", "Property " + name + " does not exist or cannot be written");
				}
				if ((type.equals("Edm.Boolean") && !value.matches("true|false")) || (type.equals("Edm.Int32") && !value.matches("-?\\d{1,9}"))) {
					throw new Reply.Fault(400, "INVALID_VALUE", "Invalid value '" + value + "' for " + name + " of type " + type);
				}
				values.put(name, value);
			}
		}
		return values;
	}

	/** A connection's settings as an Atom entry; typed properties carry m:type. */
	private static Reply entry(int status, String base, Connection c) {
		String url = "Connections('" + c.id + "')";
		StringBuilder sb = new StringBuilder(Writer.XML_DECL).append("<entry xml:base=\"").append(Writer.xml(base))
				.append("\" xmlns=\"").append(Writer.ATOM_NS).append("\" xmlns:m=\"").append(Writer.M_NS).append("\" xmlns:d=\"")
				.append(Writer.D_NS).append("\"><id>").append(Writer.xml(base + url)).append("</id><title type=\"text\"/><updated>")
				.append(LocalDateTime.now(ZoneOffset.UTC).truncatedTo(ChronoUnit.SECONDS)).append("Z</updated><author><name/></author>")
				.append("<link href=\"").append(url).append("\" rel=\"edit\" title=\"Connection\"/><category term=\"")
				.append(CONNECTION_TYPE).append("\" scheme=\"").append(Writer.D_NS)
				.append("/scheme\"/><content type=\"application/xml\"><m:properties>");
		synchronized (c) {
			for (Map.Entry<String, String> p : c.settings.entrySet()) {
				String type = TYPES.containsKey(p.getKey()) ? TYPES.get(p.getKey()) : "";
				sb.append("<d:").append(p.getKey()).append(type.isEmpty() ? "" : " m:type=\"" + type + "\"").append('>')
						.append(Writer.xml(p.getValue())).append("</d:").append(p.getKey()).append('>');
			}
		}
		return new Reply(status, Writer.ATOM_ENTRY, sb.append("</m:properties></content></entry>").toString());
	}

	/** The customization bundle of an application: a ZIP with one properties file naming it. */
	private static byte[] bundle(String appId) {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
			ZipEntry entry = new ZipEntry("customization.properties");
			entry.setTime(0);
			zip.putNextEntry(entry);
			zip.write(("applicationId=" + appId + "\n").getBytes(StandardCharsets.UTF_8));
			zip.closeEntry();
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
		return bytes.toByteArray();
	}

	/** The text of the named part of a multipart/form-data body, or null. */
	private static String part(Call call, String name) {
		String type = call.headers.getFirst("Content-Type");
		Matcher m = type == null || !type.toLowerCase().startsWith("multipart/form-data") ? null : BOUNDARY.matcher(type);
		if (m == null || !m.find()) {
			return null;
		}
		String body = new String(call.body, StandardCharsets.UTF_8);
		String[] parts = body.split("(?:\r\n)?--" + Pattern.quote(m.group(1)));
		for (int i = 1; i < parts.length; i++) {
			String part = parts[i];
			int blank = part.indexOf("\r\n\r\n");
			if (blank >= 0 && part.substring(0, blank).matches("(?is).*Content-Disposition:\\s*form-data;[^\r\n]*\\bname=\""
					+ Pattern.quote(name) + "\".*")) {
				return part.substring(blank + 4);
			}
		}
		return null;
	}
}
