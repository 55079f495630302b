package com.epson.lwprint.sdk.formdata;

import com.epson.lwprint.sdk.LWPrintDataProvider;

import java.util.Map;

/**
 * This class serves as the factory class for internal model object of content data.
 * 
 */
public class ObjectDataFactory {

	/**
	 * Data provider
	 */
	private LWPrintDataProvider mDataProvider;
	/**
	 * Initialization method for an object of the factory class
	 * 
	 * @param dataProvider
	 *            Instance of {@link LWPrintDataProvider}
	 */
	public ObjectDataFactory(LWPrintDataProvider dataProvider) {
		mDataProvider = dataProvider;
	}
	/**
	 * Method to generate Object from configuration
	 * 
	 * @param configuration
	 *            Set the setting information to generate the object.
	 * @param parameters
	 *            Set the system information other than the configuration.
	 * @return Generated content model object
	 */
	public ObjectData create(Map<String, Object> configuration, Map<String, Object> parameters) {

		ObjectData retObjectData = null;

		// The type is read from the configuration string. Base returns null, because no case
		// handles it.
		ObjectData.ContentType type = Utils.getEnumValue(ObjectData.ContentType.class, (String) configuration.get(ObjectData.Consts.ContentType));

		// A missing or unknown type that yields null here would make the switch throw
		// NullPointerException.
		switch (type) {
		case Frame:
			// A frame also receives the factory itself, so it can create its own child objects.
			retObjectData = new ObjectDataFrame(configuration, parameters, this);
			break;

		case String:
			retObjectData = new ObjectDataString(configuration, parameters);
			break;

		case VerticalString:
			retObjectData = new ObjectDataVerticalString(configuration, parameters);
			break;

		case Image:
			retObjectData = new ObjectDataImage(configuration, parameters);
			break;

		case Barcode:
			retObjectData = new ObjectDataBarcode(configuration, parameters);
			break;

		case QRCode:
			retObjectData = new ObjectDataQRCode(configuration, parameters);
			break;

		}

        if (retObjectData != null) {
        	// Every object created gets the shared provider. Without one, getStringContent and
        	// getBitmapContent return null.
        	retObjectData.setDataProvider(mDataProvider);
        }

        return retObjectData;
    }

}//class ObjectDataFactory
