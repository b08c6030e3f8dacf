/*
 * Declares the callbacks the client calls into. One reports an asynchronous registration's outcome
 * with an error code and message, and one answers a captcha challenge during registration.
 */
package com.sap.smp.rest;

/**
 * The listeners an application gives the platform client.
 */
public interface SMPClientListeners {

	/**
	 * Receives the outcome of an asynchronous user registration.
	 */
	public interface ISMPUserRegistrationListener {

		public enum State {
			SUCCESS, FAILURE
		}

		public void onAsyncRegistrationResult(State state, ClientConnection clientConnection, int errorCode, String errorMessage);
	}

	/**
	 * Answers the captcha challenge of a registration.
	 * @return the text of the captcha in the challenge body, or null to give up
	 */
	public interface ISMPCaptchaChallengeListener {

		public String validateCaptcha(String challenge);
	}
}
