package io.flowtree.workstream;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.galbenia.io.AlertDeliveryProvider;
import org.galbenia.io.AlertRecipients;
import org.galbenia.util.SignalWireDeliveryProvider;

/**
 * Unknown JSON fields are ignored, so extra keys in a recipient record do not fail
 * deserialization.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class AlertRecipientEntry {

	private String name;
	private String smsNumber;
	private String consentMethod;
	private String consentDate;
	private String consentScriptVersion;

	public String getName() { return name; }
	public void setName(String name) { this.name = name; }

	public String getSmsNumber() { return smsNumber; }
	public void setSmsNumber(String smsNumber) { this.smsNumber = smsNumber; }

	public String getConsentMethod() { return consentMethod; }
	public void setConsentMethod(String consentMethod) { this.consentMethod = consentMethod; }

	public String getConsentDate() { return consentDate; }
	public void setConsentDate(String consentDate) { this.consentDate = consentDate; }

	public String getConsentScriptVersion() { return consentScriptVersion; }
	public void setConsentScriptVersion(String consentScriptVersion) {
		this.consentScriptVersion = consentScriptVersion;
	}

	/**
	 * Returns null when no consent method is recorded, since date and script version mean nothing
	 * without it. Example: "verbal", "2020-01-01", "v2" gives "verbal on 2020-01-01 (script v2)".
	 */
	public String consentSummary() {
		if (consentMethod == null || consentMethod.isBlank()) return null;
		StringBuilder sb = new StringBuilder(consentMethod.trim());
		if (consentDate != null && !consentDate.isBlank()) {
			sb.append(" on ").append(consentDate.trim());
		}
		if (consentScriptVersion != null && !consentScriptVersion.isBlank()) {
			sb.append(" (script ").append(consentScriptVersion.trim()).append(")");
		}
		return sb.toString();
	}

	/**
	 * Build an {@link AlertDeliveryProvider} for this recipient using
	 * {@link SignalWireDeliveryProvider#getDefaultProvider()}. Returns
	 * {@code null} if this entry has no {@code smsNumber} or if the default
	 * SignalWire account is not configured on this host.
	 */
	public AlertDeliveryProvider deliveryProvider() {
		if (smsNumber == null || smsNumber.isBlank()) return null;
		SignalWireDeliveryProvider account = SignalWireDeliveryProvider.getDefaultProvider();
		if (account == null) return null;
		// The number is trimmed here, so stray whitespace from the source data never reaches the
		// provider.
		return account.withRecipient(smsNumber.trim());
	}

	/**
	 * Build an {@link AlertRecipients} directory from a list of entries,
	 * keying by {@link #getName()} and wiring each entry's own AlertDelivery
	 * via {@link #deliveryProvider()}. Null entries are skipped.
	 */
	public static AlertRecipients directory(List<AlertRecipientEntry> entries) {
		AlertRecipients recipients = new AlertRecipients();
		if (entries == null) return recipients;
		for (AlertRecipientEntry entry : entries) {
			if (entry == null) continue;
			// Entries without a number or without a configured default account are still added,
			// paired with a null provider; a null or duplicate name is passed through as is.
			recipients.add(entry.getName(), entry.deliveryProvider());
		}
		return recipients;
	}

	/**
	 * Collect the {@code name → smsNumber} mapping for every entry that has
	 * a non-blank name and phone number, preserving insertion order.
	 */
	public static Map<String, String> numbers(List<AlertRecipientEntry> entries) {
		Map<String, String> numbers = new LinkedHashMap<>();
		if (entries == null) return numbers;
		for (AlertRecipientEntry entry : entries) {
			if (entry == null) continue;
			String name = entry.getName();
			String number = entry.getSmsNumber();
			// Entries missing either a name or a number are dropped; a later entry whose trimmed
			// name matches an earlier one overwrites its number in place.
			if (name == null || name.isBlank() || number == null || number.isBlank()) continue;
			numbers.put(name.trim(), number.trim());
		}
		return numbers;
	}
}
