/*
 * Shows a full-screen QR scanning screen that asks for camera permission and, once it is granted,
 * puts a live back-camera preview with image analysis under a darkened overlay, along with a
 * header, a hint and an error banner. Text decoded from each frame goes from the analyzer through
 * CameraPreview's onQrCode callback into QrScanView. QrScanView parses the text with QrLink,
 * resolves the MAC to a Bluetooth device and reports it through onSensorScanned; any failure is
 * shown as a red message instead. The camera is bound to the composition's lifecycle owner inside
 * a DisposableEffect, and its onDispose releases the provider, the analyzer and the executor.
 */
package com.gardato.arnavisensorconfigurator.compose.qrScan

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.util.Log
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.Preview
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.view.PreviewView
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.systemBars
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.tooling.preview.Preview as ComposePreview
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.content.ContextCompat
import com.gardato.arnavisensorconfigurator.R
import com.gardato.arnavisensorconfigurator.data.BleDeviceData
import com.gardato.arnavisensorconfigurator.data.BleDeviceType
import com.gardato.arnavisensorconfigurator.qr.QrLink
import com.gardato.arnavisensorconfigurator.qr.QrLinkResult
import com.gardato.arnavisensorconfigurator.service.AppInfoService
import com.gardato.arnavisensorconfigurator.service.UtilsService
import com.gardato.arnavisensorconfigurator.ui.theme.ArnaviSensorConfiguratorTheme
import java.util.concurrent.Executors

/**
 * Shared by haveCameraPermissions and both launcher.launch calls, so the check and the request
 * always cover the same set.
 */
val CAMERA_PERMISSIONS = arrayOf(Manifest.permission.CAMERA)

/**
 * Returns true only when every entry is granted; with the single-entry array this is simply the
 * camera check.
 */
fun haveCameraPermissions(context: Context): Boolean {
    return CAMERA_PERMISSIONS.all {
        context.checkSelfPermission(it) == PackageManager.PERMISSION_GRANTED
    }
}

