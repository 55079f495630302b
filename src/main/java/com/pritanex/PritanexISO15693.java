package com.pritanex;

import android.os.DeadObjectException;
import android.os.RemoteException;

/**
 * Facade for ISO15693 vicinity tags (VICCs). It uses the same remote call pattern as the ISO14443
 * classes, including the same token, error holder, and mapping of binder failures.
 */
public class PritanexISO15693 {

    // singleton
    static PritanexISO15693 instance = new PritanexISO15693();

    private PritanexISO15693() {
    }

    public static PritanexISO15693 getInstance() {
        return instance;
    }

    // public API
    /**
     * Determines if the PritanexISO15693 service is supported
     *
     * @return true if supported else false
     */
    public boolean isPritanexISO15693Supported() {
        // The holder is never checked. A dead binder reads as unsupported, and any other binder
        // error throws the unchecked PritanexNotOpenException.
        RemotePritanexException e = new RemotePritanexException();
        try {
            return PritanexRemote.getServiceAPI().PritanexISO15693_isPritanexISO15693Supported(Pritanex.getToken(), e);
        } catch (DeadObjectException ex) {
            return false;
        } catch (RemoteException ex) {
            throw new PritanexNotOpenException();
        }
    }   
    /**
     * ISO15693 Inventory command is issued. All ISO15693 tags in field will respond. Tags responding will be added to an anti-collision list.
     *
     * @return A list of all VICC (tags) that respond
     * @throws PritanexNotConnectedException          PritanexNotConnectedException exception as defined in {@link PritanexException}
     * @throws PritanexFunctionNotSupportedException PritanexFunctionNotSupportedException exception as defined in {@link PritanexException}
     * @throws PritanexBusyException                 PritanexBusyException exception as defined in {@link PritanexException}
     * @throws PritanexNoExclusiveAccessException     PritanexNoExclusiveAccessException exception as defined in {@link PritanexException}
     */
    public byte[] findVICC()
            throws
            PritanexNotConnectedException,
            PritanexFunctionNotSupportedException,
            PritanexBusyException,
            PritanexNoExclusiveAccessException {
        RemotePritanexException e = new RemotePritanexException();
        byte[] response;
        try {
            // Neither I/O nor card-presence flags are checked, so an empty field or a failed
            // transfer can only show in the returned array or in the other flagged errors.
            response = PritanexRemote.getServiceAPI().PritanexISO15693_findVICC(Pritanex.getToken(), e);
        } catch (DeadObjectException ex) {
            throw new PritanexNoExclusiveAccessException();
        } catch (RemoteException ex) {
            throw new PritanexNotOpenException();
        }
        e.throwsPritanexNoExclusiveAccessException();
        e.throwsPritanexNotConnectedException();
        e.throwsPritanexFunctionNotSupportedException();
        e.throwsPritanexBusyException();
        return response;
    }

    /**
     * This function is used to select an ISO15693 tag in the field with its given UID from the anti-collision list.
     *
     * @param UID UID is the 8 byte UID returned from the findVICC list command
     * @return A 1 or 5 byte array
     * 0x00, if the select was successful
     * 0xFF, if there was a transceive error
     * Tag response, if the select was not successful
     * @throws PritanexNotConnectedException          PritanexNotConnectedException exception as defined in {@link PritanexException}
     * @throws PritanexFunctionNotSupportedException PritanexFunctionNotSupportedException exception as defined in {@link PritanexException}
     * @throws PritanexBusyException                 PritanexBusyException exception as defined in {@link PritanexException}
     * @throws PritanexNoExclusiveAccessException     PritanexNoExclusiveAccessException exception as defined in {@link PritanexException}
     */
    public byte[] selectVICC(byte[] UID)
            throws
            PritanexNotConnectedException,
            PritanexFunctionNotSupportedException,
            PritanexBusyException,
            PritanexNoExclusiveAccessException {
        RemotePritanexException e = new RemotePritanexException();
        byte[] response;
        try {
            // The tag's status comes back in the array, not as an exception. A 1-byte 0x00 means
            // success, so callers must inspect the result. No I/O or card-presence exception is
            // raised here.
            response = PritanexRemote.getServiceAPI().PritanexISO15693_selectVICC(Pritanex.getToken(), e, UID);
        } catch (DeadObjectException ex) {
            throw new PritanexNoExclusiveAccessException();
        } catch (RemoteException ex) {
            throw new PritanexNotOpenException();
        }
        e.throwsPritanexNoExclusiveAccessException();
        e.throwsPritanexNotConnectedException();
        e.throwsPritanexFunctionNotSupportedException();
        e.throwsPritanexBusyException();
        return response;
    }

