package com.pritanex;

/**
 * This event listener can be used to monitor changes to the exclusive access status. 
 *
 */
public interface PritanexExclusiveAccessListener {
	/**
	 * This event is fired when exclusive access is acquired.
	 */
	void pritanexAcquiredExclusiveAccessEvent();
	
	/**
	 * This event is fired when another connection holds exclusive access and the request is queued. The String parameter gives information about lock name of the connection holding exclusive access.
	 * @param lockingName Name of the locking connection's exclusive lock.
	 */
	void pritanexExclusiveAccessQueuedEvent(String lockingName);
	
	/**
	 * This event is fired when exclusive access is lost.
	 * @param lockingName Name of the locking connection's exclusive lock.
	 */
	void pritanexLostExclusiveAccessEvent(String lockingName);

}
