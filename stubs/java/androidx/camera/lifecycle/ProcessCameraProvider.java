/*
 * Stand-in for CameraX (no camera device exists here): the provider of the one back camera. Its
 * frames come from the image file that the system property "stub.camera.frame" names; without
 * one there is no camera, and binding fails as it does on a device without one. While bound, and
 * until the analyzer's executor is shut down, the camera hands that picture to the preview, and
 * to the analyzer as YUV_420_888 media images, one at a time: the next frame waits until the last
 * is closed.
 */
package androidx.camera.lifecycle;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.ImageFormat;
import android.media.Image;
import androidx.camera.core.CameraSelector;
import androidx.camera.core.ImageAnalysis;
import androidx.camera.core.ImageInfo;
import androidx.camera.core.ImageProxy;
import androidx.camera.core.Preview;
import androidx.camera.core.UseCase;
import androidx.lifecycle.LifecycleOwner;
import com.google.common.util.concurrent.ListenableFuture;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.ByteBuffer;
import java.util.concurrent.Executor;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import javax.imageio.ImageIO;

public final class ProcessCameraProvider {
  public static final String FRAME_PROPERTY = "stub.camera.frame";
  private static final ProcessCameraProvider INSTANCE = new ProcessCameraProvider();

  private Thread camera;

  public static ListenableFuture<ProcessCameraProvider> getInstance(Context context) {
    return new ListenableFuture<ProcessCameraProvider>() {
      @Override public void addListener(Runnable listener, Executor executor) { executor.execute(listener); }
      @Override public boolean cancel(boolean mayInterrupt) { return false; }
      @Override public boolean isCancelled() { return false; }
      @Override public boolean isDone() { return true; }
      @Override public ProcessCameraProvider get() { return INSTANCE; }
      @Override public ProcessCameraProvider get(long timeout, TimeUnit unit) { return INSTANCE; }
    };
  }

  public synchronized void unbindAll() {
    if (camera != null) camera.interrupt();
    camera = null;
  }

  public synchronized void bindToLifecycle(LifecycleOwner owner, CameraSelector selector, UseCase... useCases) {
    String path = System.getProperty(FRAME_PROPERTY);
    BufferedImage picture = null;
    try {
      if (path != null) picture = ImageIO.read(new File(path));
    } catch (Exception unreadable) {
      // An unreadable file is no camera either.
    }
    if (picture == null) throw new IllegalArgumentException("No available camera can be found");
    unbindAll();
    BufferedImage frame = picture;
    Thread t = new Thread(() -> run(frame, useCases), "stub-camera");
    t.setDaemon(true);
    camera = t;
    t.start();
  }

  private static void run(BufferedImage picture, UseCase[] useCases) {
    int w = picture.getWidth() & ~1, h = picture.getHeight() & ~1;
    int[] argb = picture.getRGB(0, 0, w, h, null, 0, w);
    Bitmap bitmap = Bitmap.createBitmap(argb, w, h, Bitmap.Config.ARGB_8888);
    Semaphore free = new Semaphore(1);
    try {
      while (!Thread.currentThread().isInterrupted()) {
        for (UseCase u : useCases) {
          if (u instanceof Preview && ((Preview) u).getSurfaceProvider() != null) {
            ((Preview) u).getSurfaceProvider().onFrame(bitmap);
          }
          if (u instanceof ImageAnalysis && ((ImageAnalysis) u).getAnalyzer() != null) {
            ImageAnalysis a = (ImageAnalysis) u;
            free.acquire();
            Frame f = new Frame(argb, w, h, free);
            a.getExecutor().execute(() -> a.getAnalyzer().analyze(f));
          }
        }
        Thread.sleep(100);
      }
    } catch (Exception e) {
      // Interrupted by unbinding, or the analyzer's executor was shut down.
    }
  }

  /** One frame: the picture as a YUV_420_888 image, upright (rotation 0). */
  private static final class Frame implements ImageProxy {
    private final YuvImage image;
    private final Semaphore free;
    private boolean closed;

    Frame(int[] argb, int w, int h, Semaphore free) {
      this.image = new YuvImage(argb, w, h);
      this.free = free;
    }

    @Override public Image getImage() { return image; }

    @Override public ImageInfo getImageInfo() { return () -> 0; }

    @Override public synchronized void close() {
      if (closed) return;
      closed = true;
      free.release();
    }
  }

  private static final class YuvImage extends Image {
    private final int w, h;
    private final Plane[] planes;

    YuvImage(int[] argb, int w, int h) {
      this.w = w;
      this.h = h;
      byte[] y = new byte[w * h], u = new byte[w * h / 4], v = new byte[w * h / 4];
      for (int row = 0; row < h; row++) {
        for (int col = 0; col < w; col++) {
          int c = argb[row * w + col], r = (c >> 16) & 0xff, g = (c >> 8) & 0xff, b = c & 0xff;
          y[row * w + col] = (byte) ((77 * r + 150 * g + 29 * b) >> 8);
          if (row % 2 == 0 && col % 2 == 0) {
            int i = (row / 2) * (w / 2) + col / 2;
            u[i] = (byte) (((-43 * r - 85 * g + 128 * b) >> 8) + 128);
            v[i] = (byte) (((128 * r - 107 * g - 21 * b) >> 8) + 128);
          }
        }
      }
      planes = new Plane[] {new YuvPlane(y, w), new YuvPlane(u, w / 2), new YuvPlane(v, w / 2)};
    }

    @Override public int getFormat() { return ImageFormat.YUV_420_888; }
    @Override public int getWidth() { return w; }
    @Override public int getHeight() { return h; }
    @Override public long getTimestamp() { return 0; }
    @Override public int getTransform() { return 0; }
    @Override public int getScalingMode() { return 0; }
    @Override public Plane[] getPlanes() { return planes; }
    @Override public void close() {}
  }

  private static final class YuvPlane extends Image.Plane {
    private final byte[] bytes;
    private final int rowStride;

    YuvPlane(byte[] bytes, int rowStride) {
      this.bytes = bytes;
      this.rowStride = rowStride;
    }

    @Override public int getRowStride() { return rowStride; }
    @Override public int getPixelStride() { return 1; }
    @Override public ByteBuffer getBuffer() { return ByteBuffer.wrap(bytes); }
  }
}
