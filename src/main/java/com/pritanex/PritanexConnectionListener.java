package com.pritanex;

/**
 * PritanexConnectionListener can be added to listen to connection state changes of the Pritanex.
 *
 */
public interface PritanexConnectionListener {

	/**
	 * Will be fired when the Pritanex is connected.
	 */
	void pritanexConnectedEvent();

	/**
	 * Will be fired when the Pritanex is disconnected.
	 */
	void pritanexDisconnectedEvent();
}
