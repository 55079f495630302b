package com.pritanex;

import android.os.DeadObjectException;
import android.os.RemoteException;

/**
 * Provides access to the barcode scanner and dispatches barcode events to registered listeners.
 */

public final class PritanexBarcode{

    /**
     * Called from inside the package when the service reports a barcode event; the event is passed
     * to each listener registered through addEventListener.
     */
    static void dispatchTriggeredEvent(){
        eventHandlers.dispatchEvent(new EventListenerList.EventRunner<PritanexBarcodeListener>() {
            @Override
            public void run(PritanexBarcodeListener handler) {
                handler.barcodeTriggeredEvent();
            }
        });
    }

    static void dispatchScannedEvent(final String data, final int symbology){
    	eventHandlers.dispatchEvent(new EventListenerList.EventRunner<PritanexBarcodeListener>() {
            @Override
            public void run(PritanexBarcodeListener handler) {
                handler.barcodeScannedEvent(data, symbology);
            }
        });
    }

    static void dispatchTimeoutEvent(){
    	eventHandlers.dispatchEvent(new EventListenerList.EventRunner<PritanexBarcodeListener>() {
            @Override
            public void run(PritanexBarcodeListener handler) {
                handler.barcodeTimeoutEvent();
            }
        });
    }

    static void dispatchStoppedEvent(){
    	eventHandlers.dispatchEvent(new EventListenerList.EventRunner<PritanexBarcodeListener>() {
            @Override
            public void run(PritanexBarcodeListener handler) {
                handler.barcodeScanningStopped();
            }
        });
    }


    private final static PritanexBarcode instance = new PritanexBarcode();

    private static final EventListenerList<PritanexBarcodeListener> eventHandlers = new EventListenerList<PritanexBarcodeListener>();

    /**
     * @return The single instance of the PritanexBarcode object.
     */
    public static PritanexBarcode getInstance(){
        return PritanexBarcode.instance;
    }

    /**
     * Private constructor to ensure singleton-ness.
     */
    private PritanexBarcode(){

    }

    /**
     * Register for events from the Pritanex tablet. These events will be received asynchronously as they occur.
     * @param handler
     */
    public void addEventListener(PritanexBarcodeListener handler){
    	PritanexBarcode.eventHandlers.addListener(handler);
    }

    /**
     * Cancel further event call backs to the specified listener.
     * @param handler The listener that was previously added
     *
     */
    public void removeEventListener(PritanexBarcodeListener handler){
    	PritanexBarcode.eventHandlers.removeListener(handler);
    }

    /**
     * @return true if this device supports barcode scanning.
     */
    public boolean isBarcodeSupported(){
        // A lost service connection is reported as not supported instead of throwing; any other
        // remote failure is taken to mean the service was never opened.
        try {
            return PritanexRemote.getServiceAPI().Barcode_isBarcodeSupported(Pritanex.getToken());
        }
        catch(DeadObjectException doe){
            return false;
        }
        catch (RemoteException e) {
            throw new PritanexNotOpenException();
        }
    }

    /**
     * @deprecated
     * @return true if this device supports "Presentation Mode"
     */
    @Deprecated
    public boolean isPresentationModeSupported(){
        try {
            return PritanexRemote.getServiceAPI().Barcode_isPresentationModeSupported(Pritanex.getToken());
        }
        catch(DeadObjectException doe){
            return false;
        }
        catch (RemoteException e) {
            throw new PritanexNotOpenException();
        }
    }

    /**
     * @deprecated
     * @return true if this device supports image capture.
     */
    @Deprecated
    public boolean isImagerSupported(){
    	try {
            return PritanexRemote.getServiceAPI().Barcode_isImagerSupported(Pritanex.getToken());
        }
        catch(DeadObjectException doe){
            return false;
        }
        catch (RemoteException e) {
            throw new PritanexNotOpenException();
        }
    }

    /**
     * @deprecated
     * @return true if this device supports OCR.
     */
    @Deprecated
    public boolean isOCRSupported() {
        try {
            return PritanexRemote.getServiceAPI().PritanexBarcode_isOCRSupported(Pritanex.getToken());
        } catch (DeadObjectException doe) {
            return false;
        } catch (RemoteException e) {
            throw new PritanexNotOpenException();
        }
    }

