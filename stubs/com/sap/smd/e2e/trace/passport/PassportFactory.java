/*
 * Stand-in for SAP's end-to-end trace library (com.sap.smd.e2e.trace), which no registry serves:
 * makes passports. A passport encodes as "2A54482A" (the eye catcher "*TH*"), a version byte,
 * the trace flag (4 hex digits), the root context id and the transaction id (32 hex digits
 * each, zeros when unset) and the eye catcher again.
 */
package com.sap.smd.e2e.trace.passport;

import java.util.Locale;

public class PassportFactory {

	private static final String EYE_CATCHER = "2A54482A";
	private static final String NO_ID = "00000000000000000000000000000000";

	public static IPassport createPassport() {
		return new IPassport() {
			private IGuid transactionId;
			private IGuid rootContextId;
			private int traceFlag;

			@Override
			public void setTransactionId(IGuid transactionId) {
				this.transactionId = transactionId;
			}

			@Override
			public void setRootContextId(IGuid rootContextId) {
				this.rootContextId = rootContextId;
			}

			@Override
			public void setTraceFlag(int traceFlag) {
				this.traceFlag = traceFlag;
			}

			@Override
			public String getEncoded() {
				return EYE_CATCHER + "03" + String.format(Locale.ENGLISH, "%04X", traceFlag & 0xFFFF)
						+ (rootContextId == null ? NO_ID : rootContextId.getHex())
						+ (transactionId == null ? NO_ID : transactionId.getHex()) + EYE_CATCHER;
			}
		};
	}
}
