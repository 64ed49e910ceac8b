/*
 * Stand-in for CameraX (no camera device exists here): a camera frame handed to
 * an analyzer, which must close it before the next one comes.
 */
package androidx.camera.core;

import android.media.Image;

public interface ImageProxy extends AutoCloseable {
  Image getImage();

  ImageInfo getImageInfo();

  @Override
  void close();
}
