/*
 * A server's view of a connected peer node: where it is and the status it last reported (busy
 * flag and labels), as the agents endpoint lists it.
 */
package io.flowtree.msg;

import com.fasterxml.jackson.databind.node.ObjectNode;

import io.flowtree.JsonFieldExtractor;
import io.flowtree.node.NodeStatusReport;

/**
 * A connection to a peer node.
 */
public class NodeProxy {
	private final String host;
	private final int port;
	private volatile NodeStatusReport status = NodeStatusReport.unknown();

	/**
	 * @param host the peer's host
	 * @param port the peer's port
	 */
	public NodeProxy(String host, int port) {
		this.host = host;
		this.port = port;
	}

	/** @return the peer's host */
	public String getHost() { return host; }

	/** @return the peer's port */
	public int getPort() { return port; }

	/** @return the last status the peer reported */
	public NodeStatusReport getStatus() { return status; }

	/**
	 * Records a status message from the peer.
	 *
	 * @param payload the wire form of a {@link NodeStatusReport}
	 */
	public void receiveStatus(String payload) {
		status = NodeStatusReport.parse(payload);
	}

	/** @return {@code {"host":..., "port":..., <status fields>}} */
	public ObjectNode toJson() {
		ObjectNode json = JsonFieldExtractor.MAPPER.createObjectNode();
		json.put("host", host);
		json.put("port", port);
		json.setAll(status.toJson());
		return json;
	}
}