@Composable
fun QrScanView(
    onBackClick: () -> Unit = {},
    onSensorScanned: (BleDeviceData, BleDeviceType) -> Unit = { _, _ -> }
) {
    val context = LocalContext.current
    // Seeded from the current grant so a user who already allowed the camera sees the preview on
    // first composition; after that it changes only in the launcher callback.
    var isCameraPermissionGranted by remember { mutableStateOf(haveCameraPermissions(context)) }
    // Latches after the first resolved device so that later frames showing the same code do not
    // call onSensorScanned again; it is never reset while this composition lives.
    var isHandled by remember { mutableStateOf(false) }
    // Null hides the red banner. It is cleared only on a successful scan, so a failure message
    // stays on screen until then or until another error replaces it.
    var errorMessage by remember { mutableStateOf<String?>(null) }

    // The returned map is ignored and the grant is re-read from the system, so the state follows
    // the real permission status.
    val launcher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.RequestMultiplePermissions(),
        onResult = { isCameraPermissionGranted = haveCameraPermissions(context) }
    )

    // Keyed on Unit, so the prompt runs once when the screen enters composition and not on
    // recompositions; after a denial, the button below can ask again.
    LaunchedEffect(Unit) {
        if (!haveCameraPermissions(context)) launcher.launch(CAMERA_PERMISSIONS)
    }

    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(colorResource(R.color.primary)),
        contentAlignment = Alignment.TopStart
    ) {
        // CameraPreview is composed only after permission is granted, so its DisposableEffect
        // never tries to bind the camera without it.
        if (isCameraPermissionGranted) {
            CameraPreview(
                modifier = Modifier.fillMaxSize(),
                onQrCode = { qrText ->
                    // Only the first successfully resolved code is passed on
                    if (!isHandled) {
                        // Failure carries its own message to display; Success carries the mac and
                        // the sensor type used below.
                        val result = QrLink.parse(qrText)

                        when (result) {
                            is QrLinkResult.Failure -> errorMessage = result.message
                            is QrLinkResult.Success -> {
                                // If getRemoteDevice returns null, the Bluetooth error is shown
                                // and isHandled stays false, so the next frame with the code is
                                // tried again.
                                val device = UtilsService.getRemoteDevice(context, result.mac)
                                if (device == null) {
                                    errorMessage = "Bluetooth недоступен"
                                } else {
                                    // Set before onSensorScanned is invoked so that every later
                                    // onQrCode call is ignored. The device is wrapped with an
                                    // empty byte array as BleDeviceData's second argument.
                                    isHandled = true
                                    errorMessage = null
                                    onSensorScanned(BleDeviceData(device, byteArrayOf()), result.type)
                                }
                            }
                        }
                    }
                },
                onError = { errorMessage = it }
            )

            // Declared after CameraPreview inside the Box, so the veil and frame are drawn on top
            // of the camera image.
            ScannerFrame(modifier = Modifier.fillMaxSize())
        }

        // Covers the whole Box but is padded by the system bar insets, so the header and messages
        // avoid the status and navigation bars while the preview and overlay stay edge to edge.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .windowInsetsPadding(WindowInsets.systemBars),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(10.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.Start
            ) {
                // A transparent 40dp square with zero content padding, so only the icon shows as
                // the back control.
                Button(
                    onClick = { onBackClick() },
                    modifier = Modifier
                        .width(40.dp)
                        .height(40.dp),
                    colors = ButtonDefaults.buttonColors(containerColor = Color.Transparent),
                    contentPadding = PaddingValues(0.dp)
                ) {
                    Icon(
                        painter = painterResource(R.drawable.keyboard_backspace),
                        contentDescription = null,
                        tint = colorResource(R.color.text1)
                    )
                }
                Text(
                    text = "Подключение по QR-коду",
                    modifier = Modifier.padding(start = 10.dp),
                    color = colorResource(R.color.text1),
                    fontSize = 18.sp
                )
            }

            // The weighted column takes the remaining height and centres the explanation and the
            // retry button.
            if (!isCameraPermissionGranted) {
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .weight(1f)
                        .padding(horizontal = 10.dp),
                    verticalArrangement = Arrangement.Center,
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    Text(
                        text = "Для сканирования QR-кода необходимо предоставить доступ к камере",
                        color = colorResource(R.color.text1),
                        fontSize = 18.sp,
                        textAlign = TextAlign.Center
                    )
                    Spacer(Modifier.size(10.dp))
                    Button(
                        onClick = { launcher.launch(CAMERA_PERMISSIONS) },
                        modifier = Modifier.width(200.dp),
                        shape = MaterialTheme.shapes.small,
                        colors = ButtonDefaults.buttonColors(
                            containerColor = colorResource(R.color.blue),
                            contentColor = colorResource(R.color.text1)
                        ),
                        contentPadding = PaddingValues(start = 15.dp, end = 15.dp)
                    ) {
                        Text("Разрешить доступ к камере")
                    }
                }
            } else {
                // The weighted spacer pushes the hint, and any error banner after it, to the
                // bottom of the screen.
                Spacer(Modifier.weight(1f))
                Text(
                    text = "Наведите камеру на QR-код датчика",
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 20.dp),
                    color = Color.White,
                    fontSize = 17.sp,
                    textAlign = TextAlign.Center
                )
            }

            // The first padding insets the red box from the screen edges and the second spaces the
            // text inside it, because the background is applied between them.
            errorMessage?.let {
                Spacer(Modifier.size(10.dp))
                Text(
                    text = it,
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 10.dp)
                        .clip(RoundedCornerShape(3.dp))
                        .background(colorResource(R.color.red))
                        .padding(10.dp),
                    color = Color.White,
                    fontSize = 15.sp,
                    textAlign = TextAlign.Center
                )
            }
            Spacer(Modifier.size(20.dp))
        }
    }
}

/**
 * Hosts a PreviewView and binds Preview and ImageAnalysis use cases to the back camera once the
 * process camera provider is ready. Camera errors reach the parent through onError, and frames are
 * passed to a QrCodeAnalyzer whose callback forwards to onQrCode. The view, the executor and the
 * analyzer are remembered across recompositions, and the effect's onDispose unbinds and releases
 * them.
 */