    /**
     * This function is used to read a single block of data from the selected contactless tag.
     *
     * @param blockNumber Index of the block which is required to read
     * @return Data of the block which was read
     * @throws PritanexNotConnectedException          PritanexNotConnectedException exception as defined in {@link PritanexException}
     * @throws PritanexFunctionNotSupportedException PritanexFunctionNotSupportedException exception as defined in {@link PritanexException}
     * @throws PritanexBusyException                 PritanexBusyException exception as defined in {@link PritanexException}
     * @throws PritanexIOException                    PritanexIOException exception as defined in {@link PritanexException}
     * @throws PritanexProxcardNoCardInFieldException PritanexProxcardNoCardInFieldException exception as defined in {@link PritanexException}
     * @throws PritanexNoExclusiveAccessException     PritanexNoExclusiveAccessException exception as defined in {@link PritanexException}
     */
    public byte[] readBlock(byte blockNumber)
            throws
            PritanexNotConnectedException,
            PritanexFunctionNotSupportedException,
            PritanexBusyException,
            PritanexIOException,
            PritanexProxcardNoCardInFieldException,
            PritanexNoExclusiveAccessException {
        RemotePritanexException e = new RemotePritanexException();
        byte[] response;
        try {
            // blockNumber is a signed byte, so block indexes above 127 must be passed as their
            // two's-complement value; for example, block 200 is (byte) 200, which is -56. The
            // service receives the byte unchanged.
            response = PritanexRemote.getServiceAPI().PritanexISO15693_readBlock(Pritanex.getToken(), e, blockNumber);
        } catch (DeadObjectException ex) {
            throw new PritanexNoExclusiveAccessException();
        } catch (RemoteException ex) {
            throw new PritanexNotOpenException();
        }
        // This is the same check order used by every ISO15693 data method: access, connection,
        // support, busy, I/O, then card presence.
        e.throwsPritanexNoExclusiveAccessException();
        e.throwsPritanexNotConnectedException();
        e.throwsPritanexFunctionNotSupportedException();
        e.throwsPritanexBusyException();
        e.throwsPritanexIOException();
        e.throwsPritanexProxcardNoCardInFieldException();
        return response;
    }

