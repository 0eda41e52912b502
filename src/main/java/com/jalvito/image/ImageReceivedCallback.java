/*
 * Receives a finished load as an ImageDisplayer ready to run.
 */
package com.jalvito.image;

public interface ImageReceivedCallback {
  public void onImageReceived(ImageDisplayer image); 
}
