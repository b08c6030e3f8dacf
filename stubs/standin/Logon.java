/*
 * Part of the stand-in server (see StandInServer): stands in for the logon front ends of the
 * back end: the portal that issues a single sign-on ticket (MYSAPSSO2 cookie) against Basic
 * credentials, and a SAML 2.0 identity provider with a form logon plus the service's assertion
 * consumer, which turns a valid assertion into a session.
 */
package standin;

import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.sun.net.httpserver.Headers;

/**
 * The portal and SAML pages. The flow of a SAML logon: an unauthenticated GET to the service
 * gets {@link #redirect} (302 to the identity provider, request id cookie); GET {@value #IDP_PATH}
 * shows the logon form; its POST checks j_username/j_password and answers an auto-post form with
 * the SAMLResponse for {@value #ACS_PATH}; that POST checks the assertion and the request id
 * cookie, opens a session and redirects to the URL first asked for. Every id is random and used
 * once.
 */
final class Logon {

	/** The portal page that issues the single sign-on ticket. */
	static final String PORTAL_PATH = "/irj/portal";
	/** The identity provider's logon page (GET) and logon (POST). */
	static final String IDP_PATH = "/idp/sso";
	/** The service's assertion consumer. */
	static final String ACS_PATH = "/sap/saml2/sp/acs";
	static final String SSO_COOKIE = "MYSAPSSO2";
	static final String REQUEST_COOKIE = "SAML_REQUEST_ID";
	private static final String HTML = "text/html;charset=utf-8";
	private static final Pattern RESPONSE_ID = Pattern.compile("<samlp:Response [^>]*\\bID=\"([^\"]+)\"");

	/** An assertion issued by the identity provider and not yet consumed. */
	private static final class Assertion {
		final String requestId;
		final String relayState;

		Assertion(String requestId, String relayState) {
			this.requestId = requestId;
			this.relayState = relayState;
		}
	}

	private final StandInServer server;
	private final Set<String> tickets = ConcurrentHashMap.newKeySet();
	/** Pending authentication requests: request id to the path and query first asked for. */
	private final Map<String, String> requests = new ConcurrentHashMap<String, String>();
	private final Map<String, Assertion> assertions = new ConcurrentHashMap<String, Assertion>();

	Logon(StandInServer server) {
		this.server = server;
	}

	static boolean handles(String rawPath) {
		return rawPath.equals(PORTAL_PATH) || rawPath.equals(IDP_PATH) || rawPath.equals(ACS_PATH);
	}