@Composable
private fun CameraPreview(
    modifier: Modifier = Modifier,
    onQrCode: (String) -> Unit = {},
    onError: (String) -> Unit = {}
) {
    val context = LocalContext.current
    val lifecycleOwner = LocalLifecycleOwner.current
    // The analyzer and the camera listener are created only once, so these wrappers make them call
    // the latest lambdas passed in by the parent.
    val currentOnQrCode by rememberUpdatedState(onQrCode)
    val currentOnError by rememberUpdatedState(onError)

    // Remembered so that AndroidView shows the same view whose surfaceProvider is handed to
    // Preview below; FILL_CENTER crops the image to fill the view.
    val previewView = remember {
        PreviewView(context).apply {
            scaleType = PreviewView.ScaleType.FILL_CENTER
            implementationMode = PreviewView.ImplementationMode.COMPATIBLE
        }
    }
    // Analysis runs on this single thread, which is shut down in onDispose.
    val cameraExecutor = remember { Executors.newSingleThreadExecutor() }
    // Created once per composition; closed in onDispose.
    val analyzer = remember { QrCodeAnalyzer { currentOnQrCode(it) } }

    // Keyed on lifecycleOwner, so a new owner disposes the old binding and binds the camera again
    // to the new one.
    DisposableEffect(lifecycleOwner) {
        val cameraProviderFuture = ProcessCameraProvider.getInstance(context)
        var cameraProvider: ProcessCameraProvider? = null
        // Captured by both the listener and onDispose; it stops a listener that fires after
        // teardown from binding the camera.
        var disposed = false

        // The listener runs on the main executor, which bindToLifecycle needs.
        cameraProviderFuture.addListener({
            if (disposed) return@addListener
            try {
                // By the time the listener runs the future is complete, so get() returns at once
                // or throws the failure into the catch below.
                val provider = cameraProviderFuture.get()
                cameraProvider = provider
                val preview = Preview.Builder().build().also {
                    it.setSurfaceProvider(previewView.surfaceProvider)
                }
                // KEEP_ONLY_LATEST drops frames while the analyzer is busy, so analysis never
                // queues behind the live preview.
                val imageAnalysis = ImageAnalysis.Builder()
                    .setBackpressureStrategy(ImageAnalysis.STRATEGY_KEEP_ONLY_LATEST)
                    .build()
                    .also { it.setAnalyzer(cameraExecutor, analyzer) }

                // Clears any use cases still bound on the shared provider before these two are
                // bound.
                provider.unbindAll()
                provider.bindToLifecycle(
                    lifecycleOwner,
                    CameraSelector.DEFAULT_BACK_CAMERA,
                    preview,
                    imageAnalysis
                )
            } catch (e: Exception) {
                // The stack trace is logged only in debug builds; the user always gets the fixed
                // message through onError.
                if (AppInfoService.isDebug) Log.e(AppInfoService.applicationId, "camera start failed", e)
                currentOnError("Не удалось запустить камеру")
            }
        }, ContextCompat.getMainExecutor(context))

        // Setting disposed first stops a pending listener from binding after teardown; if the
        // listener has not run yet, cameraProvider is null and nothing is unbound.
        onDispose {
            disposed = true
            cameraProvider?.unbindAll()
            analyzer.close()
            cameraExecutor.shutdown()
        }
    }

    AndroidView(
        factory = { previewView },
        modifier = modifier
    )
}

/**
 * Darkens everything outside a centred square that is 70% of the shorter side, then outlines the
 * square. For example, on a 1080x1920 canvas: frameSize 756, left 162, top 582. The veil bands are
 * the top 1080x582, the bottom 1080x582 from y 1338, the left 162x756 and the right 162x756 from x
 * 918.
 */
@Composable
private fun ScannerFrame(modifier: Modifier = Modifier) {
    val stroke = colorResource(R.color.blue)
    Canvas(modifier = modifier) {
        val frameSize = minOf(size.width, size.height) * 0.7f
        val left = (size.width - frameSize) / 2f
        val top = (size.height - frameSize) / 2f

        val veil = Color.Black.copy(alpha = 0.55f)
        // The four rectangles tile the area outside the window without overlapping, so the veil's
        // alpha is never stacked.
        drawRect(veil, size = Size(size.width, top))
        drawRect(veil, topLeft = Offset(0f, top + frameSize), size = Size(size.width, size.height - top - frameSize))
        drawRect(veil, topLeft = Offset(0f, top), size = Size(left, frameSize))
        drawRect(veil, topLeft = Offset(left + frameSize, top), size = Size(size.width - left - frameSize, frameSize))

        // The outline sits exactly on the window's edges, in the blue colour read before the
        // Canvas block.
        drawRoundRect(
            color = stroke,
            topLeft = Offset(left, top),
            size = Size(frameSize, frameSize),
            cornerRadius = CornerRadius(12.dp.toPx()),
            style = Stroke(width = 3.dp.toPx())
        )
    }
}

/**
 * Renders the screen inside the app theme with QrScanView's default no-op callbacks.
 */
@ComposePreview
@Composable
fun QrScanViewPreview(){
    ArnaviSensorConfiguratorTheme {
        QrScanView()
    }
}