    /**
     * This function is used to read a multiple block of data from a contactless tag.
     *
     * @param startBlock  Index of the first block which is required to read
     * @param blockNumber total number of blocks which is required to read
     * @return Data of the blocks which was read
     * @throws PritanexNotConnectedException          PritanexNotConnectedException exception as defined in {@link PritanexException}
     * @throws PritanexFunctionNotSupportedException PritanexFunctionNotSupportedException exception as defined in {@link PritanexException}
     * @throws PritanexBusyException                 PritanexBusyException exception as defined in {@link PritanexException}
     * @throws PritanexIOException                    PritanexIOException exception as defined in {@link PritanexException}
     * @throws PritanexProxcardNoCardInFieldException PritanexProxcardNoCardInFieldException exception as defined in {@link PritanexException}
     * @throws PritanexNoExclusiveAccessException     PritanexNoExclusiveAccessException exception as defined in {@link PritanexException}
     */
    public byte[] readMultiBlock(int startBlock, int blockNumber)
            throws
            PritanexNotConnectedException,
            PritanexFunctionNotSupportedException,
            PritanexBusyException,
            PritanexIOException,
            PritanexProxcardNoCardInFieldException,
            PritanexNoExclusiveAccessException {
        RemotePritanexException e = new RemotePritanexException();
        byte[] response;
        try {
            // The arguments are an int start block and an int count, unlike the byte used by
            // readBlock. The values are forwarded without range checks, so a start of 10 with
            // count 4 asks for blocks 10 to 13.
            response = PritanexRemote.getServiceAPI().PritanexISO15693_readMultiBlock(Pritanex.getToken(), e, startBlock, blockNumber);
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
        return response;
    }

    /**
     * This function is used to write a single block of data to the selected contactless tag.
     *
     * @param blockNumber Index of the block which is required to write
     * @param DATA        Data of the block which is required to write
     * @throws PritanexFunctionNotSupportedException PritanexFunctionNotSupportedException exception as defined in {@link PritanexException}
     * @throws PritanexNotConnectedException          PritanexNotConnectedException exception as defined in {@link PritanexException}
     * @throws PritanexBusyException                 PritanexBusyException exception as defined in {@link PritanexException}
     * @throws PritanexIOException                    PritanexIOException exception as defined in {@link PritanexException}
     * @throws PritanexProxcardNoCardInFieldException PritanexProxcardNoCardInFieldException exception as defined in {@link PritanexException}
     * @throws PritanexNoExclusiveAccessException     PritanexNoExclusiveAccessException exception as defined in {@link PritanexException}
     */
    public void writeBlock(byte blockNumber, byte[] DATA)
            throws
            PritanexFunctionNotSupportedException,
            PritanexNotConnectedException,
            PritanexBusyException,
            PritanexIOException,
            PritanexProxcardNoCardInFieldException,
            PritanexNoExclusiveAccessException {
        RemotePritanexException e = new RemotePritanexException();
        try {
            // DATA is sent as is. It is not checked against the tag's block size, and it is not
            // checked for null.
            PritanexRemote.getServiceAPI().PritanexISO15693_writeBlock(Pritanex.getToken(), e, blockNumber, DATA);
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
     * This function is used to write multiple block of data to a contactless tag.
     *
     * @param startBlock  Index of the first block which is required to write
     * @param blockNumber total number of blocks which is required to write
     * @param DATA        Data of the blocks which is required to write
     * @throws PritanexFunctionNotSupportedException PritanexFunctionNotSupportedException exception as defined in {@link PritanexException}
     * @throws PritanexNotConnectedException          PritanexNotConnectedException exception as defined in {@link PritanexException}
     * @throws PritanexBusyException                 PritanexBusyException exception as defined in {@link PritanexException}
     * @throws PritanexIOException                    PritanexIOException exception as defined in {@link PritanexException}
     * @throws PritanexProxcardNoCardInFieldException PritanexProxcardNoCardInFieldException exception as defined in {@link PritanexException}
     * @throws PritanexNoExclusiveAccessException     PritanexNoExclusiveAccessException exception as defined in {@link PritanexException}
     */
    public void writeMultiBlock(int startBlock, int blockNumber, byte[] DATA)
            throws
            PritanexFunctionNotSupportedException,
            PritanexNotConnectedException,
            PritanexBusyException,
            PritanexIOException,
            PritanexProxcardNoCardInFieldException,
            PritanexNoExclusiveAccessException {
        RemotePritanexException e = new RemotePritanexException();
        try {
            // DATA is expected to hold blockNumber blocks, one after another. The service receives
            // all three arguments without any consistency check here.
            PritanexRemote.getServiceAPI().PritanexISO15693_writeMultiBlock(Pritanex.getToken(), e, startBlock, blockNumber, DATA);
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
            // Power-down does not check for I/O or card-presence errors. This matches the
            // power-down methods in the ISO14443 facades.
            PritanexRemote.getServiceAPI().PritanexISO15693_powerdown(Pritanex.getToken(), e);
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
