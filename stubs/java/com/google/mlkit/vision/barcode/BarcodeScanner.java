/*
 * Stand-in for ML Kit (its detector is native code that cannot load here): finds every code of
 * every format in an image's luminance plane by handing on to ZXing, and reports each with its
 * format; no code found is an empty list, as in ML Kit.
 */
package com.google.mlkit.vision.barcode;

import android.media.Image;
import com.google.android.gms.tasks.Task;
import com.google.mlkit.vision.barcode.common.Barcode;
import com.google.mlkit.vision.common.InputImage;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.NotFoundException;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.multi.GenericMultipleBarcodeReader;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

public final class BarcodeScanner {
  BarcodeScanner() {}

  public Task<List<Barcode>> process(InputImage input) {
    try {
      Image image = input.getMediaImage();
      Image.Plane luma = image.getPlanes()[0];
      ByteBuffer buffer = luma.getBuffer();
      byte[] y = new byte[buffer.remaining()];
      buffer.get(y);
      PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(
          y, luma.getRowStride(), image.getHeight(), 0, 0, image.getWidth(), image.getHeight(), false);
      List<Barcode> codes = new ArrayList<>();
      try {
        Result[] results = new GenericMultipleBarcodeReader(new MultiFormatReader())
            .decodeMultiple(new BinaryBitmap(new HybridBinarizer(source)));
        for (Result r : results) codes.add(new Barcode(format(r.getBarcodeFormat()), r.getText()));
      } catch (NotFoundException none) {
        // No code in this frame.
      }
      return Task.succeeded(codes);
    } catch (Exception e) {
      return Task.failed(e);
    }
  }

  /** ZXing's reader holds nothing native, so there is nothing to free. */
  public void close() {}

  private static int format(com.google.zxing.BarcodeFormat f) {
    switch (f) {
      case CODE_128: return Barcode.FORMAT_CODE_128;
      case CODE_39: return Barcode.FORMAT_CODE_39;
      case CODE_93: return Barcode.FORMAT_CODE_93;
      case CODABAR: return Barcode.FORMAT_CODABAR;
      case DATA_MATRIX: return Barcode.FORMAT_DATA_MATRIX;
      case EAN_13: return Barcode.FORMAT_EAN_13;
      case EAN_8: return Barcode.FORMAT_EAN_8;
      case ITF: return Barcode.FORMAT_ITF;
      case QR_CODE: return Barcode.FORMAT_QR_CODE;
      case UPC_A: return Barcode.FORMAT_UPC_A;
      case UPC_E: return Barcode.FORMAT_UPC_E;
      case PDF_417: return Barcode.FORMAT_PDF417;
      case AZTEC: return Barcode.FORMAT_AZTEC;
      default: return Barcode.FORMAT_UNKNOWN;
    }
  }
}
