/*
 * Stand-in for ML Kit (its detector is native code that cannot load here): makes the scanner.
 */
package com.google.mlkit.vision.barcode;

public final class BarcodeScanning {
  private BarcodeScanning() {}

  public static BarcodeScanner getClient() { return new BarcodeScanner(); }
}
