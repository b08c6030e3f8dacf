/*
 * Stand-in for SAP's end-to-end trace library (com.sap.smd.e2e.trace), which no registry serves:
 * tells whether a business transaction is being traced and writes the recorded one as XML.
 */
package com.sap.smd.e2e.trace.bustrans;

import com.sap.smd.e2e.trace.bustrans.impl.TraceController;

import java.nio.charset.Charset;

public class BusTransXmlWriter {

	private static final BusTransXmlWriter instance = new BusTransXmlWriter();

	public static BusTransXmlWriter getInstance() {
		return instance;
	}

	public boolean isBusinessTransactionTracingStarted() {
		return TraceController.getInstance().isStarted();
	}

	/**
	 * @return the recorded business transaction as UTF-8 XML
	 */
	public byte[] getTransactionXML() {
		return TraceController.getInstance().getTransactionXml().getBytes(Charset.forName("UTF-8"));
	}
}
