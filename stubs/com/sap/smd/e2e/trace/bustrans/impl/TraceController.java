/*
 * Stand-in for SAP's end-to-end trace library (com.sap.smd.e2e.trace), which no registry serves:
 * records one business transaction at a time. A transaction is started with a name, gets a new
 * root context id, collects a step for each traced request with its request, reply and timing,
 * and is stopped; its record stays readable as XML through BusTransXmlWriter until the next start.
 */
package com.sap.smd.e2e.trace.bustrans.impl;

import com.sap.smd.e2e.trace.passport.GuidGenerator;
import com.sap.smd.e2e.trace.passport.IGuid;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class TraceController {

	private static final TraceController instance = new TraceController();

	private IGuid rootContextId = GuidGenerator.generateBusinessTransactionId();
	private int traceFlag;
	private String deviceId;
	private String transactionName;
	private boolean started;
	private final List<Step> steps = new ArrayList<Step>();

	/**
	 * One traced request with its reply and the times its first byte was sent and its last byte
	 * received.
	 */
	private static class Step {
		final Request request;
		Response response;
		long firstByteSent;
		long lastByteReceived;

		Step(Request request) {
			this.request = request;
		}
	}

	public static TraceController getInstance() {
		return instance;
	}

	public synchronized IGuid getRootContextId() {
		return rootContextId;
	}

	public synchronized int getTraceFlag() {
		return traceFlag;
	}

	public synchronized void setTraceFlag(int traceFlag) {
		this.traceFlag = traceFlag;
	}

	public synchronized void setDeviceId(String deviceId) {
		this.deviceId = deviceId;
	}

	public synchronized void startTransactionResult(String name) {
		transactionName = name;
		rootContextId = GuidGenerator.generateBusinessTransactionId();
		steps.clear();
		started = true;
	}

	/**
	 * @throws IllegalStateException when no transaction was started
	 */
	public synchronized void stopTransactionResult() {
		if (!started) {
			throw new IllegalStateException("No business transaction is started");
		}
		started = false;
	}

	public synchronized boolean isStarted() {
		return started;
	}

	public synchronized void createStep(Request request) {
		steps.add(new Step(request));
	}

	public synchronized void addTransactionId(Request request, String transactionId) {
		request.transactionId = transactionId;
	}

	public synchronized void addMessage(Request request, Response response, long firstByteSent, long lastByteReceived) {
		for (Step step : steps) {
			if (step.request == request) {
				step.response = response;
				step.firstByteSent = firstByteSent;
				step.lastByteReceived = lastByteReceived;
			}
		}
	}

	/**
	 * @return the recorded business transaction as XML
	 */
	public synchronized String getTransactionXml() {
		StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
		xml.append("<BusinessTransaction name=\"").append(escape(transactionName))
				.append("\" rootContextId=\"").append(rootContextId.getHex())
				.append("\" deviceId=\"").append(escape(deviceId))
				.append("\" traceFlag=\"").append(traceFlag).append("\">\n");
		int number = 0;
		for (Step step : steps) {
			xml.append(" <Step number=\"").append(++number).append("\" transactionId=\"").append(escape(step.request.transactionId))
					.append("\" firstByteSent=\"").append(step.firstByteSent)
					.append("\" lastByteReceived=\"").append(step.lastByteReceived).append("\">\n");
			xml.append("  <Request sentBytes=\"").append(step.request.sentBytes).append("\">\n");
			appendMessage(xml, step.request.content, step.request.headers);
			xml.append("  </Request>\n");
			if (step.response != null) {
				xml.append("  <Response code=\"").append(step.response.responseCode)
						.append("\" receivedBytes=\"").append(step.response.receivedBytes).append("\">\n");
				appendMessage(xml, step.response.content, step.response.headers);
				xml.append("  </Response>\n");
			}
			xml.append(" </Step>\n");
		}
		return xml.append("</BusinessTransaction>\n").toString();
	}

	private static void appendMessage(StringBuilder xml, String content, Map<String, String> headers) {
		for (Map.Entry<String, String> header : headers.entrySet()) {
			xml.append("   <Header name=\"").append(escape(header.getKey())).append("\">")
					.append(escape(header.getValue())).append("</Header>\n");
		}
		xml.append("   <Content>").append(escape(content)).append("</Content>\n");
	}

	private static String escape(String text) {
		if (text == null) {
			return "";
		}
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}
}