    /**
     * Switches the scanning mode such that the pritanex device barcode scanner listens for a trigger or turns on the scanner.
     * Event callbacks will be fired asynchronously.
     * @param scan true to enable scanning, false to disable it
     * @throws PritanexBusyException The barcode scanner may be busy scanning in another process
     * @throws PritanexFunctionNotSupportedException
     * @throws PritanexNotConnectedException
     * @throws PritanexNoExclusiveAccessException
     */
    public void trigger(boolean scan) throws PritanexFunctionNotSupportedException, PritanexNotConnectedException, PritanexBusyException, PritanexNoExclusiveAccessException{

        // The service stores any error in this holder rather than throwing across the binder, and
        // the checks after the call rethrow it locally.
        RemotePritanexException e = new RemotePritanexException();

        try {
            PritanexRemote.getServiceAPI().Barcode_trigger(Pritanex.getToken(),e,scan);

        } catch (DeadObjectException doe){
        	throw new PritanexNoExclusiveAccessException();
        } catch (RemoteException e1) {
        	throw new PritanexNotOpenException();
        }

        // Errors are rethrown in a fixed order, exclusive access first, so if more than one is set
        // the caller sees the first one in this order.
        e.throwsPritanexNoExclusiveAccessException();
        e.throwsPritanexFunctionNotSupportedException();
        e.throwsPritanexNotConnectedException();
        e.throwsPritanexBusyException();

    }

    /**
     * @deprecated
     * @throws PritanexBusyException The barcode scanner may be busy scanning in another process
     * @throws PritanexFunctionNotSupportedException
     * @throws PritanexNotConnectedException
     * @throws PritanexNoExclusiveAccessException
     * @throws PritanexIOException
     * @return A byte array which can be stored as a raw JPEG image.
     */	 
    @Deprecated
    public byte[] takePhoto() throws PritanexFunctionNotSupportedException, PritanexNotConnectedException, PritanexBusyException, PritanexNoExclusiveAccessException, PritanexIOException{

        RemotePritanexException e = new RemotePritanexException();

        byte[] photo;
        try {
            photo = PritanexRemote.getServiceAPI().Barcode_takePhoto(Pritanex.getToken(), e);
        } catch (DeadObjectException doe){
            throw new PritanexNoExclusiveAccessException();
        } catch (RemoteException re) {
            throw new PritanexNotOpenException();
        }

        e.throwsPritanexNoExclusiveAccessException();
        e.throwsPritanexFunctionNotSupportedException();
        e.throwsPritanexNotConnectedException();
        e.throwsPritanexBusyException();
        e.throwsPritanexIOException();

        return photo;
    }
    
    /**
     * @deprecated
     * @param enable Enables OCR.
     * @param ocrLanguageData The OCR language settings, passed to the service.
     *
     * @return OCR string.
     * @throws PritanexBusyException The barcode scanner may be busy scanning / capturing in another process
     * @throws PritanexFunctionNotSupportedException
     * @throws PritanexNotConnectedException
     * @throws PritanexNoExclusiveAccessException Another application may have exclusive access to the barcode scanner
     */
    @Deprecated
    public String scanOCR(boolean enable, String ocrLanguageData) throws PritanexFunctionNotSupportedException, PritanexNotConnectedException, PritanexBusyException, PritanexNoExclusiveAccessException{
        RemotePritanexException e = new RemotePritanexException();
        String ocr;
        try {
            ocr = PritanexRemote.getServiceAPI().PritanexBarcode_scanOCR(Pritanex.getToken(), e, enable, ocrLanguageData);
        }catch (DeadObjectException doe){
        	throw new PritanexNoExclusiveAccessException();
        }catch (RemoteException e1) {
            throw new PritanexNotOpenException();
        }

        e.throwsPritanexNoExclusiveAccessException();
        e.throwsPritanexFunctionNotSupportedException();
        e.throwsPritanexNotConnectedException();
        e.throwsPritanexBusyException();
        return ocr;
    }

    /**
     * <p>Toggles the operating mode of the barcode scanner.</p>
     *
     * <p>The "Presentation Mode" is a mode that allows the barcode scanning hardware
     * to continually look for barcodes.</p>
     * @param enable
     * @throws PritanexNoExclusiveAccessException
     * @throws PritanexFunctionNotSupportedException
     * @throws PritanexNotConnectedException
     * @throws PritanexBusyException
     */
    public void presentationMode(boolean enable) throws PritanexNoExclusiveAccessException, PritanexFunctionNotSupportedException, PritanexNotConnectedException, PritanexBusyException {
    	RemotePritanexException e = new RemotePritanexException();

        try {
            PritanexRemote.getServiceAPI().PritanexBarcode_presentationMode(Pritanex.getToken(), e, enable);
        } catch (DeadObjectException doe){
            throw new PritanexNoExclusiveAccessException();
        } catch (RemoteException re) {
            throw new PritanexNotOpenException();
        }

        e.throwsPritanexNoExclusiveAccessException();
        e.throwsPritanexFunctionNotSupportedException();
        e.throwsPritanexNotConnectedException();
        e.throwsPritanexBusyException();
    }


}
