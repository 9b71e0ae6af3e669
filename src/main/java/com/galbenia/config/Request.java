/*
 * A request of the remote configuration: an address that the program opens once at start-up,
 * reading and discarding the answer.
 */
package com.galbenia.config;

/**
 * Jackson bean of one start-up request.
 */
public class Request {
	private String url;

	/** An empty request. */
	public Request() { }

	/** The address to open. */
	public String getUrl() { return url; }

	/** Sets the address to open. */
	public void setUrl(String url) { this.url = url; }
}
