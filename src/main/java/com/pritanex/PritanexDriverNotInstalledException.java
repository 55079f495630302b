package com.pritanex;

/**
 * This exception is thrown when the Pritanex driver is not installed on the device.
 *
 */
public class PritanexDriverNotInstalledException extends PritanexException {

	/**
	 * Fixed message explaining that the driver is not installed.
	 */
	private static final long serialVersionUID = -6939200114077986744L;

	public PritanexDriverNotInstalledException() {
		super("The pritanex driver is not installed on the android device");
	}

}
