package com.pritanex;

import android.os.DeadObjectException;
import android.os.RemoteException;

/**
 * Higher-level ISO14443B operations that bundle discovery and selection into single service calls.
 * It uses the same token, error-holder and exception mapping as PritanexISO14443B.
 */
public class PritanexISO14443BHelper {
    // singleton
    static PritanexISO14443BHelper instance = new PritanexISO14443BHelper();

    private PritanexISO14443BHelper() {
    }

    public static PritanexISO14443BHelper getInstance() {
        return instance;
    }

    // public API
    /**
     * Determines if the PritanexISO14443BHelper service is supported
     *
     * @return true if supported else false
     */
    public boolean isPritanexISO14443BHelperSupported() {
        // The holder is passed to the service but never inspected. Only the boolean result or a
        // binder failure decides the outcome.
        RemotePritanexException e = new RemotePritanexException();
        try {
            return PritanexRemote.getServiceAPI().PritanexISO14443BHelper_isPritanexISO14443BHelperSupported(Pritanex.getToken(), e);
        } catch (DeadObjectException ex) {
            // A dead service is treated as "not supported" rather than as an error.
            return false;
        } catch (RemoteException ex) {
            throw new PritanexNotOpenException();
        }
    }

    /**
     * findPICC will look for a contactless PICC in the power field and returns its response as an ATQB.
     *
     * @return ATQB PICC response to Request B command, ATQB byte 0 is PUPI length, folowed by PUPI (4 bytes), 
     *              Application data (4 bytes) and 3 bytes protocol data
     * @throws PritanexFunctionNotSupportedException PritanexFunctionNotSupportedException exception as defined in {@link PritanexException}
     * @throws PritanexNotConnectedException PritanexNotConnectedException exception as defined in {@link PritanexException}
     * @throws PritanexBusyException PritanexBusyException exception as defined in {@link PritanexException}
     * @throws PritanexProxcardNoCardInFieldException PritanexProxcardNoCardInFieldException exception as defined in {@link PritanexException}
     * @throws PritanexIOException PritanexIOException exception as defined in {@link PritanexException}
     * @throws PritanexNoExclusiveAccessException PritanexNoExclusiveAccessException exception as defined in {@link PritanexException}
     */
    public byte[] findPICC()
            throws PritanexFunctionNotSupportedException, PritanexNotConnectedException, PritanexBusyException, PritanexProxcardNoCardInFieldException, PritanexIOException, PritanexNoExclusiveAccessException {
        RemotePritanexException e = new RemotePritanexException();
        byte[] response;
        try {
            // Returns the ATQB from the service unchanged. When no card is present, that should
            // arrive as the flagged no-card condition, which is raised below.
            response = PritanexRemote.getServiceAPI().PritanexISO14443BHelper_findPICC(Pritanex.getToken(), e);
        } catch (DeadObjectException ex) {
            throw new PritanexNoExclusiveAccessException();
        } catch (RemoteException ex) {
            throw new PritanexNotOpenException();
        }
        // Exclusive-access loss is checked first, so it takes priority over every other flagged
        // condition.
        e.throwsPritanexNoExclusiveAccessException();
        e.throwsPritanexFunctionNotSupportedException();
        e.throwsPritanexNotConnectedException();
        e.throwsPritanexBusyException();
        e.throwsPritanexProxcardNoCardInFieldException();
        e.throwsPritanexIOException();
        return response;
    }

    /**
     * Selects the PICC with the given PUPI.
     *
     * @param PUPI a byte array, byte[0] is length of pupi, then 4bytes of pupi value
     * @return the PICC response to the selection
     * @throws PritanexFunctionNotSupportedException PritanexFunctionNotSupportedException exception as defined in {@link PritanexException}
     * @throws PritanexNotConnectedException PritanexNotConnectedException exception as defined in {@link PritanexException}
     * @throws PritanexBusyException PritanexBusyException exception as defined in {@link PritanexException}
     * @throws PritanexProxcardNoCardInFieldException PritanexProxcardNoCardInFieldException exception as defined in {@link PritanexException}
     * @throws PritanexIOException PritanexIOException exception as defined in {@link PritanexException}
     * @throws PritanexNoExclusiveAccessException PritanexNoExclusiveAccessException exception as defined in {@link PritanexException}
     */
    public byte[] selectPICC(byte[] PUPI)
            throws PritanexFunctionNotSupportedException, PritanexNotConnectedException, PritanexBusyException, PritanexProxcardNoCardInFieldException, PritanexIOException, PritanexNoExclusiveAccessException {
        RemotePritanexException e = new RemotePritanexException();
        byte[] response;
        try {
            // The expected layout is a length byte followed by the PUPI, for example {0x04, p0,
            // p1, p2, p3}. This is unlike PritanexISO14443B.HLTB, which takes the bare 4-byte PUPI.
            response = PritanexRemote.getServiceAPI().PritanexISO14443BHelper_selectPICC(Pritanex.getToken(), e, PUPI);
        } catch (DeadObjectException ex) {
            throw new PritanexNoExclusiveAccessException();
        } catch (RemoteException ex) {
            throw new PritanexNotOpenException();
        }
        e.throwsPritanexNoExclusiveAccessException();
        e.throwsPritanexFunctionNotSupportedException();
        e.throwsPritanexNotConnectedException();
        e.throwsPritanexBusyException();
        e.throwsPritanexProxcardNoCardInFieldException();
        e.throwsPritanexIOException();
        return response;
    }
}
