package com.pritanex;

/**
 * Event listener for eUDL progress updates. This can be used to give feedback to the user when reading
 * the smartcard.
 *
 */
public interface PritanexEUDLProgressListener {

  /**
   * Reports the progress of the current operation.
   * @param percentage
   */
  public void progressUpdate(int percentage);

}
