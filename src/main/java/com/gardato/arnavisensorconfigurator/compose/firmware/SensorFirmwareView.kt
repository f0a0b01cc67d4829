/*
 * Runs the screen for loading a .hex firmware image onto a connected BLE sensor over the air. It
 * collects FirmwareUiState from a StateFlow and shows the sensor's address, firmware version and
 * chip type. The user picks a file through the system content picker; before Android 13 the screen
 * first asks for read-storage permission. All device work goes through the callbacks: on entry the
 * screen turns firmware mode on and requests image info, a confirmed dialog starts the load, and
 * on leaving the screen firmware mode is turned off and the current command is cleared. While a
 * load runs, the back button, the file button and the bottom navigation bar are blocked.
 */
package com.gardato.arnavisensorconfigurator.compose.firmware

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.provider.OpenableColumns
import android.widget.Toast
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.gardato.arnavisensorconfigurator.R
import com.gardato.arnavisensorconfigurator.compose.deviceConnection.DeviceConnectionView
import com.gardato.arnavisensorconfigurator.compose.dialog.ConfirmDialogView
import com.gardato.arnavisensorconfigurator.compose.dialog.ErrorDialogView
import com.gardato.arnavisensorconfigurator.data.BleDeviceConnectionState
import com.gardato.arnavisensorconfigurator.enums.OTACommand
import java.util.Locale
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.MutableStateFlow

/**
 * Permissions that are checked before opening the picker only on Android versions below 13
 * (TIRAMISU); from 13 on, the picker is launched without any check.
 */
val STORAGE_PERMISSIONS = arrayOf(
    Manifest.permission.READ_EXTERNAL_STORAGE,
)

/**
 * True only when every entry in STORAGE_PERMISSIONS is granted, which with this one-entry array
 * means READ_EXTERNAL_STORAGE alone.
 */
fun haveStoragePermissions(context: Context): Boolean =
    STORAGE_PERMISSIONS.all { context.checkSelfPermission(it) == PackageManager.PERMISSION_GRANTED }

