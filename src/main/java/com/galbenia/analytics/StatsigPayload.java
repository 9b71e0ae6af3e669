/*
 * Holds the data that StatsigClient serializes with Jackson: a list of events, each with a name,
 * optional value, time text, user and string metadata. Jackson maps the public getters to JSON
 * property names such as eventName, userID and appVersion, so renaming a getter changes the JSON
 * sent. StatsigUser's short constructor fills in host, locale and system details itself; the long
 * constructor takes every field as given.
 */
package com.galbenia.analytics;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.annotation.Nullable;

import org.galbenia.event.DefaultEvent;

public class StatsigPayload {
	private List<StatsigEvent> events;

	public StatsigPayload(List<StatsigEvent> events) {
		this.events = events;
	}

	public List<StatsigEvent> getEvents() {
		return events;
	}

	public static class StatsigEvent {
		private String eventName;
		private Object value;
		private String time;
		private StatsigUser user;
		private Map<String, String> metadata;

		/**
		 * Leaves value null; use the five-argument constructor to send one.
		 */
		public StatsigEvent(String eventName, String time, StatsigUser user, Map<String, String> metadata) {
			this.eventName = eventName;
			this.time = time;
			this.user = user;
			this.metadata = metadata;
		}

		/**
		 * The time is whatever text String.valueOf gives for the event's getTime result, and
		 * metadata comes from the event's toMetadata.
		 */
		public StatsigEvent(DefaultEvent event, StatsigUser user) {
			this(event.getName(), String.valueOf(event.getTime()), user, event.toMetadata());
		}

		public StatsigEvent(String eventName, Object value, String time, StatsigUser user, Map<String, String> metadata) {
			this.eventName = eventName;
			this.value = value;
			this.time = time;
			this.user = user;
			this.metadata = metadata;
		}

		public String getEventName() { return eventName; }
		public Object getValue() { return value; }
		public String getTime() { return time; }
		public StatsigUser getUser() { return user; }
		public Map<String, String> getMetadata() { return metadata; }
	}

	public static class StatsigUser {
		private String userID;
		@Nullable
		private String email;
		@Nullable
		private String ip;
		@Nullable
		private String userAgent;
		@Nullable
		private String country;
		@Nullable
		private String locale;
		@Nullable
		private String appVersion;
		@Nullable
		private Map<String, Object> custom;
		@Nullable
		private Map<String, Object> privateAttributes;
		@Nullable
		private Map<String, String> customIDs;
		@Nullable
		private StatsigEnvironment statsigEnvironment;

		/**
		 * Besides the given fields, fills ip, locale, country and the os and system custom entries
		 * from the running machine.
		 */
		public StatsigUser(String userID, @Nullable String userAgent,
					@Nullable String appVersion) {
			this.userID = userID;
			this.userAgent = userAgent;
			this.appVersion = appVersion;
			// Null when the local host name cannot be resolved.
			this.ip = getIPAddress();

			loadLocale();
			loadSystemInfo();
		}

		/**
		 * Sets no values from the machine; fields left null stay null.
		 */
		public StatsigUser(String userID, @Nullable String email, @Nullable String ip,
						  @Nullable String userAgent, @Nullable String country,
						  @Nullable String locale, @Nullable String appVersion,
						  @Nullable Map<String, Object> custom, @Nullable Map<String, Object> privateAttributes,
						  @Nullable  Map<String, String> customIDs, @Nullable StatsigEnvironment statsigEnvironment) {
			this.userID = userID;
			this.email = email;
			this.ip = ip;
			this.userAgent = userAgent;
			this.country = country;
			this.locale = locale;
			this.appVersion = appVersion;
			this.custom = custom;
			this.privateAttributes = privateAttributes;
			this.customIDs = customIDs;
			this.statsigEnvironment = statsigEnvironment;
		}

		private static String getIPAddress() {
			try {
				InetAddress inetAddress = InetAddress.getLocalHost();
				return inetAddress.getHostAddress();
			} catch (UnknownHostException e) {
				e.printStackTrace();
				return null;
			}
		}

		public void loadLocale() {
			try {
				Locale locale = Locale.getDefault();
				// For a default locale of en_US, locale becomes "en_US" and country "US".
				this.locale = locale.toString();
				this.country = locale.getCountry();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		public void setCustomValue(String key, Object value) {
			// The map is created on first use; a repeated key replaces the earlier value.
			if (custom == null) custom = new HashMap<>();
			custom.put(key, value);
		}

		/**
		 * Each missing os property becomes "unknown"; calling again replaces the os and system
		 * entries rather than adding more.
		 */
		public void loadSystemInfo() {
			Map<String, String> os = new HashMap<>();
			os.put("name", System.getProperty("os.name", "unknown"));
			os.put("version", System.getProperty("os.version", "unknown"));
			os.put("arch", System.getProperty("os.arch", "unknown"));
			setCustomValue("os", os);

			// An immutable map holding only the processor count the JVM reports.
			Map<String, Object> system = Map.of(
					"availableProcessors", Runtime.getRuntime().availableProcessors());
			setCustomValue("system", system);
		}

		public String getUserID() { return userID; }
		public @Nullable String getEmail() { return email; }
		public @Nullable String getIp() { return ip; }
		public @Nullable String getUserAgent() { return userAgent; }
		public @Nullable String getCountry() { return country; }
		public @Nullable String getLocale() { return locale; }
		public @Nullable String getAppVersion() { return appVersion; }
		public @Nullable Map<String, Object> getCustom() { return custom; }
		public @Nullable Map<String, Object> getPrivateAttributes() { return privateAttributes; }
		public @Nullable Map<String, String> getCustomIDs() { return customIDs; }
		public @Nullable StatsigEnvironment getStatsigEnvironment() { return statsigEnvironment; }
	}

	public static class StatsigEnvironment {
		/**
		 * A tier label passed through as given.
		 */
		private String tier;

		public StatsigEnvironment(String tier) {
			this.tier = tier;
		}

		public String getTier() {
			return tier;
		}
	}
}