	/** Serves the portal, the identity provider or the assertion consumer. */
	Reply handle(String method, String origin, String rawPath, String rawQuery, Headers headers, byte[] body) {
		boolean read = method.equals("GET") || method.equals("HEAD");
		if (rawPath.equals(PORTAL_PATH)) {
			if (!read) {
				return page(405, "Method not allowed", "The portal page takes GET.");
			}
			if (!server.basicValid(headers)) {
				return page(401, "Logon failed", "Valid user credentials are required.")
						.header("WWW-Authenticate", "Basic realm=\"SAP NetWeaver Portal\"");
			}
			String ticket = server.token(32);
			tickets.add(ticket);
			return page(200, "Portal", "Welcome. You are logged on.")
					.header("Set-Cookie", SSO_COOKIE + "=" + ticket + "; path=/");
		}
		Map<String, String> form;
		try {
			form = form(read ? rawQuery : new String(body, StandardCharsets.UTF_8));
		} catch (IllegalArgumentException e) {
			return page(400, "Bad request", "Malformed form data: " + e.getMessage());
		}
		if (rawPath.equals(IDP_PATH)) {
			String requestId = form.get("RequestId");
			String relayState = requestId == null ? null : requests.get(requestId);
			if (relayState == null) {
				return page(400, "Bad request", "No pending authentication request.");
			}
			if (read) {
				return page(200, "Identity provider logon", "<form method=\"post\" action=\"" + IDP_PATH + "\">"
						+ hidden("idpSSOEndpoint", origin + IDP_PATH) + hidden("RequestId", requestId)
						+ hidden("RelayState", URLEncoder.encode(relayState, StandardCharsets.UTF_8))
						+ "<input type=\"text\" name=\"j_username\" value=\"\"/>"
						+ "<input type=\"password\" name=\"j_password\" value=\"\"/>"
						+ "<button type=\"submit\">Log on</button></form>");
			}
			if (!server.credentialsValid(form.get("j_username"), form.get("j_password"))) {
				// no form in the page, so a client that posts forms until none is left stops here
				return page(401, "Logon failed", "User name or password is wrong.");
			}
			requests.remove(requestId);
			String id = "_" + server.token(16);
			assertions.put(id, new Assertion(requestId, relayState));
			String response = "<samlp:Response xmlns:samlp=\"urn:oasis:names:tc:SAML:2.0:protocol\" ID=\"" + id
					+ "\" InResponseTo=\"" + requestId + "\" IssueInstant=\"" + Instant.now().truncatedTo(ChronoUnit.SECONDS)
					+ "\" Destination=\"" + Writer.xml(origin + ACS_PATH) + "\"><saml:Assertion xmlns:saml=\""
					+ "urn:oasis:names:tc:SAML:2.0:assertion\"><saml:Subject><saml:NameID>"
					+ Writer.xml(form.get("j_username")) + "</saml:NameID></saml:Subject></saml:Assertion></samlp:Response>";
			return page(200, "Continue", "<form method=\"post\" action=\"" + origin + ACS_PATH + "\">"
					+ hidden("SAMLResponse", Base64.getEncoder().encodeToString(response.getBytes(StandardCharsets.UTF_8)))
					+ hidden("RelayState", URLEncoder.encode(relayState, StandardCharsets.UTF_8))
					+ "<noscript><button type=\"submit\">Continue</button></noscript></form>"
					+ "<script>document.forms[0].submit();</script>");
		}
		if (read) {
			return page(405, "Method not allowed", "The assertion consumer takes POST.");
		}
		String id = null;
		try {
			Matcher m = RESPONSE_ID.matcher(new String(Base64.getDecoder().decode(String.valueOf(form.get("SAMLResponse"))),
					StandardCharsets.UTF_8));
			id = m.find() ? m.group(1) : null;
		} catch (IllegalArgumentException e) {
			// not Base64: no assertion
		}
		Assertion assertion = id == null ? null : assertions.get(id);
		if (assertion != null && !StandInServer.cookies(headers, REQUEST_COOKIE).contains(assertion.requestId)) {
			return page(403, "Forbidden", "The SAML response answers a request this client did not start.");
		}
		if (assertion == null || !assertions.remove(id, assertion)) {
			return page(403, "Forbidden", "The SAML response is invalid or was used already.");
		}
		return page(302, "Logged on", "Logged on.").header("Location", assertion.relayState)
				.header("Set-Cookie", StandInServer.SESSION_COOKIE + "=" + server.newSession() + "; path=/; HttpOnly");
	}

	/** True when the request's cookies carry a ticket the portal issued. */
	boolean ticketValid(Headers headers) {
		for (String ticket : StandInServer.cookies(headers, SSO_COOKIE)) {
			if (tickets.contains(ticket)) {
				return true;
			}
		}
		return false;
	}

	/** Sends a request without a session to the identity provider, remembering what it asked for. */
	Reply redirect(String rawPath, String rawQuery) {
		String requestId = server.token(16);
		String relayState = rawQuery == null ? rawPath : rawPath + "?" + rawQuery;
		requests.put(requestId, relayState);
		return page(302, "Logon required", "Logon required.")
				.header("Location", IDP_PATH + "?RequestId=" + requestId + "&RelayState="
						+ URLEncoder.encode(relayState, StandardCharsets.UTF_8))
				.header("Set-Cookie", REQUEST_COOKIE + "=" + requestId + "; path=/; HttpOnly");
	}

	/** Reads x-www-form-urlencoded pairs (null gives none); malformed escapes throw. */
	private static Map<String, String> form(String text) {
		Map<String, String> pairs = new LinkedHashMap<String, String>();
		if (text != null) {
			for (String pair : text.split("&")) {
				int eq = pair.indexOf('=');
				if (!pair.isEmpty()) {
					pairs.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8),
							eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
				}
			}
		}
		return pairs;
	}

	/** A hidden input: name before value, the value in double quotes, so simple scanners read it. */
	private static String hidden(String name, String value) {
		return "<input type=\"hidden\" name=\"" + name + "\" value=\"" + Writer.xml(value) + "\"/>";
	}

	/** A small HTML page; content that does not start with a tag is a paragraph. */
	private static Reply page(int status, String title, String content) {
		return new Reply(status, HTML, "<!DOCTYPE html><html><head><title>" + title + "</title></head><body><h1>" + title
				+ "</h1>" + (content.startsWith("<") ? content : "<p>" + Writer.xml(content) + "</p>") + "</body></html>");
	}
}
