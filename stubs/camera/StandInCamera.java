// A stand-in for the phone's back camera under Robolectric: CameraX's ProcessCameraProvider is shadowed so that
// binding an ImageAnalysis starts handing its analyzer YUV_420_888 frames of a picture the host shows the camera
// (a QR label held in front of the lens); unbindAll stops it. No preview image is drawn. With ShadowBarcodeScanning
// (ML Kit's detector) it is registered in src/test/resources/robolectric.properties: shadows=ShadowProcessCameraProvider,
// ShadowProcessCameraProvider$ShadowCompanion, ShadowBarcodeScanning; instrumentedPackages=androidx.camera.lifecycle,
// com.google.mlkit.vision.barcode (Robolectric shadows a library class only in an instrumented package).
package com.gardato.arnavisensorconfigurator.stubs.camera;

import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.media.Image;
import androidx.camera.core.ImageAnalysis;
import androidx.camera.core.ImageInfo;
import androidx.camera.core.ImageProxy;
import androidx.camera.core.impl.TagBundle;
import androidx.camera.core.impl.utils.ExifData;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.concurrent.Executor;
import javax.imageio.ImageIO;
import org.robolectric.util.ReflectionHelpers;

public final class StandInCamera {
  private static final long FRAME_INTERVAL_MS = 100;

  private static volatile byte[] luminance;
  private static volatile int width;
  private static volatile int height;
  private static Thread pump;

  private StandInCamera() {}

  /** Puts a picture in front of the camera; null takes it away. */
  public static synchronized void showPicture(BufferedImage picture) {
    if (picture == null) {
      luminance = null;
      return;
    }
    int w = picture.getWidth();
    int h = picture.getHeight();
    byte[] y = new byte[w * h];
    for (int row = 0; row < h; row++) {
      for (int col = 0; col < w; col++) {
        int rgb = picture.getRGB(col, row);
        int r = (rgb >> 16) & 0xff, g = (rgb >> 8) & 0xff, b = rgb & 0xff;
        y[row * w + col] = (byte) ((299 * r + 587 * g + 114 * b) / 1000);
      }
    }
    width = w;
    height = h;
    luminance = y;
  }

  /** A picture file (PNG, JPEG, ...) in front of the camera; null takes it away. */
  public static void showPicture(File file) throws IOException {
    if (file == null) {
      showPicture((BufferedImage) null);
      return;
    }
    BufferedImage picture = ImageIO.read(file);
    if (picture == null) throw new IOException("Not a picture: " + file);
    showPicture(picture);
  }

  /** Called when CameraX binds use cases: frames go to the analyzer the ImageAnalysis holds. */
  static synchronized void bind(ImageAnalysis analysis) {
    Executor executor = ReflectionHelpers.getField(analysis, "mSubscribedAnalyzerExecutor");
    ImageAnalysis.Analyzer analyzer = ReflectionHelpers.getField(analysis, "mSubscribedAnalyzer");
    if (executor == null || analyzer == null) return;
    unbindAll();
    Thread thread = new Thread(() -> run(executor, analyzer), "stand-in-camera");
    thread.setDaemon(true);
    pump = thread;
    thread.start();
  }

  static synchronized void unbindAll() {
    if (pump != null) pump.interrupt();
    pump = null;
  }

  /** Keep-only-latest: the next frame is handed over only once the analyzer closed the previous one. */
  private static void run(Executor executor, ImageAnalysis.Analyzer analyzer) {
    Object closed = new Object();
    boolean[] busy = {false};
    try {
      while (!Thread.currentThread().isInterrupted()) {
        Thread.sleep(FRAME_INTERVAL_MS);
        byte[] y = luminance;
        synchronized (closed) {
          if (y == null || busy[0]) continue;
          busy[0] = true;
        }
        Frame frame = new Frame(y, width, height, System.nanoTime(), () -> {
          synchronized (closed) {
            busy[0] = false;
          }
        });
        executor.execute(() -> analyzer.analyze(frame));
      }
    } catch (InterruptedException | java.util.concurrent.RejectedExecutionException e) {
      // unbound, or the analyzer's executor was shut down
    }
  }

  /** One camera frame as CameraX hands it to an analyzer. */
  private static final class Frame implements ImageProxy, ImageInfo {
    private final FrameImage image;
    private final Runnable onClose;
    private Rect cropRect;

    Frame(byte[] y, int w, int h, long timestamp, Runnable onClose) {
      this.image = new FrameImage(y, w, h, timestamp);
      this.onClose = onClose;
      this.cropRect = new Rect(0, 0, w, h);
    }

    @Override public void close() { onClose.run(); }
    @Override public Rect getCropRect() { return cropRect; }
    @Override public void setCropRect(Rect rect) { cropRect = rect; }
    @Override public int getFormat() { return ImageFormat.YUV_420_888; }
    @Override public int getHeight() { return image.getHeight(); }
    @Override public int getWidth() { return image.getWidth(); }
    @Override public ImageProxy.PlaneProxy[] getPlanes() { throw new UnsupportedOperationException(); }
    @Override public ImageInfo getImageInfo() { return this; }
    @Override public Image getImage() { return image; }
    @Override public TagBundle getTagBundle() { return TagBundle.emptyBundle(); }
    @Override public long getTimestamp() { return image.getTimestamp(); }
    @Override public int getRotationDegrees() { return 0; }
    @Override public void populateExifData(ExifData.Builder builder) {}
  }

  /** The frame's media image: the picture's luminance as the Y plane, neutral chroma. */
  private static final class FrameImage extends Image {
    private final int w;
    private final int h;
    private final long timestamp;
    private final Image.Plane[] planes;

    FrameImage(byte[] y, int w, int h, long timestamp) {
      this.w = w;
      this.h = h;
      this.timestamp = timestamp;
      int cw = (w + 1) / 2;
      byte[] chroma = new byte[cw * ((h + 1) / 2)];
      java.util.Arrays.fill(chroma, (byte) 128);
      this.planes = new Image.Plane[] {new FramePlane(y, w), new FramePlane(chroma, cw), new FramePlane(chroma, cw)};
    }

    @Override public int getFormat() { return ImageFormat.YUV_420_888; }
    @Override public int getWidth() { return w; }
    @Override public int getHeight() { return h; }
    @Override public long getTimestamp() { return timestamp; }
    @Override public int getTransform() { return 0; }
    @Override public int getScalingMode() { return 0; }
    @Override public Image.Plane[] getPlanes() { return planes; }
    @Override public void close() {}
  }

  private static final class FramePlane extends Image.Plane {
    private final byte[] bytes;
    private final int rowStride;

    FramePlane(byte[] bytes, int rowStride) {
      this.bytes = bytes;
      this.rowStride = rowStride;
    }

    @Override public int getRowStride() { return rowStride; }
    @Override public int getPixelStride() { return 1; }
    @Override public ByteBuffer getBuffer() { return ByteBuffer.wrap(bytes); }
  }
}
