package com.selraro.salesorderxx.v1;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.sap.gwpa.proxy.ILoginAsyncTask;
import com.sap.gwpa.proxy.ODataQuery;
import com.sap.gwpa.proxy.RequestStatus;
import com.sap.mobile.lib.request.IResponse;
import com.selraro.salesorderxx.v1.entitytypes.SOHeader;
import com.selraro.salesorderxx.v1.entitytypes.SOItem;
import com.selraro.salesorderxx.v1.helpers.ISALESORDERXXRequestHandlerListener;
import com.selraro.salesorderxx.v1.helpers.SALESORDERXXLoginAsyncTask;
import com.selraro.salesorderxx.v1.helpers.SALESORDERXXRequestID;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class SALESORDERXXRequestHandlerTest {

	private StandInServer server;
	private SALESORDERXXRequestHandler handler;
	private Listener listener;

	/** Records every notification in order. */
	static class Listener implements ISALESORDERXXRequestHandlerListener {
		/**
		 * One listener for all tests, registered once: the handler notifies from its own threads,
		 * and its listener list must not change while it does.
		 */
		private static Listener registered;

		/**
		 * Each entry is id, payload and status; an authentication request is recorded as the
		 * string "authenticationNeeded", the message and null.
		 */
		final LinkedBlockingQueue<Object[]> notifications = new LinkedBlockingQueue<Object[]>();

		/** The listener registered with the handler for all request IDs, with no notification yet. */
		static synchronized Listener of(SALESORDERXXRequestHandler handler) {
			// Registration happens on the first call only, and synchronized keeps two callers from
			// registering two listeners.
			if (registered == null) {
				registered = new Listener();
				handler.register(registered, SALESORDERXXRequestID.values());
			}
			// Clearing rather than replacing drops notifications that arrived after an earlier
			// test stopped reading.
			registered.notifications.clear();
			return registered;
		}

		@Override
		public void requestCompleted(SALESORDERXXRequestID requestID, List<?> results, RequestStatus status) {
			notifications.add(new Object[] { requestID, results, status });
		}

		@Override
		public void batchCompleted(String batchId, IResponse response, RequestStatus status) {
			notifications.add(new Object[] { batchId, response, status });
		}

		@Override
		public void authenticationNeeded(String message) {
			notifications.add(new Object[] { "authenticationNeeded", message, null });
		}

		Object[] next() throws InterruptedException {
			// Waits up to 30 seconds because replies come from the handler's threads; an empty
			// queue fails the test instead of blocking it.
			Object[] notification = notifications.poll(30, TimeUnit.SECONDS);
			assertNotNull("no notification", notification);
			return notification;
		}

		/** The results of the next notification, which must be an OK one for the request. */
		List<?> results(SALESORDERXXRequestID requestID) throws InterruptedException {
			Object[] notification = next();
			assertEquals(requestID, notification[0]);
			// The status message serves as the assertion message, so a failed request shows the
			// server's reason.
			assertEquals(((RequestStatus) notification[2]).getMessage(), RequestStatus.StatusType.OK,
					((RequestStatus) notification[2]).getType());
			return (List<?>) notification[1];
		}
	}

	@Before
	public void setUp() throws Exception {
		server = StandInServer.start(0, "demo", "secret");
		handler = SALESORDERXXRequestHandler.getInstance(RuntimeEnvironment.getApplication());
		handler.setUseJson(false);
		handler.setUseLocalMetadata(false);
		handler.setUseServiceNegotiation(true);
		handler.setSAPClient(null);
		handler.setServiceDocumentURL(server.getServiceUrl());
		listener = Listener.of(handler);
	}

	@After
	public void tearDown() {
		// A batch left open by a test would otherwise collect the next test's requests on the
		// shared handler.
		handler.getConnectivityHelper().setBatchRequest(null);
		server.stop();
	}

	private void logIn() throws Exception {
		assertTrue(handler.executeLoginUsernamePassword("demo", "secret", "vault-password", "vault-salt"));
	}

	private String origin() {
		return "http://localhost:" + server.getPort();
	}

	@Test
	public void negotiatedLoginLoadsTheOrdersWithTheirItems() throws Exception {
		// The URL the app starts from is not the service: only the catalog's answer leads there.
		handler.setServiceDocumentURL(origin() + "/sap/opu/odata/sap/ZSALESORDERXX_OLD_SRV/");
		logIn();

		handler.loadSOHeaders(true);
		List<?> orders = listener.results(SALESORDERXXRequestID.LOAD_SOHEADERS);
		assertEquals(3, orders.size());
		SOHeader first = (SOHeader) orders.get(0);
		// BigDecimal equality includes scale, so the value must come back with exactly two
		// decimals.
		assertEquals(new BigDecimal("2850.00"), first.getOrderValue());
		assertNotNull(first.getDocumentDate());
		// loadSOHeaders(true) expands the items, and two of them belong to the first order.
		assertEquals(2, first.getSOItems().size());

		handler.loadSOItems();
		List<?> items = listener.results(SALESORDERXXRequestID.LOAD_SOITEMS);
		assertEquals(6, items.size());
		// Without expansion the items come back without their order; with it, as next, the sixth
		// item carries order 3.
		assertNull(((SOItem) items.get(0)).getSOHeader());

		handler.loadSOItems(true);
		SOItem expanded = (SOItem) listener.results(SALESORDERXXRequestID.LOAD_SOITEMS).get(5);
		assertEquals("3", expanded.getSOHeader().getOrderId());
	}

	@Test
	public void withoutACatalogMatchTheLoginKeepsTheGivenUrl() throws Exception {
		// With version 2 the catalog offers no matching service, so the login stays on the URL set
		// in setUp.
		server.setTechnicalServiceVersion(2);
		logIn();
		handler.loadSOHeadersEntry("1");
		assertEquals("1", ((SOHeader) listener.results(SALESORDERXXRequestID.LOAD_SOHEADERS_ENTRY).get(0)).getOrderId());
	}

	@Test
	public void theLoginTaskReportsAWrongPasswordAsFalseAndTheRightOneAsTrue() throws Exception {
		final List<Boolean> results = new ArrayList<Boolean>();
		ILoginAsyncTask activity = new ILoginAsyncTask() {
			@Override
			public void onLoginResult(Boolean result) {
				results.add(result);
			}
		};
		new SALESORDERXXLoginAsyncTask(activity, RuntimeEnvironment.getApplication(), "demo", "wrong", "vault-password", "vault-salt")
				.execute().get(60, TimeUnit.SECONDS);
		shadowOf(Looper.getMainLooper()).idle();
		new SALESORDERXXLoginAsyncTask(activity, RuntimeEnvironment.getApplication(), "demo", "secret", "vault-password", "vault-salt")
				.execute().get(60, TimeUnit.SECONDS);
		shadowOf(Looper.getMainLooper()).idle();
		// The tasks run one after the other, so the wrong password's false is recorded before the
		// right one's true.
		assertEquals("[false, true]", results.toString());
	}

	@Test
	public void loginOnLocalMetadataLoadsEntriesAndNavigations() throws Exception {
		// Metadata is taken locally instead of from the service, and the assertions below show
		// that entries and both navigations still resolve.
		handler.setUseLocalMetadata(true);
		logIn();

		handler.loadSOHeadersEntry("2");
		SOHeader order = (SOHeader) listener.results(SALESORDERXXRequestID.LOAD_SOHEADERS_ENTRY).get(0);
		assertEquals("2", order.getOrderId());
		handler.loadSOItemsEntry("2", "20", true);
		SOItem item = (SOItem) listener.results(SALESORDERXXRequestID.LOAD_SOITEMS_ENTRY).get(0);
		assertEquals("20", item.getItem());
		assertEquals("2", item.getSOHeader().getOrderId());

		handler.loadSOItemsForSOHeader(order);
		assertEquals(2, listener.results(SALESORDERXXRequestID.LOAD_SOITEMS_FOR_SOHEADER).size());
		// Loading the navigation also fills the order's own item list, not only the notification's
		// results.
		assertEquals(2, order.getSOItems().size());
		handler.loadSOHeaderForSOItem(item);
		assertEquals("2", ((SOHeader) listener.results(SALESORDERXXRequestID.LOAD_SOHEADER_FOR_SOITEM).get(0)).getOrderId());
	}

	@Test
	public void createUpdateAndDeleteOrdersAndItems() throws Exception {
		logIn();
		changeOrdersAndItems("7");
	}

	@Test
	public void jsonModeReadsAndWritesJson() throws Exception {
		logIn();
		handler.setUseJson(true);
		handler.loadSOHeaders(true);
		List<?> orders = listener.results(SALESORDERXXRequestID.LOAD_SOHEADERS);
		assertEquals(new BigDecimal("1215.50"), ((SOHeader) orders.get(1)).getOrderValue());
		assertEquals(2, ((SOHeader) orders.get(1)).getSOItems().size());
		changeOrdersAndItems("8");
	}

	/** Creates an order and an item, updates both, deletes the order; each reply is checked. */
	private void changeOrdersAndItems(String orderId) throws Exception {
		// The order created here is the one that the later updates and the delete act on, through
		// its returned copy.
		SOHeader order = new SOHeader(orderId);
		order.setDocumentType("OR");
		order.setCustomerId("C1");
		order.setCurrency("EUR");
		handler.createSOHeadersEntry(order);
		SOHeader created = (SOHeader) listener.results(SALESORDERXXRequestID.CREATE_SOHEADERS_ENTRY).get(0);
		assertEquals("C1", created.getCustomerId());

		SOItem item = new SOItem(orderId, "10");
		item.setMaterial("M-1");
		item.setQuantity(new BigDecimal("3"));
		handler.createSOItemsEntry(item);
		SOItem createdItem = (SOItem) listener.results(SALESORDERXXRequestID.CREATE_SOITEMS_ENTRY).get(0);
		// The service returns the quantity with three decimals, so "3" comes back as 3.000, which
		// BigDecimal equality tells apart from 3.
		assertEquals(new BigDecimal("3.000"), createdItem.getQuantity());

		created.setCustomerId("C2");
		handler.updateSOHeadersEntry(created);
		// Updates and deletes report OK with no result list.
		assertNull(listener.results(SALESORDERXXRequestID.UPDATE_SOHEADERS_ENTRY));
		createdItem.setMaterial("M-2");
		handler.updateSOItemsEntry(createdItem);
		assertNull(listener.results(SALESORDERXXRequestID.UPDATE_SOITEMS_ENTRY));
		handler.loadSOItemsForSOHeader(created);
		// Reloading through the order shows that the item update reached the service.
		assertEquals("M-2", ((SOItem) listener.results(SALESORDERXXRequestID.LOAD_SOITEMS_FOR_SOHEADER).get(0)).getMaterial());

		handler.deleteSOHeadersEntry(created);
		assertNull(listener.results(SALESORDERXXRequestID.DELETE_SOHEADERS_ENTRY));
		handler.loadSOHeadersEntry(orderId);
		Object[] gone = listener.next();
		// The deleted order no longer loads, and the read ends in a server error.
		assertEquals(RequestStatus.StatusType.SERVER_ERROR, ((RequestStatus) gone[2]).getType());
	}

	@Test
	public void batchPartsReachTheirListenersBeforeTheBatch() throws Exception {
		logIn();
		handler.loadSOItemsEntry("1", "20");
		SOItem item = (SOItem) listener.results(SALESORDERXXRequestID.LOAD_SOITEMS_ENTRY).get(0);
		handler.loadSOHeadersEntry("3");
		SOHeader third = (SOHeader) listener.results(SALESORDERXXRequestID.LOAD_SOHEADERS_ENTRY).get(0);

		// Requests between startBatch and executeBatch are collected. The read stands alone, the
		// create and the update share a changeset closed by closeExistingChangeset, and the delete
		// follows it.
		handler.startBatch("batch-1");
		handler.loadSOHeadersEntry("1");
		SOHeader order = new SOHeader("9");
		order.setCurrency("USD");
		handler.createSOHeadersEntry(order);
		item.setDescription("Changed in a batch");
		handler.updateSOItemsEntry(item);
		handler.closeExistingChangeset();
		handler.deleteSOHeadersEntry(third);
		handler.executeBatch();

		List<String> seen = new ArrayList<String>();
		Object[] notification;
		// Reads until the batch's own notification, so every part's notification must arrive
		// before it, in the order the parts were added.
		do {
			notification = listener.next();
			seen.add(notification[0] + ":" + ((RequestStatus) notification[2]).getType());
		} while (!"batch-1".equals(notification[0]));
		assertEquals("[LOAD_SOHEADERS_ENTRY:OK, CREATE_SOHEADERS_ENTRY:OK, UPDATE_SOITEMS_ENTRY:OK, DELETE_SOHEADERS_ENTRY:OK, batch-1:OK]",
				seen.toString());

		handler.loadSOItemsEntry("1", "20");
		assertEquals("Changed in a batch", ((SOItem) listener.results(SALESORDERXXRequestID.LOAD_SOITEMS_ENTRY).get(0)).getDescription());
		handler.loadSOHeaders();
		// There were three orders before; one was created as 9 and one deleted as 3, leaving 3 + 1
		// − 1 = 3.
		assertEquals(3, listener.results(SALESORDERXXRequestID.LOAD_SOHEADERS).size());
	}

	@Test
	public void serverErrorsReachTheListenerWithTheServersMessage() throws Exception {
		logIn();
		handler.loadSOHeadersEntry("404");
		RequestStatus notFound = (RequestStatus) listener.next()[2];
		assertEquals(RequestStatus.StatusType.SERVER_ERROR, notFound.getType());
		assertEquals("No SOHeader with key ('404')", notFound.getMessage());

		handler.setUseJson(true);
		// A JSON create of an item for order 404 fails, and the error message has to mention that
		// 404.
		handler.createSOItemsEntry(new SOItem("404", "10"));
		Object[] badBody = listener.next();
		assertEquals(SALESORDERXXRequestID.CREATE_SOITEMS_ENTRY, badBody[0]);
		assertEquals(RequestStatus.StatusType.SERVER_ERROR, ((RequestStatus) badBody[2]).getType());
		assertTrue(((RequestStatus) badBody[2]).getMessage().contains("404"));
	}

	@Test
	public void aRequestWithoutSessionAsksForAuthentication() throws Exception {
		logIn();
		StandInServer other = StandInServer.start(0, "demo", "secret");
		try {
			handler.setServiceDocumentURL(other.getServiceUrl());
			handler.loadSOHeaders();
			Object[] notification = listener.next();
			assertEquals("authenticationNeeded", notification[0]);
			assertNotNull(notification[1]);
		} finally {
			other.stop();
		}
	}

	@Test
	public void requestIdsRouteToTheirListenersOnly() throws Exception {
		logIn();
		Listener itemsOnly = new Listener();
		// Registered for LOAD_SOITEMS only, alongside the shared listener that is registered for
		// every id.
		handler.register(itemsOnly, SALESORDERXXRequestID.LOAD_SOITEMS);
		try {
			handler.loadSOHeaders();
			handler.loadSOItems();
			// The shared listener gets both replies, and waiting for them means both requests are
			// done before itemsOnly is checked.
			listener.next();
			listener.next();
			assertEquals(SALESORDERXXRequestID.LOAD_SOITEMS, itemsOnly.next()[0]);
			// A one-second wait with nothing arriving shows the headers reply never reached
			// itemsOnly.
			assertNull(itemsOnly.notifications.poll(1, TimeUnit.SECONDS));
		} finally {
			// the handler's threads are done notifying by now

			handler.unregister(itemsOnly);
		}
	}

	@Test
	public void labelsComeFromTheMetadataAndTheSapClientReachesTheServer() throws Exception {
		logIn();
		// loadLabels takes the labels and property types from the metadata the service document
		// supplied at login.
		SOHeader.loadLabels(handler.getService());
		assertEquals("Net Value", SOHeader.getLabelForProperty("OrderValue"));
		assertEquals("Edm.DateTime", SOHeader.getTypeForProperty("DocumentDate"));
		SOItem.loadLabels(handler.getService());
		assertEquals("Order Quantity", SOItem.getLabelForProperty("Quantity"));

		handler.setSAPClient("100");
		// A synchronous request through the connectivity helper bypasses the listener, so the
		// response headers can be read directly; its sap-client header must carry the client set
		// above.
		IResponse response = handler.getConnectivityHelper().executeBasicSyncRequest(new ODataQuery(server.getServiceUrl())).getSdmResponse();
		assertEquals("100", response.getFirstHeader("sap-client").getValue());
	}
}
