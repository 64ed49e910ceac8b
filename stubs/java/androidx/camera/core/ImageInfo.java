/*
 * Stand-in for CameraX (no camera device exists here): what is known of a frame.
 */
package androidx.camera.core;

public interface ImageInfo {
  int getRotationDegrees();
}
