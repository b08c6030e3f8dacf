/*
 * Walks through a whole session with the request handler as a demonstration, printing each result
 * instead of asserting it. The class registers itself as the listener for every request id, so
 * replies arrive through requestCompleted and batchCompleted, which queue them. await then takes
 * them off one at a time. Each await consumes exactly one reply in arrival order, so every request
 * must be awaited before the next request's reply can be read.
 */
package com.selraro.salesorderxx.v1;

import com.sap.gwpa.proxy.RequestStatus;
import com.sap.mobile.lib.request.IResponse;
import com.selraro.salesorderxx.v1.entitytypes.SOHeader;
import com.selraro.salesorderxx.v1.entitytypes.SOItem;
import com.selraro.salesorderxx.v1.helpers.ISALESORDERXXRequestHandlerListener;
import com.selraro.salesorderxx.v1.helpers.SALESORDERXXRequestID;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * The library's start, as an app uses it: gets the request handler with an application context,
 * points it at the service (system property salesorderxx.url, by default the stand-in server on
 * this machine's port 8080), logs in, loads the orders, creates, updates and deletes one, and
 * prints what comes back. Run it as the README says.
 */
@RunWith(RobolectricTestRunner.class)
public class SALESORDERXXExample implements ISALESORDERXXRequestHandlerListener {

	/**
	 * Filled from the handler's threads and drained by await; each entry holds the request or
	 * batch id, the results and the status, in that order.
	 */
	private final LinkedBlockingQueue<Object[]> replies = new LinkedBlockingQueue<Object[]>();

	@Test
	public void run() throws Exception {
		SALESORDERXXRequestHandler handler = SALESORDERXXRequestHandler.getInstance(RuntimeEnvironment.getApplication());
		handler.setServiceDocumentURL(System.getProperty("salesorderxx.url", "http://localhost:8080/sap/opu/odata/sap/ZSALESORDERXX_SRV/"));
		handler.register(this, SALESORDERXXRequestID.values());

		boolean loggedIn = handler.executeLoginUsernamePassword(System.getProperty("salesorderxx.user", "demo"),
				System.getProperty("salesorderxx.password", "secret"), "example-vault", "example-salt");
		System.out.println("Logged in: " + loggedIn);
		// Without a login there is no session for the requests below, so the run ends after
		// printing the outcome.
		if (!loggedIn) {
			return;
		}

		handler.loadSOHeaders(true);
		for (Object result : await()) {
			SOHeader order = (SOHeader) result;
			System.out.println("Order " + order.getOrderId() + " of " + order.getCustomerId() + ": " + order.getOrderValue() + " "
					+ order.getCurrency() + ", " + order.getSOItems().size() + " items");
			for (SOItem item : order.getSOItems()) {
				System.out.println("  item " + item.getItem() + ": " + item.getQuantity() + " " + item.getUoM() + " " + item.getMaterial());
			}
		}

		SOHeader order = new SOHeader("100");
		order.setCustomerId("C-100");
		order.setCurrency("EUR");
		handler.createSOHeadersEntry(order);
		// The reply to the create is the order as the service stored it, including the entry id
		// printed next, and this object is the one handed to the update and the delete.
		SOHeader created = (SOHeader) await().get(0);
		System.out.println("Created order " + created.getOrderId() + " at " + created.getEntry().getId());

		created.setCustomerId("C-200");
		handler.updateSOHeadersEntry(created);
		// The update's reply is taken off the queue so that the next await gets the reload's
		// reply.
		await();
		handler.loadSOHeadersEntry("100");
		System.out.println("Updated order 100, customer now " + ((SOHeader) await().get(0)).getCustomerId());

		handler.deleteSOHeadersEntry(created);
		await();
		handler.loadSOHeaders();
		System.out.println("Deleted order 100, orders left: " + await().size());
	}

	private List<?> await() throws InterruptedException {
		// Waits up to 30 seconds, prints the id and status type with any status message, and
		// returns the second element as the result list.
		Object[] reply = replies.poll(30, TimeUnit.SECONDS);
		RequestStatus status = (RequestStatus) reply[2];
		System.out.println("  " + reply[0] + ": " + status.getType() + (status.getMessage() == null ? "" : " " + status.getMessage()));
		return (List<?>) reply[1];
	}

	@Override
	public void requestCompleted(SALESORDERXXRequestID requestID, List<?> results, RequestStatus status) {
		replies.add(new Object[] { requestID, results, status });
	}

	@Override
	public void batchCompleted(String batchId, IResponse response, RequestStatus status) {
		replies.add(new Object[] { batchId, response, status });
	}

	@Override
	public void authenticationNeeded(String message) {
		System.out.println("Authentication needed: " + message);
	}
}
