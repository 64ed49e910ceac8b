/*
 * Stand-in for CameraX (no camera device exists here): the use case that hands
 * camera frames to a surface provider to be shown.
 */
package androidx.camera.core;

import android.graphics.Bitmap;

public final class Preview extends UseCase {
  private volatile SurfaceProvider surfaceProvider;

  private Preview() {}

  public void setSurfaceProvider(SurfaceProvider provider) { surfaceProvider = provider; }

  public SurfaceProvider getSurfaceProvider() { return surfaceProvider; }

  public interface SurfaceProvider {
    void onFrame(Bitmap frame);
  }

  public static final class Builder {
    public Preview build() { return new Preview(); }
  }
}
