package com.MIVEVEX.chatapp.netResponse;

/**
 * The reply of POST /live_conn (NetConnection.postXLiveConnection): on ADD the new connection's id,
 * its auth and the seconds the request may wait for an answer; an error text otherwise.
 */
public class LiveConnectionResponse extends Response {

	private String conn_id;
	private String conn_auth;
	private int conn_timeout;

	public String getConn_id() {
		return conn_id;
	}

	public String getConn_auth() {
		return conn_auth;
	}

	public int getConn_timeout() {
		return conn_timeout;
	}
}
