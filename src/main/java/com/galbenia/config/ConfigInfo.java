/*
 * The remote configuration document (JSON, read with Jackson): an optional refUrl naming another
 * document that replaces this one, alerts to show at start-up, requests to open, the address
 * analytics events are posted to, and the groups of downloadable assets. AssetAttacher adds asset
 * groups to such a file.
 */
package com.galbenia.config;

import java.util.ArrayList;
import java.util.List;

import org.galbenia.persist.assets.AssetGroupInfo;

/**
 * Jackson bean of the remote configuration.
 */
public class ConfigInfo {
	private String refUrl;
	private List<Alert> alerts;
	private List<Request> requests;
	private String eventUrl;
	/** Empty, not null, when the document lists no asset groups. */
	private List<AssetGroupInfo> assetGroups = new ArrayList<>();

	/** An empty configuration. */
	public ConfigInfo() { }

	/** The address of a document that replaces this one, or null. */
	public String getRefUrl() { return refUrl; }

	/** Sets the address of a replacing document. */
	public void setRefUrl(String refUrl) { this.refUrl = refUrl; }

	/** The alerts to show; only the first is shown. */
	public List<Alert> getAlerts() { return alerts; }

	/** Sets the alerts. */
	public void setAlerts(List<Alert> alerts) { this.alerts = alerts; }

	/** Addresses to open once at start-up. */
	public List<Request> getRequests() { return requests; }

	/** Sets the requests. */
	public void setRequests(List<Request> requests) { this.requests = requests; }

	/** Where analytics events are posted, or null for no delivery. */
	public String getEventUrl() { return eventUrl; }

	/** Sets where analytics events are posted. */
	public void setEventUrl(String eventUrl) { this.eventUrl = eventUrl; }

	/** The downloadable asset groups. */
	public List<AssetGroupInfo> getAssetGroups() { return assetGroups; }

	/** Sets the asset groups. */
	public void setAssetGroups(List<AssetGroupInfo> assetGroups) { this.assetGroups = assetGroups; }
}
