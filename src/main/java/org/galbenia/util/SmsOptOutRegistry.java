package org.galbenia.util;

/**
 * Registry of the phone numbers that have revoked consent and must receive
 * no further messages.
 *
 * @see SmsComplianceProgram#classifyInbound(String)
 */
public interface SmsOptOutRegistry {

	/**
	 * @param phoneNumber the subscriber's phone number
	 * @return {@code true} if this subscriber has revoked consent and must not be sent to
	 */
	boolean isOptedOut(String phoneNumber);

	/**
	 * Records an opt-out (e.g. after a STOP keyword).
	 *
	 * @param phoneNumber the subscriber's phone number
	 */
	void optOut(String phoneNumber);

	/**
	 * Removes an opt-out (e.g. after a START keyword).
	 *
	 * @param phoneNumber the subscriber's phone number
	 */
	void optIn(String phoneNumber);
}
