package com.pritanex;

import android.os.DeadObjectException;
import android.os.RemoteException;

/**
 * Client-side facade for ISO14443B contactless commands. Every call forwards to the remote service
 * with the caller's token and an out-parameter error holder, then turns that holder into checked
 * exceptions.
 */
public class PritanexISO14443B {
    // singleton
    static PritanexISO14443B instance = new PritanexISO14443B();
    private PritanexISO14443B() {}
    public static PritanexISO14443B getInstance() {
        return instance;
    }
    // public API
    /**
     * Determines if the PritanexISO14443B service is supported
     * @return true if supported else false
     */
    public boolean isPritanexISO14443BSupported() {
        // The error holder is created here but never checked after the call, so a failure reported
        // through it does not reach the caller. This method only reports errors through its return
        // value or an unchecked exception.
        RemotePritanexException e = new RemotePritanexException();
        try {
            return PritanexRemote.getServiceAPI().PritanexISO14443B_isPritanexISO14443BSupported(Pritanex.getToken(), e);
        } catch (DeadObjectException deadObjectException) {
            // A dead binder means the service process is gone, so the feature is reported as
            // unsupported instead of throwing.
            return false;
        } catch (RemoteException ex) {
            // Any other binder failure becomes the unchecked PritanexNotOpenException. This is why
            // callers can see it even though no method declares it.
            throw new PritanexNotOpenException();
        }
    }
    /**
     * ISO14443B RequestB command is issued. PICCs in idle state and in power field will answer.
     * @param AFI pre-select PICCs that respond to the supplied Application Family Identifier:
     *              0x00 DEFAULT, 0x01 ALL TRANSPORTS, 0x10-0x18 TRANSPORT, 0x20-0x28 FINANCIAL,      
     *              0x30 IDENTIFCATION, 0x40-0x48 TELECOMMINICATION, 0x50-0x58 MEDIA, 0x60-0x68 GAMING 
     *              0xF0 DATA_STORAGE, 0xE0 ITEM_MANAGEMENT
     * @return ATQB PICC response to Request B command, ATQB byte 0 is PUPI length, folowed by PUPI (4 bytes), 
     *         Application data (4 bytes) and 3 bytes protocol data
     * @throws PritanexFunctionNotSupportedException PritanexFunctionNotSupportedException exception as defined in {@link PritanexException}
     * @throws PritanexNotConnectedException PritanexNotConnectedException exception as defined in {@link PritanexException}
     * @throws PritanexBusyException PritanexBusyException exception as defined in {@link PritanexException}
     * @throws PritanexProxcardNoCardInFieldException PritanexProxcardNoCardInFieldException exception as defined in {@link PritanexException}
     * @throws PritanexIOException PritanexIOException exception as defined in {@link PritanexException}
     * @throws PritanexNoExclusiveAccessException PritanexNoExclusiveAccessException exception as defined in {@link PritanexException}
     */
    public byte[] REQB(byte AFI) 
            throws PritanexFunctionNotSupportedException, PritanexNotConnectedException, PritanexBusyException, PritanexProxcardNoCardInFieldException, PritanexIOException, PritanexNoExclusiveAccessException {
        // The service fills this holder with any error. The checks after the call are what turn it
        // into a thrown exception, so the response must not be used before they run.
        RemotePritanexException e = new RemotePritanexException();
        byte[] response;
        try {
            response = PritanexRemote.getServiceAPI().PritanexISO14443B_REQB(Pritanex.getToken(), e, AFI);
        } catch (DeadObjectException ex) {
            // In the command methods a dead binder is reported as loss of exclusive access, not as
            // "unsupported". This differs from the supported-check method above.
            throw new PritanexNoExclusiveAccessException();
        } catch (RemoteException ex) {
            throw new PritanexNotOpenException();
        }
        // Only the first flagged condition is thrown, in this order, assuming each throwsX method
        // throws when its condition is set. If the holder could carry several errors, reordering
        // these calls would change which exception the caller sees.
        e.throwsPritanexNoExclusiveAccessException();
        e.throwsPritanexFunctionNotSupportedException();
        e.throwsPritanexNotConnectedException();
        e.throwsPritanexBusyException();
        e.throwsPritanexProxcardNoCardInFieldException();
        e.throwsPritanexIOException();
        return response;
    } 
    /**
     * ISO14443B WakeUpb command is issued. PICCs in halt state and in power field will answer.
     * @param AFI pre-select PICCs that respond to the supplied Application Family Identifier:
     *              0x00 DEFAULT, 0x01 ALL TRANSPORTS, 0x10-0x18 TRANSPORT, 0x20-0x28 FINANCIAL,      
     *              0x30 IDENTIFCATION, 0x40-0x48 TELECOMMINICATION, 0x50-0x58 MEDIA, 0x60-0x68 GAMING 
     *              0xF0 DATA_STORAGE, 0xE0 ITEM_MANAGEMENT
     * @return ATQB PICC response to wake-up B command, ATQB byte 0 is PUPI length, followed by PUPI (4 bytes), 
     *         Application data (4 bytes) and 3 bytes protocol data
     * @throws PritanexFunctionNotSupportedException PritanexFunctionNotSupportedException exception as defined in {@link PritanexException}
     * @throws PritanexNotConnectedException PritanexNotConnectedException exception as defined in {@link PritanexException}
     * @throws PritanexBusyException PritanexBusyException exception as defined in {@link PritanexException}
     * @throws PritanexProxcardNoCardInFieldException PritanexProxcardNoCardInFieldException exception as defined in {@link PritanexException}
     * @throws PritanexNoExclusiveAccessException PritanexNoExclusiveAccessException exception as defined in {@link PritanexException}
     */
    public byte[] WUPB(byte AFI) 
            throws PritanexFunctionNotSupportedException, PritanexNotConnectedException, PritanexBusyException, PritanexProxcardNoCardInFieldException, PritanexNoExclusiveAccessException {
        RemotePritanexException e = new RemotePritanexException();
        byte[] response;
        try {
            // Same call pattern as REQB, but there is no PritanexIOException check after it. An I/O
            // error set in the holder is therefore not raised here, and the returned array is
            // handed back as it is.
            response = PritanexRemote.getServiceAPI().PritanexISO14443B_WUPB(Pritanex.getToken(), e, AFI);
        } catch (DeadObjectException ex) {
            throw new PritanexNoExclusiveAccessException();
        } catch (RemoteException ex) {
            throw new PritanexNotOpenException();
        }
        // Order of the checks matters only when several flags are set: exclusive access is checked
        // first, then support, connection, busy, and card presence.
        e.throwsPritanexNoExclusiveAccessException();
        e.throwsPritanexFunctionNotSupportedException();
        e.throwsPritanexNotConnectedException();
        e.throwsPritanexBusyException();
        e.throwsPritanexProxcardNoCardInFieldException();
        return response;
    }     
    /**
     * ISO14443B HaltB command is issued. If the command was successful then the PICC will go to halt state 
     * @param PUPI 4 byte PUPI assigned to the PICC that is to be set to the halt state 
     * @return 1 byte response, 0x00 = Halt command issued successfully
     * @throws PritanexNotConnectedException PritanexNotConnectedException exception as defined in {@link PritanexException}
     * @throws PritanexFunctionNotSupportedException PritanexFunctionNotSupportedException exception as defined in {@link PritanexException}
     * @throws PritanexBusyException PritanexBusyException exception as defined in {@link PritanexException}
     * @throws PritanexProxcardNoCardInFieldException PritanexProxcardNoCardInFieldException exception as defined in {@link PritanexException}
     * @throws PritanexNoExclusiveAccessException PritanexNoExclusiveAccessException exception as defined in {@link PritanexException}
     */
    public byte[] HLTB(byte[] PUPI) 
            throws PritanexNotConnectedException, PritanexFunctionNotSupportedException, PritanexBusyException, PritanexProxcardNoCardInFieldException, PritanexNoExclusiveAccessException {  
        RemotePritanexException e = new RemotePritanexException();
        byte[] response;
        try {
            // PUPI is passed through without checking its length or null. Any validation of the
            // 4-byte value happens in the service.
            response = PritanexRemote.getServiceAPI().PritanexISO14443B_HLTB(Pritanex.getToken(), e, PUPI);
        } catch (DeadObjectException ex) {
            throw new PritanexNoExclusiveAccessException();
        } catch (RemoteException ex) {
            throw new PritanexNotOpenException();
        }
        // In HLTB, "not connected" is checked before "not supported". This is the reverse of REQB
        // and WUPB, which affects which exception wins when both are flagged.
        e.throwsPritanexNoExclusiveAccessException();
        e.throwsPritanexNotConnectedException();
        e.throwsPritanexFunctionNotSupportedException();
        e.throwsPritanexBusyException();
        e.throwsPritanexProxcardNoCardInFieldException();
        return response;
    }     
    /**
     * ISO14443B Attrib command is issued. Selects the PICC for reading
     * @param DATA a byte array of parameters for the Attrib command, 
     *             see ATTRIB command in ISO14443B standard for details.
     * @return a byte array of parameters sent back from the PICC
     * @throws PritanexNotConnectedException PritanexNotConnectedException exception as defined in {@link PritanexException}
     * @throws PritanexFunctionNotSupportedException PritanexFunctionNotSupportedException exception as defined in {@link PritanexException}
     * @throws PritanexBusyException PritanexBusyException exception as defined in {@link PritanexException}
     * @throws PritanexIOException PritanexIOException exception as defined in {@link PritanexException}
     * @throws PritanexNoExclusiveAccessException PritanexNoExclusiveAccessException exception as defined in {@link PritanexException}
     */
    public byte[] ATTRIB(byte[] DATA) 
            throws PritanexNotConnectedException, PritanexFunctionNotSupportedException, PritanexBusyException, PritanexIOException, PritanexNoExclusiveAccessException{ 
        RemotePritanexException e = new RemotePritanexException();
        byte[] response;
        try {
            // DATA is forwarded raw as the ATTRIB parameter block. No card-presence check follows
            // the call, so a missing card can only show up as another flagged error or in the
            // returned bytes.
            response = PritanexRemote.getServiceAPI().PritanexISO14443B_ATTRIB(Pritanex.getToken(), e, DATA);
        } catch (DeadObjectException ex) {
            throw new PritanexNoExclusiveAccessException();
        } catch (RemoteException ex) {
            throw new PritanexNotOpenException();
        }
        e.throwsPritanexNoExclusiveAccessException();
        e.throwsPritanexNotConnectedException();
        e.throwsPritanexFunctionNotSupportedException();
        e.throwsPritanexBusyException();
        e.throwsPritanexIOException();
        return response;
    }  
    /**
     * Exchanges raw data with the selected Proxcard. No parsing is done on either sent or received data. 
     * @param DATA A byte array of data to send to the Proxcard.
     * @return The byte-array of data received from the Proxcard.
     * @throws PritanexFunctionNotSupportedException PritanexFunctionNotSupportedException exception as defined in {@link PritanexException}
     * @throws PritanexNotConnectedException PritanexNotConnectedException exception as defined in {@link PritanexException}
     * @throws PritanexBusyException PritanexBusyException exception as defined in {@link PritanexException}
     * @throws PritanexIOException PritanexIOException exception as defined in {@link PritanexException}
     * @throws PritanexProxcardNoCardInFieldException PritanexProxcardNoCardInFieldException exception as defined in {@link PritanexException}
     * @throws PritanexNoExclusiveAccessException PritanexNoExclusiveAccessException exception as defined in {@link PritanexException}
     */
    public byte[] exchangeData(byte[] DATA) 
            throws PritanexFunctionNotSupportedException, PritanexNotConnectedException, PritanexBusyException, PritanexIOException, PritanexProxcardNoCardInFieldException, PritanexNoExclusiveAccessException {
        RemotePritanexException e = new RemotePritanexException();
        byte[] response;
        try {
            // Bytes are passed both ways without framing or parsing. The result is whatever the
            // service returns and may be null or empty, since nothing here checks it.
            response = PritanexRemote.getServiceAPI().PritanexISO14443B_exchangeData(Pritanex.getToken(), e, DATA);
        } catch (DeadObjectException ex) {
            throw new PritanexNoExclusiveAccessException();
        } catch (RemoteException ex) {
            throw new PritanexNotOpenException();
        }
        e.throwsPritanexNoExclusiveAccessException();
        e.throwsPritanexFunctionNotSupportedException();
        e.throwsPritanexNotConnectedException();
        e.throwsPritanexBusyException();
        e.throwsPritanexIOException();
        // Card presence is checked after the I/O error here. REQB uses the same order, while HLTB
        // has no I/O check at all.
        e.throwsPritanexProxcardNoCardInFieldException();
        return response;
    }
    /**
     * Deselect the PICC
     * @throws PritanexNotConnectedException PritanexNotConnectedException exception as defined in {@link PritanexException}
     * @throws PritanexFunctionNotSupportedException PritanexFunctionNotSupportedException exception as defined in {@link PritanexException}
     * @throws PritanexBusyException PritanexBusyException exception as defined in {@link PritanexException}
     * @throws PritanexIOException PritanexIOException exception as defined in {@link PritanexException}
     * @throws PritanexProxcardNoCardInFieldException PritanexProxcardNoCardInFieldException exception as defined in {@link PritanexException}
     * @throws PritanexNoExclusiveAccessException PritanexNoExclusiveAccessException exception as defined in {@link PritanexException}
     */
    public void deselectPICC() 
            throws PritanexNotConnectedException, PritanexFunctionNotSupportedException, PritanexBusyException, PritanexIOException, PritanexProxcardNoCardInFieldException, PritanexNoExclusiveAccessException {
        RemotePritanexException e = new RemotePritanexException();
        try {
            // Nothing is returned, so success means only that none of the flags checked below were
            // set.
            PritanexRemote.getServiceAPI().PritanexISO14443B_deselectPICC(Pritanex.getToken(), e);
        } catch (DeadObjectException ex) {
            throw new PritanexNoExclusiveAccessException();
        } catch (RemoteException ex) {
            throw new PritanexNotOpenException();
        }
        e.throwsPritanexNoExclusiveAccessException();
        e.throwsPritanexNotConnectedException();
        e.throwsPritanexFunctionNotSupportedException();
        e.throwsPritanexBusyException();
        e.throwsPritanexIOException();
        e.throwsPritanexProxcardNoCardInFieldException();
    }
    /**
     * Powerdowns the pritanex device i.e stops current draw in contactless mode
     * @throws PritanexFunctionNotSupportedException PritanexFunctionNotSupportedException exception as defined in {@link PritanexException}
     * @throws PritanexNotConnectedException PritanexNotConnectedException exception as defined in {@link PritanexException}
     * @throws PritanexBusyException PritanexBusyException exception as defined in {@link PritanexException}
     * @throws PritanexNoExclusiveAccessException PritanexNoExclusiveAccessException exception as defined in {@link PritanexException}
     */
    public void powerdown() 
            throws PritanexFunctionNotSupportedException, PritanexNotConnectedException, PritanexBusyException, PritanexNoExclusiveAccessException {
        RemotePritanexException e = new RemotePritanexException();
        try {
            // Power-down checks no I/O or card-presence errors. Only access, support, connection
            // and busy conditions are surfaced.
            PritanexRemote.getServiceAPI().PritanexISO14443B_powerdown(Pritanex.getToken(), e);
        } catch (DeadObjectException ex) {
            throw new PritanexNoExclusiveAccessException();
        } catch (RemoteException ex) {
            throw new PritanexNotOpenException();
        }
        e.throwsPritanexNoExclusiveAccessException();
        e.throwsPritanexFunctionNotSupportedException();
        e.throwsPritanexNotConnectedException();
        e.throwsPritanexBusyException();
    }
    
}
