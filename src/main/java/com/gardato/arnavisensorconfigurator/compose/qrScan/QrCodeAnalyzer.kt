/*
 * Feeds camera analysis frames to an ML Kit scanner that only looks for QR codes, and hands the
 * first decoded raw value to onQrCode. Each path through analyze ends by closing the frame, either
 * at once or when the scan task completes, so the camera can deliver the next frame.
 */
package com.gardato.arnavisensorconfigurator.compose.qrScan

import androidx.camera.core.ImageAnalysis
import androidx.camera.core.ImageProxy
import com.google.mlkit.vision.barcode.BarcodeScannerOptions
import com.google.mlkit.vision.barcode.BarcodeScanning
import com.google.mlkit.vision.barcode.common.Barcode
import com.google.mlkit.vision.common.InputImage

internal class QrCodeAnalyzer(
    private val onQrCode: (String) -> Unit,
) : ImageAnalysis.Analyzer {

    private val scanner = BarcodeScanning.getClient(
        BarcodeScannerOptions.Builder()
            .setBarcodeFormats(Barcode.FORMAT_QR_CODE)
            .build()
    )

    @Volatile
    private var isClosed = false

    @androidx.annotation.OptIn(androidx.camera.core.ExperimentalGetImage::class)
    override fun analyze(image: ImageProxy) {
        val mediaImage = image.image
        // Frames that arrive after close() and frames with no media image are released without
        // being scanned.
        if (isClosed || mediaImage == null) {
            image.close()
            return
        }

        try {
            val input = InputImage.fromMediaImage(mediaImage, image.imageInfo.rotationDegrees)
            scanner.process(input)
                .addOnSuccessListener { barcodes ->
                    val value = barcodes.firstNotNullOfOrNull { it.rawValue }
                    // The first barcode with a non-null raw value wins. The callback can fire
                    // again for the same code on later frames.
                    if (value != null) onQrCode(value)
                }
                .addOnCompleteListener { image.close() }
        } catch (e: Exception) {
            image.close()
        }
    }

    fun close() {
        // The flag is set before the scanner closes, so frames that check it afterwards never
        // reach the closed scanner.
        isClosed = true
        scanner.close()
    }
}
