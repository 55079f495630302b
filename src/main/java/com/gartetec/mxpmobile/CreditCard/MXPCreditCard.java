/*
 * Turns payment card data from an NFC-read EMV card, a camera-scanned card, or raw magnetic-stripe
 * track 1 or track 2 text into four string fields and a valid flag, and serializes them to JSON.
 * The brand comes from the EMV type when that type is one of five known brands. Otherwise it comes
 * from a prefix table checked in order, where the first matching entry wins and unmatched numbers
 * default to ccMasterCard. Only the track constructor sets valid, and only when its pattern
 * matches.
 */
package com.gartetec.mxpmobile.CreditCard;

import cards.pay.paycardsrecognizer.sdk.Card;

import com.github.devnied.emvnfccard.model.EmvCard;

import java.text.SimpleDateFormat;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class MXPCreditCard {
  public String cardName = "";
  public String cardNumber = "";
  public String cardExpDate = "";
  public String cardType = "";
  public boolean valid = false;

  /**
   * Values the EMV card leaves null keep their empty defaults. The name is set only when both
   * first and last name exist, and the expiry is written as month and four-digit year, such as
   * 03/2027.
   */
  MXPCreditCard(EmvCard card)
  {
      if (card.getHolderFirstname() != null && card.getHolderLastname() != null) {
        cardName = String.format("%s %s",card.getHolderFirstname(), card.getHolderLastname());
      }
      if (card.getCardNumber() != null) {
        cardNumber = card.getCardNumber();
      }
      if (card.getExpireDate() != null) {
        cardExpDate = new SimpleDateFormat("MM/yyyy").format(card.getExpireDate());
      }

      if (card.getType() != null){
        cardType = MXPCreditCard.getCardType(card);
      }
  }
  /**
   * Copies the scanner's values as given, so any of them may be null, and derives the brand from
   * the number prefix.
   */
  public MXPCreditCard(Card ccard)
  {
    cardName = ccard.getCardHolderName();
    cardNumber = ccard.getCardNumber();
    cardExpDate = ccard.getExpirationDate();
    cardType = MXPCreditCard.getCardType(ccard);
  }

  /**
   * A trackType other than 1 or 2, or text that does not match, leaves every field empty and valid
   * false.
   */
  public MXPCreditCard(String strTrackData, int trackType)
  {
    if (trackType == 1)
    {
      //Track 1 Data.
      Matcher ccard1Matcher = track1FormatBPattern.matcher(strTrackData);
      if (ccard1Matcher.matches())
      {
        // Group 2 is the format letter, 3 the account number, 4 the holder name, 5 the YYMM expiry
        // and 6 the service code. A name such as DOE/JOHN becomes DOE JOHN.
        cardNumber = MXPCreditCard.getGroup(ccard1Matcher, 3);
        String psCardName = MXPCreditCard.getGroup(ccard1Matcher, 4);
        cardName = psCardName.replace("/", " ");
        String psExpDate = MXPCreditCard.getGroup(ccard1Matcher, 5);

        cardType = MXPCreditCard.getCardType(cardNumber);

        // Expiry 2712 becomes 12/27, and when the field is only a caret the length check skips it.
        if (psExpDate.length() >= 4)
          cardExpDate = psExpDate.substring(2, 4) + "/" + psExpDate.substring(0, 2);

        valid = true;
      }
    }
    else if (trackType == 2)
    {
      //Track 2 Data.
      Matcher ccard2Matcher = track2Pattern.matcher(strTrackData);
      if (ccard2Matcher.matches())
      {
        // Group 2 is the number between ';' and '=', and group 3 is the YYMM expiry right after
        // '=', reordered as for track 1.
        cardNumber = MXPCreditCard.getGroup(ccard2Matcher, 2);
        String psExpDate = MXPCreditCard.getGroup(ccard2Matcher, 3);
        cardType = MXPCreditCard.getCardType(cardNumber);
        if (psExpDate.length() >= 4)
          cardExpDate = psExpDate.substring(2,4) + "/" + psExpDate.substring(0, 2);

        valid = true;
      }
    }
  }


  /**
   * Returns the group when psNum is within the pattern's group count, and an empty string
   * otherwise.
   */
  protected static String getGroup(Matcher mMatch, int psNum)
  {
    if (mMatch.groupCount() > (psNum - 1))
      return mMatch.group(psNum);
    return "";
  }

  /**
   * A JSONException is only printed, so callers get the keys added before it. The brand goes under
   * the key TYPE.
   */
  public JSONObject getJSONRepresentation()
  {
    JSONObject joRes = new JSONObject();
    try
    {
      joRes.put("cardName", cardName);
      joRes.put("cardNumber", cardNumber);
      joRes.put("cardExpDate", cardExpDate);
      joRes.put("TYPE", cardType);
    }
    catch (JSONException excp)
    {
      excp.printStackTrace();
    }

    return joRes;
  }

  private static final Pattern track1FormatBPattern = Pattern.compile("(%?([A-Z*])([0-9*]{1,19})\\^([^\\^]{2,26})\\^([0-9*]{4}|\\^)([0-9*]{3}|\\^)?([^\\?]+)?\\??)[\\t\\n\\r ]{0,2}.*");
  private static final Pattern track2Pattern = Pattern.compile(".*[\\t\\n\\r ]?(;([0-9*]{1,19})=([0-9*]{4})([0-9*]{3})(.*)\\?).*");


  /**
   * A brand and its prefix rules. Each rule is a single prefix or a first/last pair forming an
   * inclusive numeric range.
   */
  static class CardType {
    public String name;
    private int[][] initials;

    CardType(String cardName, int[][] init) {
      name = cardName;
      initials = init;
    }

    /**
     * Reads as many leading digits as the rule's first value has as text. For {622126, 622925},
     * the six digits 622500 fall inside the range; for {4}, one digit is read. The minus sign
     * counts, so {-604} reads four digits and matches 0604. A null, short or non-numeric number
     * throws and returns false.
     */
    public boolean equals(String cardNumber) {

      try {
        for (int[] init : initials) {
          if (init.length > 0) {
            int first = init[0];
            int last = init[init.length - 1];
            String s = String.valueOf(first);
            int cur = Integer.parseInt(cardNumber.substring(0, s.length()));

            if (first > 0) {
              if (cur >= first && cur <= last) {
                return true;
              }
            } else {
              // A negative prefix stands for a leading '0' followed by its digits
              if (cardNumber.charAt(0) == '0' && cur == Math.abs(first)) {
                return true;
              }
            }
          }
        }
      } catch (Exception e) {
        return false;
      }
      return false;
    }
  }

  /**
   * Order matters because the first hit wins. Maestro's 5018 comes before MasterCard's 50–55, and
   * Visa Electron comes before Visa; 6304, listed under both Maestro and Laser, resolves to
   * Maestro.
   */
  private static final CardType[] CardTypes = {
          new CardType("ccAMEX",            new int[][] {new int[] {34}, new int[] {37}}),
          new CardType("ccDiscover",        new int[][] {new int[] {6011}, new int[] {622126, 622925}, new int[] {644, 649}, new int[] {65}}),
          new CardType("ccDiners",          new int[][] {new int[] {300, 305}, new int[] {309}, new int[] {36}, new int[] {38}, new int[] {39}}),
          new CardType("ccJCB",             new int[][] {new int[] {3528,3589}}),
          new CardType("ccMaestro",         new int[][] {new int[] {5018}, new int[] {5020}, new int[] {5038}, new int[] {5612}, new int[] {5893}, new int[] {6304}, new int[] {6759}, new int[] {6761}, new int[] {6762}, new int[] {6763}, new int[] {-604}, new int[] {6390}}),
          new CardType("ccDankort",         new int[][] {new int[] {5019}}),
          new CardType("ccMasterCard",      new int[][] {new int[] {50,55}}),
          new CardType("ccVisaElectron",    new int[][] {new int[] {4026}, new int[] {417500},new int[] {4405}, new int[] {4508},new int[] {4844},new int[] {4913},new int[] {4917}}),
          new CardType("ccVisa",            new int[][] {new int[] {4}}),
          new CardType("ccChinaUnionPay",   new int[][] {new int[] {62}, new int[] {88}}),
          new CardType("ccLaser",           new int[][] {new int[] {6304}, new int[] {6706}, new int[] {6771}, new int[] {6709}})
  };

  private static String getCardType(Card card)
  {
    return getCardType(card.getCardNumber());
  }

  /**
   * Brand types other than the five listed fall back to the prefix table.
   */
  private static String getCardType(EmvCard card)
  {
    switch (card.getType()){
      case VISA:
        return "ccVisa";
      case MASTER_CARD:
        return "ccMasterCard";
      case DISCOVER:
        return "ccDiscover";
      case AMERICAN_EXPRESS:
        return "ccAMEX";
      case JCB:
        return "ccJCB";
    }


    return getCardType(card.getCardNumber());
  }
  
  /**
   * Null or empty numbers match no rule and so also get ccMasterCard.
   */
  public static String getCardType(String straCardNumber)
  {
    for (CardType crd: CardTypes) {
      if (crd.equals(straCardNumber))
        return crd.name;
    }
    
    return "ccMasterCard";
  }

}
