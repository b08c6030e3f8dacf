/*
 * Extends the Apache basic response with a block reader over the entity, header and cookie
 * helpers, and an ordered map of the replies to batch parts. getDataStream opens the entity's
 * content stream on its first call and keeps reading from the same stream. dataAvailable turns
 * false at end of stream, on a read error or when there is no entity, and currentOffset counts the
 * bytes delivered so far.
 */
package com.sap.mobile.lib.request;

import com.sap.mobile.lib.sdmconnectivity.ISDMResponse;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.message.BasicHttpResponse;

/**
 * The response of a request: an HTTP response whose body can also be read in blocks, and, for a
 * batch, the reply of each part mapped to its request in the order of the batch.
 */
public class ResponseImpl extends BasicHttpResponse implements ISDMResponse {

	private String corelationId;
	/**
	 * Keeps insertion order, so getBatchResponse lists part replies in the order they were added.
	 * Adding the same request again replaces its reply in its old position.
	 */
	private final LinkedHashMap<IRequest, HttpResponse> batchResponseMap = new LinkedHashMap<IRequest, HttpResponse>();
	private InputStream dataStream;
	private boolean dataAvailable = true;
	private int currentOffset = 0;

	public ResponseImpl(StatusLine statusLine) {
		super(statusLine);
	}

	/**
	 * Maps the reply of one part of a batch to the request of that part.
	 */
	public void addBatchResponse(IRequest request, HttpResponse response) {
		batchResponseMap.put(request, response);
	}

	@Override
	public String getCorelationId() {
		return corelationId;
	}

	@Override
	public void setCorelationId(String str) {
		this.corelationId = str;
	}

	/**
	 * @return the headers under lower-case names; of a repeated header the first value
	 */
	@Override
	public Map<String, String> getHeadersMap() {
		Map<String, String> headers = new HashMap<String, String>();
		for (Header header : getAllHeaders()) {
			String name = header.getName().toLowerCase(Locale.ENGLISH);
			if (!headers.containsKey(name)) {
				headers.put(name, header.getValue());
			}
		}
		return headers;
	}

	@Override
	public String getCookie() {
		// Returns only the first Set-Cookie header, because getHeadersMap keeps the first value of
		// a repeated name.
		return getHeadersMap().get("set-cookie");
	}

	@Override
	public int getDataStream(byte[] buffer, int blocklen) {
		return getDataStream(buffer, 0, blocklen, null);
	}

	@Override
	public int getDataStream(byte[] buffer, int currentOffset, int bLen, String strEncoding) {
		try {
			if (dataStream == null) {
				if (getEntity() == null) {
					dataAvailable = false;
					return -1;
				}
				dataStream = getEntity().getContent();
			}
			int read = dataStream.read(buffer, currentOffset, bLen);
			if (read == -1) {
				dataAvailable = false;
			} else {
				this.currentOffset += read;
			}
			return read;
		} catch (IOException e) {
			// An I/O error returns -1 like end of stream, so callers see both cases the same way.
			dataAvailable = false;
			return -1;
		}
	}

	@Override
	public boolean isDataAvailable() {
		return dataAvailable;
	}

	@Override
	public int getCurrentOffset() {
		return currentOffset;
	}

	@Override
	public HashMap<IRequest, HttpResponse> getBatchResponseMap() {
		// Returns the live map rather than a copy, so a caller's changes also show in
		// getBatchResponse.
		return batchResponseMap;
	}

	@Override
	public ArrayList<HttpResponse> getBatchResponse() {
		return new ArrayList<HttpResponse>(batchResponseMap.values());
	}
}
