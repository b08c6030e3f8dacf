/*
 * Drives the connectivity helper against a local server for the sales-order service. It checks
 * what the callbacks, the synchronous wrappers and the reply bodies carry. Each test gets a fresh
 * server with the demo credentials and a fresh helper, and ends by terminating the request manager
 * and then stopping the server. Asynchronous calls are awaited through Replies, which turns
 * callbacks into a queue. Tests that modify data first read the service root so a CSRF token is
 * fetched, and that token lives in a static shared by all tests.
 */
package com.sap.gwpa.proxy.connectivity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.sap.gwpa.proxy.MediaLink;
import com.sap.gwpa.proxy.ODataQuery;
import com.sap.mobile.lib.request.BaseRequest;
import com.sap.mobile.lib.request.INetListener;
import com.sap.mobile.lib.request.IRequest;
import com.sap.mobile.lib.request.IRequestStateElement;
import com.sap.mobile.lib.request.IResponse;

import org.apache.http.HttpResponse;
import org.apache.http.util.EntityUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class SDMConnectivityHelperTest {

	private StandInServer server;
	private String service;
	private SDMConnectivityHelper helper;
	private final Replies replies = new Replies();

	/** Records each callback with the thread it came on. */
	static class Replies implements INetListener {
		final LinkedBlockingQueue<Object[]> queue = new LinkedBlockingQueue<Object[]>();

		@Override
		public void onSuccess(IRequest request, IResponse response) {
			// Slot 2 holds the state element, null for success, and slot 3 the callback thread's
			// name, so tests can check both outcome and thread.
			queue.add(new Object[] { request, response, null, Thread.currentThread().getName() });
		}

		@Override
		public void onError(IRequest request, IResponse response, IRequestStateElement state) {
			queue.add(new Object[] { request, response, state, Thread.currentThread().getName() });
		}

		Object[] next() throws InterruptedException {
			// Waits up to 20 seconds; a missing callback fails the test here instead of blocking
			// forever.
			Object[] reply = queue.poll(20, TimeUnit.SECONDS);
			assertNotNull("no reply", reply);
			return reply;
		}
	}

	@Before
	public void setUp() throws Exception {
		server = StandInServer.start(0, "demo", "secret");
		service = server.getServiceUrl();
		helper = new SDMConnectivityHelper(RuntimeEnvironment.getApplication());
		helper.setConnectivityParameters("demo", "secret", true);
	}

	@After
	public void tearDown() {
		helper.getRequestManager().terminate();
		server.stop();
	}

	private static String body(Object response) throws Exception {
		return EntityUtils.toString(((HttpResponse) response).getEntity(), "UTF-8");
	}

	@Test
	public void asynchronousReadReachesTheListenerOnTheSuccessThread() throws Exception {
		helper.executeBasicAsyncRequest(new ODataQuery(service + "SOHeaders('2')"), replies);

		Object[] reply = replies.next();
		assertEquals(null, reply[2]);
		// A successful asynchronous reply is expected on the thread named SuccessThread, not the
		// test thread.
		assertEquals("SuccessThread", reply[3]);
		assertTrue(body(reply[1]).contains("<d:OrderId>2</d:OrderId>"));
	}

	@Test
	public void synchronousReadReturnsTheReplyAndTheSessionCookieIsKept() throws Exception {
		SDMResponseWrapper first = helper.executeBasicSyncRequest(new ODataQuery(service + "SOItems"));
		assertFalse(first.getRequestFailed());
		assertTrue(body(first.getSdmResponse()).contains("SOItems(OrderId='3',Item='20')"));

		// Without credentials the session cookie of the first reply still lets the request in.
		helper.setConnectivityParameters(null, null, true);
		SDMResponseWrapper second = helper.executeBasicSyncRequest(new ODataQuery(service + "SOHeaders('1')/SOItems"));
		assertFalse(second.getRequestFailed());
		assertEquals(200, second.getSdmResponse().getStatusLine().getStatusCode());
	}

	@Test
	public void ownQueriesFilterOrderTopAndSelect() throws Exception {
		// Items of orders other than 1, sorted by material descending and cut to three. The
		// expected list is in that order, and the absent Description shows the select reduced the
		// properties.
		SDMResponseWrapper reply = helper.executeBasicSyncRequest(new ODataQuery(service + "SOItems")
				.filter("OrderId ne '1'").orderBy("Material desc").top(3).select("OrderId,Material"));
		assertFalse(reply.getRequestFailed());
		String feed = body(reply.getSdmResponse());
		List<String> materials = new ArrayList<String>();
		java.util.regex.Matcher m = java.util.regex.Pattern.compile("<d:Material>([^<]*)</d:Material>").matcher(feed);
		while (m.find()) {
			materials.add(m.group(1));
		}
		assertEquals("[M-075, CP-01, C-315]", materials.toString());
		assertFalse(feed.contains("<d:Description>"));
	}

	@Test
	public void createUpdateAndDeleteCarryTheFetchedCsrfToken() throws Exception {
		// Reading the root first fetches the CSRF token that the modifying requests below carry.
		helper.executeBasicSyncRequest(new ODataQuery(service));
		Map<String, String> json = new java.util.HashMap<String, String>();
		json.put("Content-Type", "application/json");

		helper.executeAsyncPostRequest(new ODataQuery(service + "SOHeaders"),
				"{\"OrderId\":\"9\",\"DocumentType\":\"OR\",\"Currency\":\"EUR\"}", replies, json);
		Object[] created = replies.next();
		assertEquals(201, ((HttpResponse) created[1]).getStatusLine().getStatusCode());

		// Registered before the update, whose body is JSON like the post's, which set its content
		// type through the header map.
		helper.registerSDMConnectivityHelperDelegate(new ContentTypeHelperDelegateImpl(true));
		helper.executeAsyncUpdateRequest(new ODataQuery(service + "SOHeaders('9')"),
				"{\"DocumentType\":\"TA\",\"Currency\":\"USD\"}", replies);
		assertEquals(204, ((HttpResponse) replies.next()[1]).getStatusLine().getStatusCode());
		assertTrue(body(helper.executeBasicSyncRequest(new ODataQuery(service + "SOHeaders('9')")).getSdmResponse())
				.contains("<d:Currency>USD</d:Currency>"));

		helper.executeAsyncDeleteRequest(new ODataQuery(service + "SOHeaders('9')"), replies);
		assertEquals(204, ((HttpResponse) replies.next()[1]).getStatusLine().getStatusCode());
		SDMResponseWrapper gone = helper.executeBasicSyncRequest(new ODataQuery(service + "SOHeaders('9')"));
		// After the delete the read fails and reports 404 through the state element rather than
		// the response.
		assertTrue(gone.getRequestFailed());
		assertEquals(404, gone.getSdmRequestStateElement().getHttpStatusCode());
	}

	@Test
	public void withoutTheCsrfTokenAModifyingRequestIsRefused() throws Exception {
		helper.executeBasicSyncRequest(new ODataQuery(service));
		String token = BaseRequest.xsrfToken;
		assertNotNull(token);
		// The token is static and shared by every request, so finally restores it for later tests.
		BaseRequest.xsrfToken = "forged";
		try {
			helper.executeAsyncDeleteRequest(new ODataQuery(service + "SOHeaders('3')"), replies);
			Object[] refused = replies.next();
			assertEquals(403, ((IRequestStateElement) refused[2]).getHttpStatusCode());
			// A 403 maps to error code 1, the same code the 404 gets in
			// statusCodesBecomeErrorCodes.
			assertEquals(1, ((IRequestStateElement) refused[2]).getErrorCode());
		} finally {
			BaseRequest.xsrfToken = token;
		}
	}

	@Test
	public void batchRepliesArePairedWithTheirRequests() throws Exception {
		helper.executeBasicSyncRequest(new ODataQuery(service));
		// The batch name is expected back in the gwpa-batch-action header, and each part's name in
		// its gwpa-action header.
		helper.startBatch("orders", service);
		helper.addRetrieveRequestToBatch(new ODataQuery(service + "SOHeaders('1')"), "read1");
		helper.addRequestToChangeset(null, 2, "application/json", "SOHeaders",
				"{\"OrderId\":\"8\",\"Currency\":\"EUR\"}".getBytes(), "create8");
		helper.addRequestToChangeset(null, 4, "application/json", "SOHeaders('2')", null, "delete2");
		// Closing the changeset puts read7 after it, outside the changeset.
		helper.getBatchRequest().closeExistingChangeSet();
		helper.addRetrieveRequestToBatch(new ODataQuery(service + "SOHeaders('7')"), "read7");
		helper.executeAsyncBatchRequest(replies);

		Object[] reply = replies.next();
		assertEquals("orders", ((IRequest) reply[0]).getHeaders().get("gwpa-batch-action"));
		List<String> parts = new ArrayList<String>();
		for (Map.Entry<IRequest, HttpResponse> part : ((IResponse) reply[1]).getBatchResponseMap().entrySet()) {
			parts.add(part.getKey().getHeaders().get("gwpa-action") + "=" + part.getValue().getStatusLine().getStatusCode());
		}
		// Parts pair with replies in the order added. read7 asks for a missing order and gets 404
		// without failing the other parts.
		assertEquals("[read1=200, create8=201, delete2=204, read7=404]", parts.toString());
		assertTrue(body(helper.executeBasicSyncRequest(new ODataQuery(service + "SOHeaders('8')")).getSdmResponse())
				.contains("<d:OrderId>8</d:OrderId>"));
	}

	@Test
	public void statusCodesBecomeErrorCodes() throws Exception {
		// Expected mapping: 401 gives code 4, 400 for a non-numeric $top gives 5, 404 gives 1 with
		// the error body still readable, and an unreachable port gives 3 with the exception kept.
		helper.setConnectivityParameters("demo", "wrong", true);
		helper.executeBasicAsyncRequest(new ODataQuery(service + "SOHeaders"), replies);
		IRequestStateElement unauthorized = (IRequestStateElement) replies.next()[2];
		assertEquals(4, unauthorized.getErrorCode());
		assertEquals(401, unauthorized.getHttpStatusCode());

		helper.setConnectivityParameters("demo", "secret", true);
		helper.executeBasicAsyncRequest(new ODataQuery(service + "SOHeaders?$top=x"), replies);
		IRequestStateElement badRequest = (IRequestStateElement) replies.next()[2];
		assertEquals(5, badRequest.getErrorCode());
		assertEquals(400, badRequest.getHttpStatusCode());

		helper.executeBasicAsyncRequest(new ODataQuery(service + "SOHeaders('404')"), replies);
		Object[] notFound = replies.next();
		assertEquals(1, ((IRequestStateElement) notFound[2]).getErrorCode());
		assertTrue(body(notFound[1]).contains("<message xml:lang=\"en\">"));

		// Nothing is expected to listen on port 1, so the connection itself fails.
		helper.executeBasicAsyncRequest(new ODataQuery("http://localhost:1/nothing"), replies);
		IRequestStateElement unreachable = (IRequestStateElement) replies.next()[2];
		assertEquals(3, unreachable.getErrorCode());
		assertNotNull(unreachable.getException());
	}

	@Test
	public void mediaIsUploadedReplacedAndDeletedAtItsLink() throws Exception {
		helper.executeBasicSyncRequest(new ODataQuery(service));
		MediaLink create = new MediaLink(new ODataQuery(service + "Media"), "text/plain");
		// The slug becomes the media key, so the Location is Media('note')/$value under the
		// service.
		create.setSlug("note");
		helper.executeAsyncCreateMediaLinkRequest(create, "first".getBytes("UTF-8"), replies);
		HttpResponse created = (HttpResponse) replies.next()[1];
		assertEquals(201, created.getStatusLine().getStatusCode());
		String value = created.getFirstHeader("Location").getValue();
		assertEquals(service + "Media('note')/$value", value);
		HttpResponse read = helper.executeBasicSyncRequest(new ODataQuery(value)).getSdmResponse();
		assertEquals("text/plain first", read.getFirstHeader("Content-Type").getValue() + " " + body(read));

		MediaLink link = new MediaLink(new ODataQuery(value), "image/png");
		byte[] png = { (byte) 0x89, 'P', 'N', 'G', 0, (byte) 0xff };
		helper.executeAsyncUpdateMediaLinkRequest(link, png, replies);
		assertEquals(204, ((HttpResponse) replies.next()[1]).getStatusLine().getStatusCode());
		read = helper.executeBasicSyncRequest(new ODataQuery(value)).getSdmResponse();
		assertEquals("image/png", read.getFirstHeader("Content-Type").getValue());
		// After the update, both the new content type and the exact bytes are checked.
		assertArrayEquals(png, EntityUtils.toByteArray(read.getEntity()));

		helper.executeAsyncDeleteMediaLinkRequest(link, replies);
		assertEquals(204, ((HttpResponse) replies.next()[1]).getStatusLine().getStatusCode());
		// After the delete, the value link answers 404.
		assertEquals(404, helper.executeBasicSyncRequest(new ODataQuery(value)).getSdmRequestStateElement().getHttpStatusCode());
	}
}
