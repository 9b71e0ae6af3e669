/*
 * An alert of the remote configuration: a web page to show (url) or, without one, a message
 * shown in an information dialog.
 */
package com.galbenia.config;

/**
 * Jackson bean of one start-up alert.
 */
public class Alert {
	private String url;
	private String message;

	/** An empty alert. */
	public Alert() { }

	/** The page to show, or null. */
	public String getUrl() { return url; }

	/** Sets the page to show. */
	public void setUrl(String url) { this.url = url; }

	/** The text shown when there is no page. */
	public String getMessage() { return message; }

	/** Sets the text. */
	public void setMessage(String message) { this.message = message; }
}
