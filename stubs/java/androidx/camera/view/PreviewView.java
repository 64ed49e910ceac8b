/*
 * Stand-in for CameraX (no camera device exists here): the view that shows the
 * preview's frames.
 */
package androidx.camera.view;

import android.content.Context;
import android.widget.FrameLayout;
import android.widget.ImageView;
import androidx.camera.core.Preview;

public class PreviewView extends FrameLayout {
  public enum ScaleType { FILL_CENTER }

  public enum ImplementationMode { COMPATIBLE }

  private final ImageView image;
  private ScaleType scaleType = ScaleType.FILL_CENTER;
  private ImplementationMode implementationMode = ImplementationMode.COMPATIBLE;

  public PreviewView(Context context) {
    super(context);
    image = new ImageView(context);
    image.setScaleType(ImageView.ScaleType.CENTER_CROP);
    addView(image);
  }

  public ScaleType getScaleType() { return scaleType; }

  public void setScaleType(ScaleType scaleType) { this.scaleType = scaleType; }

  public ImplementationMode getImplementationMode() { return implementationMode; }

  public void setImplementationMode(ImplementationMode mode) { implementationMode = mode; }

  public Preview.SurfaceProvider getSurfaceProvider() {
    return frame -> post(() -> image.setImageBitmap(frame));
  }
}
