/*
 * Reads an EMV payment card over NFC through Android's IsoDep channel and the devnied EMV parser,
 * either as a synchronous yes/no check or in a background AsyncTask that reports to the NFCHandler
 * delegate. Both paths connect, store the ATS in lastAts, give the shared Provider the tag, parse
 * and then close the tag. The async path hands the parsed card to onPostExecute on the UI thread.
 * There the delegate gets nfcEnd and then either a MXPCreditCard result or an error message built
 * from the error field.
 */
package com.gartetec.mxpmobile.CreditCard;

import android.nfc.Tag;
import android.nfc.tech.IsoDep;
import android.os.AsyncTask;

import com.github.devnied.emvnfccard.model.EmvCard;
import com.github.devnied.emvnfccard.parser.EmvTemplate;
import com.github.devnied.emvnfccard.utils.AtrUtils;
import com.gartetec.mxpmobile.NFC.NFCHandler;

import fr.devnied.bitlib.BytesUtils;

import java.util.Collection;

import org.apache.commons.io.IOUtils;

public class CreditCardNFC {

  /**
   * Shared by both read paths, each of which hands it the current IsoDep before building its
   * parser.
   */
  private Provider mProvider = new Provider();
  /**
   * ATS of the most recently connected tag, or null if the tag was not connected.
   */
  private byte[] lastAts;
  /**
   * Reset to empty before each async read, so onPostExecute can tell a caught exception apart from
   * a card that is simply not supported.
   */
  private String error;
  private NFCHandler.NFCHandlerDelegate delegate;

  public CreditCardNFC(NFCHandler.NFCHandlerDelegate delegate) {
    this.delegate = delegate;
  }

  /**
   * Runs the whole EMV read on the calling thread and returns true only when a card number came
   * back. Any exception, including the one thrown for a tag without IsoDep, yields false, and the
   * finally block closes the connection either way.
   */
  public boolean isTagCreditCard(Tag tag) {
    IsoDep isoDep = null;
    boolean isCCard = false;

    try {
      isoDep = IsoDep.get(tag);
      isoDep.connect();
      this.lastAts = getAts(isoDep);
      mProvider.setmTagCom(isoDep);
      EmvTemplate parser = EmvTemplate.Builder().setProvider(mProvider).setConfig(EmvTemplate.Config().setContactLess(true)).build();
      EmvCard card = parser.readEmvCard();

      isCCard = (card != null && card.getCardNumber() != null);
    } catch (Exception e) {
      e.printStackTrace();
      return false;
    } finally {
      if (isoDep != null) {
        IOUtils.closeQuietly(isoDep);
      }
    }
    return isCCard;
  }

  public void handleCreditCardNFC(Tag tag) {
    error = "";
    // IsoDep.get returns null for tags without IsoDep, and doInBackground reports that as an error
    // instead of throwing.
    new AsyncCreditCardRead().execute(IsoDep.get(tag));
  }

  /**
   * Kartenlesen als AsyncTask, damit der GUI-Thread nicht aufgehalten wird.
   *
   */
  private class AsyncCreditCardRead extends AsyncTask<IsoDep, Object, EmvCard> {

    @Override
    protected void onPreExecute() {
      super.onPreExecute();
      delegate.nfcStart();
    }

    @Override
    protected EmvCard doInBackground(IsoDep... params) {
      EmvCard card = null;

      IsoDep tag = params[0];

      if (tag != null) {
        try {
          tag.connect();

          lastAts = getAts(tag);

          mProvider.setmTagCom(tag);
          EmvTemplate parser = EmvTemplate.Builder().setProvider(mProvider).setConfig(EmvTemplate.Config().setContactLess(true)).build();
          card = parser.readEmvCard();
          if (card != null) {
            card.setAtrDescription(extractAtsDescription(lastAts));
          }
        } catch (Exception e) {
          error = e.getMessage();
        } finally {
          IOUtils.closeQuietly(tag);
        }
      } else {
        error = "Scanned tag is not IsoDep";
      }
      return card;
    }

    @Override
    protected void onPostExecute(EmvCard card) {
      super.onPostExecute(card);

      delegate.nfcEnd();

      // A card without a number counts as unread, and the message carries the caught exception
      // text if there is one.
      if (card != null && card.getCardNumber() != null) {
        MXPCreditCard creditCard = new MXPCreditCard(card);
        delegate.nfcResult(NFCHandler.NFCResultType.CREDIT_CARD, creditCard);
      } else {
        if (error != null && error.length() > 0) {
          delegate.nfcError("Credit Card Not Read (" + error + ")");
        } else {
          delegate.nfcError("Credit Card Not Read (not supported)");
        }
      }
    }
  }

  /**
   * Answer-To-Select aus Android-API lesen
   *
   * @return ATS-Bytes
   */
  private byte[] getAts(IsoDep tag) {
    // Historical bytes are the NFC-A form of the answer; NFC-B tags return null there and provide
    // the higher-layer response instead.
    if (tag.isConnected()) {
      byte[] ats = tag.getHistoricalBytes();
      if (ats == null) {
        ats = tag.getHiLayerResponse();
      }
      return ats;
    } else {
      return null;
    }
  }

  /**
   * ATR-Beschreiung aus der Bibliothek extrahieren
   *
   * @return ATR-Beschreibung
   */
  private Collection<String> extractAtsDescription(byte[] ats) {
    // The library looks descriptions up by hex text, so the raw bytes are converted first.
    String atsHex = BytesUtils.bytesToString(ats);
    return AtrUtils.getDescriptionFromAts(atsHex);
  }
}
