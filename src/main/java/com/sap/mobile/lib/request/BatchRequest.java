/*
 * Collects the requests of an OData batch in order, grouping consecutive modifying requests into
 * changesets. buildPostBody turns them into one multipart/mixed body and sets it as this request's
 * data. addRetrieveRequestToBatch and closeExistingChangeSet both end the open changeset, so the
 * order of calls decides how changes are grouped. buildPostBody must run after all requests are
 * added; requests added later need another call.
 */
package com.sap.mobile.lib.request;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Map;
import java.util.UUID;

/**
 * An OData batch: retrieve requests and changesets of modifying requests, sent as one
 * multipart/mixed POST. Each item of {@link #batchRequestList} is an IRequest (a retrieve) or an
 * ArrayList&lt;IRequest&gt; (a changeset); the parts of the reply come in the same order.
 */
public class BatchRequest extends BaseRequest {

	private static final long serialVersionUID = 1L;

	/**
	 * Multipart lines end with CR LF, so every delimiter and header line uses it.
	 */
	private static final String CRLF = "\r\n";

	private static final Charset UTF_8 = Charset.forName("UTF-8");

	ArrayList<Object> batchRequestList = new ArrayList<Object>();

	/**
	 * Transient, so a deserialised batch has no open changeset and its next change starts a new
	 * one.
	 */
	private transient ArrayList<IRequest> openChangeSet;

	public BatchRequest(String url) {
		setRequestUrl(url);
		setRequestMethod(REQUEST_METHOD_POST);
	}

	/**
	 * Adds a retrieve request. It closes an open changeset, so that later changes start a new one.
	 */
	public void addRetrieveRequestToBatch(IRequest request) {
		// For example, change A, then retrieve R, then change B gives [[A], R, [B]]: two
		// changesets on either side of the retrieve.
		openChangeSet = null;
		batchRequestList.add(request);
	}

	/**
	 * Adds a modifying request to the open changeset, opening one if none is open.
	 */
	public void addRequestToChangeset(BaseRequest request) {
		if (openChangeSet == null) {
			openChangeSet = new ArrayList<IRequest>();
			batchRequestList.add(openChangeSet);
		}
		// The list is already in batchRequestList, so a request added here is in the batch without
		// another add.
		openChangeSet.add(request);
	}

	/**
	 * Closes the open changeset: the next change opens a new one.
	 * @throws ConnectivityException when no changeset is open
	 */
	public void closeExistingChangeSet() throws ConnectivityException {
		if (openChangeSet == null) {
			throw new ConnectivityException("There is no open changeset to close.");
		}
		openChangeSet = null;
	}

	/**
	 * Builds the multipart/mixed body of the batch and makes this request a POST of it.
	 * @throws ConnectivityException when the batch is empty
	 */
	@SuppressWarnings("unchecked")
	public void buildPostBody() throws ConnectivityException {
		if (batchRequestList.isEmpty()) {
			throw new ConnectivityException("The batch has no requests.");
		}
		// A random boundary is unlikely to occur inside any request's data.
		String boundary = "batch_" + UUID.randomUUID();
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		try {
			for (Object item : batchRequestList) {
				write(body, "--" + boundary + CRLF);
				if (item instanceof IRequest) {
					writeOperation(body, (IRequest) item);
				} else {
					// Each changeset is a nested multipart part with its own boundary, declared in
					// its Content-Type line.
					String changeSetBoundary = "changeset_" + UUID.randomUUID();
					write(body, "Content-Type: multipart/mixed; boundary=" + changeSetBoundary + CRLF + CRLF);
					for (IRequest request : (ArrayList<IRequest>) item) {
						write(body, "--" + changeSetBoundary + CRLF);
						writeOperation(body, request);
					}
					// A delimiter that ends with -- closes the changeset.
					write(body, "--" + changeSetBoundary + "--" + CRLF);
				}
			}
			write(body, "--" + boundary + "--" + CRLF);
		} catch (IOException e) {
			throw new ConnectivityException(e.getMessage());
		}
		// Replaces any earlier body, so calling this again after adding requests rebuilds the
		// whole batch.
		setData(body.toByteArray());
		setRequestMethod(REQUEST_METHOD_POST);
		// The outer boundary goes in the header so that the server can split the parts.
		getHeaders().put("Content-Type", "multipart/mixed; boundary=" + boundary);
	}

	private void writeOperation(ByteArrayOutputStream body, IRequest request) throws IOException {
		write(body, "Content-Type: application/http" + CRLF + "Content-Transfer-Encoding: binary" + CRLF + CRLF);
		// For example, a PUT to Items(1) writes the line "PUT Items(1) HTTP/1.1".
		write(body, methodName(request.getRequestMethod()) + " " + request.getRequestUrl() + " HTTP/1.1" + CRLF);
		Map<String, String> headers = request.getHeaders();
		if (headers != null) {
			for (Map.Entry<String, String> header : headers.entrySet()) {
				write(body, header.getKey() + ": " + header.getValue() + CRLF);
			}
		}
		byte[] data = request.getData();
		if (data != null) {
			// Only a part with data gets Content-Length, the byte count of that data (5 for a
			// five-byte body), followed by the blank line that ends the headers.
			write(body, "Content-Length: " + data.length + CRLF + CRLF);
			body.write(data);
		} else {
			// Without data, the blank line alone ends the headers.
			write(body, CRLF);
		}
		// the line break that belongs to the next delimiter
		write(body, CRLF);
	}

	/**
	 * Any method other than POST, PUT or DELETE, GET included, is written as GET.
	 */
	private static String methodName(int method) {
		switch (method) {
		case REQUEST_METHOD_POST:
			return "POST";
		case REQUEST_METHOD_PUT:
			return "PUT";
		case REQUEST_METHOD_DELETE:
			return "DELETE";
		default:
			return "GET";
		}
	}

	private static void write(ByteArrayOutputStream body, String text) throws IOException {
		// All text is written as UTF-8 bytes, whatever the platform's default charset is.
		body.write(text.getBytes(UTF_8));
	}
}
