package com.dranevel.mserver.jci;

/**
 * Receives Produce messages and error reports.
 */
public interface JCIMpNotification {
	/**
	 * Notify about a Produce message received from the server.
	 * @param msg the received message
	 */
	public void onMessage(String msg);
	/**
	 * Called whenever error happens
	 * @param err error code
	 * @param t throwable object causing error
	 */
	public void onError(int err, Throwable t);
}
