/*
 * Stand-in for CameraX (no camera device exists here): chooses the camera; the
 * stand-in has only its one back camera.
 */
package androidx.camera.core;

public final class CameraSelector {
  public static final CameraSelector DEFAULT_BACK_CAMERA = new CameraSelector();

  private CameraSelector() {}
}
