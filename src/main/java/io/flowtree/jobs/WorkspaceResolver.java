/*
 * The job side's workspace resolver: reads the controller base URL and the workstream id out of a
 * controller endpoint URL such as <base>/api/workstreams/<id>/jobs/<job>/blocked.
 */
package io.flowtree.jobs;

/**
 * Parses controller endpoint URLs.
 */
public final class WorkspaceResolver {
	private static final String API = "/api/";
	private static final String WORKSTREAMS = "/api/workstreams/";

	private WorkspaceResolver() { }

	/**
	 * The controller base URL: everything before the {@code /api/} path.
	 *
	 * @param url a controller endpoint URL
	 * @return the base URL without a trailing slash, or null when the URL has no {@code /api/} path
	 */
	public static String extractControllerBaseUrl(String url) {
		if (url == null) return null;
		int at = url.indexOf(API);
		return at <= 0 ? null : url.substring(0, at);
	}

	/**
	 * The workstream id: the path segment after {@code /api/workstreams/}.
	 *
	 * @param url a controller endpoint URL
	 * @return the id, or null when the URL names no workstream
	 */
	public static String extractWorkstreamId(String url) {
		if (url == null) return null;
		int at = url.indexOf(WORKSTREAMS);
		if (at < 0) return null;
		String rest = url.substring(at + WORKSTREAMS.length());
		int end = rest.indexOf('/');
		int query = rest.indexOf('?');
		if (end < 0 || (query >= 0 && query < end)) end = query;
		String id = end < 0 ? rest : rest.substring(0, end);
		return id.isEmpty() ? null : id;
	}
}