@Composable
fun SensorFirmwareView(
    firmwareUiState: StateFlow<FirmwareUiState>,
    onGetCurrentImageInfo: () -> Unit,
    onSetFirmwareMode: (Boolean) -> Unit,
    onStartOTALoading: (context: Context, uri: Uri) -> Unit,
    onDismissOTAErrorMessage: () -> Unit,
    onClearOTACurrentCommand: () -> Unit,
    onClearCommandSentFlag: () -> Unit,
    onBackClick: () -> Unit = {},
    navigationBar: @Composable () -> Unit
) {
    // The OTA progress, connection state and command flags come from here, while the picked file
    // and dialog flags are kept locally below; collection follows the lifecycle, so the effects
    // keyed on these fields react only while the screen is active.
    val uiState by firmwareUiState.collectAsStateWithLifecycle()
    val context = LocalContext.current

    var isShowConfirmDialog by remember { mutableStateOf(false) }
    // fileUri and fileName are always set together and cleared together by the picker callback, so
    // a non-null fileName implies a non-null fileUri, which the confirm dialog relies on.
    var fileUri by remember { mutableStateOf<Uri?>(null) }
    var fileName by remember { mutableStateOf<String?>(null) }
    var errorMessage by remember { mutableStateOf<String?>(null) }
    val isStoragePermissionGranted = remember { mutableStateOf(haveStoragePermissions(context)) }

    // GetContent hands back null when the user cancels; in that case nothing changes and any
    // earlier selection is kept.
    val filePickerLauncher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.GetContent()
    ) { uri: Uri? ->
        uri?.let {
            // The check uses the provider's display name, not the URI path, and ignores case, so
            // "sensor.HEX" passes; a failed query yields "Unknown", which is rejected.
            val selectedFileName = getFileNameFromUri(context, it)
            if (selectedFileName.endsWith(".hex", ignoreCase = true)) {
                fileUri = it
                fileName = selectedFileName
            } else {
                // Dropping the earlier selection also disables the load button, and the message is
                // shown by the local ErrorDialogView further down.
                fileUri = null
                fileName = null
                errorMessage = "Выберите файл с расширением .hex" 
            }
        }
    }


    // The result map is ignored and permission is read again with haveStoragePermissions; when it
    // is granted, the picker opens at once, so the user does not have to tap the button a second
    // time.
    val storagePermissionLauncher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.RequestMultiplePermissions()
    ) {
        isStoragePermissionGranted.value = haveStoragePermissions(context)

        if (!isStoragePermissionGranted.value) {
            Toast.makeText(
                context,
                "Необходимо разрешение на чтение файлов",
                Toast.LENGTH_SHORT
            ).show()
        }
        else {
            filePickerLauncher.launch("application/octet-stream")
        }
    }

    Box(
        modifier = Modifier
            .fillMaxSize(),
        contentAlignment = Alignment.TopStart
    ) {
        Scaffold(
            topBar = {
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .background(colorResource(R.color.secondary))
                        .statusBarsPadding()
                        .padding(top = 10.dp, bottom = 10.dp),
                    contentAlignment = Alignment.TopStart
                ) {
                    // Disabled during a load so the screen cannot be left mid-transfer; the icon
                    // is drawn at half alpha to match that disabled state.
                    Button(
                        modifier = Modifier
                            .align(Alignment.CenterStart)
                            .width(50.dp)
                            .height(40.dp),
                        onClick = onBackClick,
                        enabled = !uiState.isOTAFirmwareLoading,
                        colors = ButtonDefaults.buttonColors(
                            containerColor = Color.Transparent,
                            disabledContainerColor = Color.Transparent
                        ),
                        contentPadding = PaddingValues(0.dp)
                    ) {
                        Icon(
                            tint = if (uiState.isOTAFirmwareLoading)
                                colorResource(R.color.green).copy(alpha = 0.5f)
                            else
                                colorResource(R.color.green),
                            imageVector = Icons.AutoMirrored.Filled.ArrowBack,
                            contentDescription = null
                        )
                    }
                    Text(
                        modifier = Modifier
                            .align(Alignment.Center),
                        text = "ПРОШИВКА УСТРОЙСТВА",
                        color = colorResource(R.color.text1),
                        fontSize = 18.sp
                    )
                }
            },
            bottomBar = {
                Box(
                    contentAlignment = Alignment.TopStart
                ) {
                    navigationBar()
                    // Drawn after navigationBar in the same Box, so it lies on top of the bar; its
                    // height is a fixed 80 dp, so it covers only that much of the bar.
                    if (uiState.isOTAFirmwareLoading) {
                        // Overlay that swallows touches on the navigation bar while firmware is loading
                        Box(
                            modifier = Modifier
                                .fillMaxWidth()
                                .height(80.dp)
                                .background(
                                    color = Color.Black.copy(alpha = 0.5f)
                                )
                                .pointerInput(Unit) {
                                    // The loop never ends by itself; pointerInput cancels it when
                                    // the overlay leaves composition, which happens once
                                    // isOTAFirmwareLoading turns false.
                                    awaitPointerEventScope {
                                        while (true) {
                                            awaitPointerEvent().changes.forEach { it.consume() }
                                        }
                                    }
                                }
                        ) {}
                    }
                }
            }
        ) { innerPadding ->
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .background(colorResource(R.color.primary))
                    .padding(
                        top = innerPadding.calculateTopPadding(),
                        bottom = innerPadding.calculateBottomPadding()
                    ),
                contentAlignment = Alignment.TopStart
            ) {
                // The 500 dp width limit combined with TopCenter keeps the content in a centred
                // column on wide screens.
                Column(
                    modifier = Modifier
                        .verticalScroll(rememberScrollState())
                        .align(Alignment.TopCenter)
                        .widthIn(max = 500.dp)
                        .padding(horizontal = 15.dp),
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    Column(
                        horizontalAlignment = Alignment.CenterHorizontally
                    ) {

                        Spacer(modifier = Modifier.height(25.dp))
                        Column(
                            modifier = Modifier
                                .clip(MaterialTheme.shapes.medium)
                                .background(colorResource(R.color.primary_light))
                                .padding(15.dp)
                        ) {

                            Row {
                                Text(
                                    text = "MAC",
                                    color = colorResource(R.color.text1)
                                )
                                Spacer(Modifier.weight(1f))
                                Text(
                                    text = uiState.sensorAddress,
                                    color = colorResource(R.color.text1)
                                )
                            }

                            Row {
                                Text(
                                    text = "Версия ПО",
                                    color = colorResource(R.color.text1)
                                )
                                Spacer(Modifier.weight(1f))
                                // Locale.US fixes the decimal point, so a version of 2.0 shows as
                                // "2.0" even where the locale would print "2,0".
                                Text(
                                    text = String.format(Locale.US, "%.1f", uiState.sensorFwValue),
                                    color = colorResource(R.color.text1)
                                )
                            }

                            Row {
                                Text(
                                    text = "Тип чипа",
                                    color = colorResource(R.color.text1)
                                )
                                Spacer(Modifier.weight(1f))
                                Text(
                                    text = uiState.OTAChipType,
                                    color = colorResource(R.color.text1)
                                )
                            }
                        }

                        Spacer(modifier = Modifier.height(25.dp))
                        Row(
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            Text(
                                text = fileName ?: "Файл не выбран",
                                color = colorResource(R.color.text1)
                            )
                            Spacer(Modifier.weight(1f))
                            Button(
                                onClick = {
                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                                        filePickerLauncher.launch("application/octet-stream")
                                    } else if (!haveStoragePermissions(context)) {
                                        storagePermissionLauncher.launch(STORAGE_PERMISSIONS)
                                    } else {
                                        filePickerLauncher.launch("*/*")
                                    }
                                },
                                enabled = !uiState.isOTAFirmwareLoading,
                                shape = MaterialTheme.shapes.small,
                                colors = ButtonDefaults.buttonColors(
                                    containerColor = colorResource(R.color.blue),
                                    disabledContainerColor = colorResource(R.color.primary_variant)
                                ),
                                contentPadding = PaddingValues(horizontal = 15.dp, vertical = 10.dp)
                            ) {
                                Text(
                                    text = "Выбрать файл",
                                    color = colorResource(R.color.text1)
                                )
                            }
                        }

                        Spacer(modifier = Modifier.height(30.dp))
                        // Enabled only when a file has been picked, no load is running, and both
                        // chip and image type differ from the literal "Unknown"; a click opens the
                        // confirm dialog rather than starting the load.
                        Button(
                            modifier = Modifier
                                .widthIn(max = 290.dp)
                                .fillMaxWidth(),
                            onClick = { isShowConfirmDialog = true },
                            enabled = fileName != null
                                    && !uiState.isOTAFirmwareLoading
                                    && uiState.OTAChipType != "Unknown"
                                    && uiState.OTAImageType != "Unknown",
                            shape = MaterialTheme.shapes.small,
                            colors = ButtonDefaults.buttonColors(
                                containerColor = colorResource(R.color.blue),
                                disabledContainerColor = colorResource(R.color.primary_variant)
                            ),
                            contentPadding = PaddingValues(horizontal = 10.dp, vertical = 13.dp)
                        ) {
                            // The label follows OTACurrentCommand; for example, during PROGRAM
                            // with progress 42 it reads "загрузка: 42", and after END the effect
                            // below clears the command two seconds later, which brings back
                            // "Загрузить".
                            Text(
                                text = when (uiState.OTACurrentCommand) {
                                    OTACommand.ERASE -> "очистка"
                                    OTACommand.PROGRAM -> "загрузка: ${uiState.OTAFirmwareLoadingProgress}"
                                    OTACommand.PROGRAM_VERIFY -> "проверка: ${uiState.OTAFirmwareLoadingProgress}"
                                    OTACommand.END -> "завершено"
                                    else -> "Загрузить"
                                },
                                color = colorResource(R.color.text1),
                                fontSize = 15.sp
                            )
                        }
                    }
                }
            }
        }
        // Placed after the Scaffold inside the outer Box, so the dialogs draw above the screen;
        // both error dialogs can be open at once, and each one closes through its own path: local
        // state or onDismissOTAErrorMessage.
        Column {
            errorMessage?.let {
                ErrorDialogView(
                    errorText = it,
                    onCloseEvent = {
                        errorMessage = null
                    }
                )
            }
            uiState.OTAErrorMessage?.let {
                ErrorDialogView(
                    errorText = it,
                    onCloseEvent = onDismissOTAErrorMessage
                )
            }

            if (isShowConfirmDialog) {
                // onConfirmEvent dereferences fileUri with !!, relying on the load button being
                // enabled only when fileName, and so fileUri, is set.
                ConfirmDialogView(
                    onCloseEvent = {
                        isShowConfirmDialog = false
                    },
                    onConfirmEvent = {
                        isShowConfirmDialog = false
                        onStartOTALoading(context, fileUri!!)
                    },
                    text = "Вы уверены, что хотите загрузить прошивку?"
                )
            }
        }

        // While reconnecting, the connection view covers the screen; onClearOTACurrentCommand is
        // called during composition, so it runs on every recomposition in this state, not just
        // once.
        if (uiState.connectionState == BleDeviceConnectionState.CONNECTING) {
            onClearOTACurrentCommand()
            DeviceConnectionView(
                isSecondStep = uiState.isRequestServices,
                onBackClick = onBackClick
            )
        }
    }

    // Keyed on connectionState, so image info is requested again each time the state becomes
    // CONNECTED, for example after a reconnect.
    LaunchedEffect(uiState.connectionState) {
        if (uiState.connectionState == BleDeviceConnectionState.CONNECTED)
            onGetCurrentImageInfo()
    }

    // The 2000 ms delay keeps "завершено" on the button; if the command changes before the delay
    // ends, the effect restarts and this clear is skipped.
    LaunchedEffect(uiState.OTACurrentCommand) {
        if (uiState.OTACurrentCommand == OTACommand.END) {
            delay(2000)
            onClearOTACurrentCommand()
        }
    }

    // isCommandSent has three states: null means nothing to report, while true and false each show
    // a toast and then call onClearCommandSentFlag, so each result is announced only once.
    LaunchedEffect(uiState.isCommandSent) {
        if (uiState.isCommandSent == true) {
            Toast.makeText(
                context,
                "Команда отправлена",
                Toast.LENGTH_SHORT
            ).show()
            onClearCommandSentFlag()
        } else if (uiState.isCommandSent == false) {
            Toast.makeText(
                context,
                "Не удалось отправить команду",
                Toast.LENGTH_SHORT
            ).show()
            onClearCommandSentFlag()
        }
    }

    // Keyed on Unit, so it runs once each time the screen enters composition; onDispose reverses
    // the mode switch and clears the command when the screen leaves.
    DisposableEffect(Unit) {
        onSetFirmwareMode(true)

        onGetCurrentImageInfo()

        onDispose {
            onSetFirmwareMode(false)
            onClearOTACurrentCommand()
        }
    }

    // Обработка кнопки «Назад» устройства
    BackHandler {
        // The back press is still consumed during a load, so it is simply ignored rather than
        // passed on to the system.
        if (!uiState.isOTAFirmwareLoading)
            onBackClick()
    }
}

