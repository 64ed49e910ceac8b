/*
 * Stand-in for CameraX (no camera device exists here): the use case that hands
 * camera frames to an analyzer on its executor.
 */
package androidx.camera.core;

import java.util.concurrent.Executor;

public final class ImageAnalysis extends UseCase {
  public static final int STRATEGY_KEEP_ONLY_LATEST = 0;

  private volatile Executor executor;
  private volatile Analyzer analyzer;

  private ImageAnalysis() {}

  public void setAnalyzer(Executor executor, Analyzer analyzer) {
    this.executor = executor;
    this.analyzer = analyzer;
  }

  public Executor getExecutor() { return executor; }

  public Analyzer getAnalyzer() { return analyzer; }

  public interface Analyzer {
    void analyze(ImageProxy image);
  }

  public static final class Builder {
    /** Only STRATEGY_KEEP_ONLY_LATEST is known: the next frame waits until the last is closed. */
    public Builder setBackpressureStrategy(int strategy) { return this; }

    public ImageAnalysis build() { return new ImageAnalysis(); }
  }
}
