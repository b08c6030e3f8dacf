/*
 * Stand-in for SAP's end-to-end trace library (com.sap.smd.e2e.trace), which no registry serves:
 * makes random trace ids.
 */
package com.sap.smd.e2e.trace.passport;

import java.util.Locale;
import java.util.UUID;

public class GuidGenerator {

	public static IGuid generateBusinessTransactionId() {
		final String hex = UUID.randomUUID().toString().replace("-", "").toUpperCase(Locale.ENGLISH);
		return new IGuid() {
			@Override
			public String getHex() {
				return hex;
			}

			@Override
			public String toString() {
				return hex;
			}
		};
	}
}