/**
 * Reads DISPLAY_NAME from the first row of the content query; returns "Unknown" when the cursor is
 * null, has no rows, or holds a null name, and getColumnIndexOrThrow throws if the provider lacks
 * that column.
 */
private fun getFileNameFromUri(context: Context, uri: Uri): String {
    var name: String? = null
    val cursor = context.contentResolver.query(uri, null, null, null, null)
    cursor?.use {
        if (it.moveToFirst()) {
            val nameIndex = it.getColumnIndexOrThrow(OpenableColumns.DISPLAY_NAME)
            name = it.getString(nameIndex)
        }
    }
    return name ?: "Unknown"
}

/**
 * Renders the screen with a default FirmwareUiState and no-op callbacks; 1080×2400 px at 440 dpi
 * comes to about 393×873 dp.
 */
@Preview(
    showSystemUi = true,
    device = "spec:width=1080px,height=2400px,dpi=440,isRound=false,orientation=portrait")
@Composable
fun SensorFirmwareViewPreview() {
    SensorFirmwareView(
        firmwareUiState = MutableStateFlow(FirmwareUiState()),
        onGetCurrentImageInfo = {},
        onSetFirmwareMode = {  },
        onStartOTALoading = { _, _ ->  },
        onDismissOTAErrorMessage = {},
        onClearOTACurrentCommand = {},
        onClearCommandSentFlag = {},
        navigationBar = {}
    )
}
