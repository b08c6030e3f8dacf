/*
 * Stand-in for SAP's end-to-end trace library (com.sap.smd.e2e.trace), which no registry serves:
 * a 16-byte id of a trace.
 */
package com.sap.smd.e2e.trace.passport;

public interface IGuid {

	/**
	 * @return the 16 bytes as 32 upper-case hexadecimal digits
	 */
	String getHex();
}
