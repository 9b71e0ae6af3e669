/*
 * The access rights attached to a resource.
 */
package io.galbenia.resource;

/**
 * The access rights on a resource. A new instance places no restriction on it.
 */
public class Permissions {
	/**
	 * Rights that place no restriction.
	 */
	public Permissions() { }
}
