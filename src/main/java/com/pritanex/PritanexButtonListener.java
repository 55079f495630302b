package com.pritanex;

/**
 * The button listener listens to the two buttons on the Pritanex and fires an event when a button is
 * pressed or released.
 *
 */
public interface PritanexButtonListener {
	/**
	 * Fired when left button is pressed(true)/released(false)
	 * @param pressed
	 */
	public void pritanexLeftButtonEvent(boolean pressed);

	/**
	 * Fired when right button is pressed(true)/released(false)
	 * @param pressed
	 */
	public void pritanexRightButtonEvent(boolean pressed);

}
