/*
 * Stand-in for SAP's end-to-end trace library (com.sap.smd.e2e.trace), which no registry serves:
 * the passport a traced request carries in its SAP-PASSPORT header.
 */
package com.sap.smd.e2e.trace.passport;

public interface IPassport {

	void setTransactionId(IGuid transactionId);

	void setRootContextId(IGuid rootContextId);

	void setTraceFlag(int traceFlag);

	/**
	 * @return the passport as hexadecimal text
	 */
	String getEncoded();
}
