package com.pritanex;

import android.os.DeadObjectException;
import android.os.RemoteException;

/**
 * ISO14443-4 APDU transport. Like the other facades it maps binder failures and service-flagged
 * errors to exceptions; in addition it checks that response APDUs are long enough to wrap.
 */
public class PritanexISO14443Part4 {

    /**
     * Private and eagerly created, so the only way to get it is getInstance.
     */
    private static PritanexISO14443Part4 instance = new PritanexISO14443Part4();

    private PritanexISO14443Part4() {
    }

    public static PritanexISO14443Part4 getInstance() {
        return instance;
    }

    // public API

    /**
     * Determines if the ISO14443Part4 service is supported
     *
     * @return true if supported else false
     */
    public boolean isPritanexISO14443Part4Supported() {
        try {
            // Unlike the other supported-checks, this service call takes no error holder, only the
            // token.
            return PritanexRemote.getServiceAPI().GrabbaISO14443Part4_isGrabbaISO14443Part4Supported(Pritanex.getToken());
        } catch (DeadObjectException ex) {
            return false;
        } catch (RemoteException ex) {
            throw new PritanexNotOpenException();
        }
    }

    /**
     * selectCard selects a card in the field, returning
     * true on success or false if no valid target were found
     *
     * @return true if the target is valid, otherwise false
     * @throws PritanexNotConnectedException
     * @throws PritanexFunctionNotSupportedException
     * @throws PritanexIOException
     * @throws PritanexBusyException
     * @throws PritanexProxcardNoCardInFieldException
     * @throws PritanexNoExclusiveAccessException
     */
    public boolean selectCard()
            throws
            PritanexBusyException,
            PritanexNotConnectedException,
            PritanexFunctionNotSupportedException,
            PritanexProxcardNoCardInFieldException,
            PritanexIOException,
            PritanexNoExclusiveAccessException {
        RemotePritanexException e = new RemotePritanexException();
        boolean response;
        try {
            // A false result with no flagged error means no valid target was found, so callers
            // must check the boolean as well as catch exceptions.
            response = PritanexRemote.getServiceAPI().PritanexISO14443Part4_selectCard(Pritanex.getToken(), e);
        } catch (DeadObjectException ex) {
            throw new PritanexNoExclusiveAccessException();
        } catch (RemoteException ex) {
            throw new PritanexNotOpenException();
        }
        e.throwsPritanexNoExclusiveAccessException();
        e.throwsPritanexBusyException();
        e.throwsPritanexNotConnectedException();
        e.throwsPritanexFunctionNotSupportedException();
        e.throwsPritanexProxcardNoCardInFieldException();
        e.throwsPritanexIOException();
        return response;
    }

    /**
     * exchangeAPDU sends the given apdu to the card, and returns the card response wrapped
     * in a response APDU for use by the caller.
     *
     * @param apduIn APDU object for exchanging data with PICC
     * @return answer APDU to command
     * @throws PritanexBusyException
     * @throws PritanexNotConnectedException
     * @throws PritanexFunctionNotSupportedException
     * @throws PritanexProxcardNoCardInFieldException
     * @throws PritanexIOException also if the card response is missing or shorter than 2 bytes
     * @throws PritanexNoExclusiveAccessException
     */
    public PritanexResponseAPDU exchangeAPDU(PritanexAPDU apduIn)
            throws
            PritanexBusyException,
            PritanexNotConnectedException,
            PritanexFunctionNotSupportedException,
            PritanexProxcardNoCardInFieldException,
            PritanexIOException,
            PritanexNoExclusiveAccessException {
        RemotePritanexException e = new RemotePritanexException();
        byte[] response;
        try {
            // apduIn must not be null, because getAPDU is called on it before any service call.
            response = PritanexRemote.getServiceAPI().PritanexISO14443Part4_exchangeData(Pritanex.getToken(), e, apduIn.getAPDU());
        } catch (DeadObjectException ex) {
            throw new PritanexNoExclusiveAccessException();
        } catch (RemoteException ex) {
            throw new PritanexNotOpenException();
        }
        e.throwsPritanexNoExclusiveAccessException();
        e.throwsPritanexBusyException();
        e.throwsPritanexNotConnectedException();
        e.throwsPritanexFunctionNotSupportedException();
        e.throwsPritanexProxcardNoCardInFieldException();
        e.throwsPritanexIOException();
        // A response APDU needs at least the two status bytes SW1 and SW2. A null or 1-byte reply
        // is reported as an I/O error rather than handed to PritanexResponseAPDU. This runs only
        // after the flag checks, so a flagged error takes priority.
        if ((response == null) || (response.length < 2)) {
            throw new PritanexIOException();
        }
        return new PritanexResponseAPDU(response);
    }

    /**
     * Powerdowns the pritanex device i.e stops current draw in contactless mode
     *
     * @throws PritanexFunctionNotSupportedException PritanexFunctionNotSupportedException exception as defined in {@link PritanexException}
     * @throws PritanexNotConnectedException         PritanexNotConnectedException exception as defined in {@link PritanexException}
     * @throws PritanexBusyException                 PritanexBusyException exception as defined in {@link PritanexException}
     * @throws PritanexNoExclusiveAccessException    PritanexNoExclusiveAccessException exception as defined in {@link PritanexException}
     */
    public void powerdown()
            throws
            PritanexFunctionNotSupportedException,
            PritanexNotConnectedException,
            PritanexBusyException,
            PritanexNoExclusiveAccessException {
        RemotePritanexException e = new RemotePritanexException();
        try {
            // Only access, busy, support and connection errors are surfaced for power-down.
            PritanexRemote.getServiceAPI().PritanexISO14443Part4_powerdown(Pritanex.getToken(), e);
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
