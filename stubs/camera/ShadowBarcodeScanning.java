// A stand-in for ML Kit's on-device barcode detector (native code with no JVM build) under Robolectric: the scanner
// it hands out decodes QR codes in the Y plane of each frame with ZXing and reports them as ML Kit barcodes.
package com.gardato.arnavisensorconfigurator.stubs.camera;

import android.media.Image;
import com.google.android.gms.tasks.Tasks;
import com.google.mlkit.common.internal.CommonComponentRegistrar;
import com.google.mlkit.common.sdkinternal.MlKitContext;
import com.google.mlkit.vision.barcode.BarcodeScanner;
import com.google.mlkit.vision.barcode.BarcodeScannerOptions;
import com.google.mlkit.vision.barcode.BarcodeScanning;
import com.google.mlkit.vision.barcode.common.Barcode;
import com.google.mlkit.vision.barcode.common.internal.BarcodeSource;
import com.google.mlkit.vision.common.InputImage;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import java.lang.reflect.Proxy;
import java.nio.ByteBuffer;
import java.util.Collections;
import java.util.List;
import org.robolectric.annotation.Implementation;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implements;

@Implements(BarcodeScanning.class)
public class ShadowBarcodeScanning {

  @Implementation
  protected static BarcodeScanner getClient(BarcodeScannerOptions options) {
    // What ML Kit's init provider does at app start on a phone (the library manifests are not merged here).
    MlKitContext.initializeIfNeeded(
        RuntimeEnvironment.getApplication(), Collections.singletonList(new CommonComponentRegistrar()));
    return (BarcodeScanner) Proxy.newProxyInstance(
        BarcodeScanner.class.getClassLoader(),
        new Class<?>[] {BarcodeScanner.class},
        (proxy, method, args) -> {
          switch (method.getName()) {
            case "process":
              if (args.length == 1 && args[0] instanceof InputImage) {
                return Tasks.forResult(decode(((InputImage) args[0]).getMediaImage()));
              }
              break;
            case "close":
              return null;
            case "hashCode":
              return System.identityHashCode(proxy);
            case "equals":
              return proxy == args[0];
            case "toString":
              return "stand-in barcode scanner";
            default:
              break;
          }
          throw new UnsupportedOperationException("Stand-in barcode scanner: " + method.getName());
        });
  }

  private static List<Barcode> decode(Image image) {
    Image.Plane y = image.getPlanes()[0];
    ByteBuffer buffer = y.getBuffer();
    byte[] bytes = new byte[buffer.remaining()];
    buffer.get(bytes);
    PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(
        bytes, y.getRowStride(), image.getHeight(), 0, 0, image.getWidth(), image.getHeight(), false);
    try {
      Result result = new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(source)));
      return Collections.singletonList(new Barcode(barcodeSource(result.getText())));
    } catch (ReaderException e) {
      return Collections.emptyList();
    }
  }

  /** What ML Kit's Barcode reads of a found code: its text and format; no geometry. */
  private static BarcodeSource barcodeSource(String text) {
    return (BarcodeSource) Proxy.newProxyInstance(
        BarcodeSource.class.getClassLoader(),
        new Class<?>[] {BarcodeSource.class},
        (proxy, method, args) -> {
          switch (method.getName()) {
            case "getRawValue":
            case "getDisplayValue":
              return text;
            case "getFormat":
              return Barcode.FORMAT_QR_CODE;
            case "getBoundingBox":
            case "getCornerPoints":
              return null;
            default:
              throw new UnsupportedOperationException("Stand-in barcode: " + method.getName());
          }
        });
  }
}
