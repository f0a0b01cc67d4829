/*
 * Compose screen that allows a BLE device scan only when all BLE permissions are granted,
 * Bluetooth is on and location is on. It shows a prompt for the first unmet condition, or the list
 * of discovered devices once all three hold. Local flags track those conditions and whether the
 * screen is started. A LaunchedEffect keyed on the flags starts the view model's search whenever
 * all conditions hold and no search is running. A broadcast receiver updates the radio flags and
 * stops the search when a radio turns off. Choosing a device, or the QR action, stops the search
 * before the caller's callback runs.
 */
package com.gardato.arnavisensorconfigurator.compose.findDevice

import android.bluetooth.BluetoothAdapter
import android.content.Intent
import android.content.IntentFilter
import android.location.LocationManager
import android.provider.Settings
import androidx.activity.compose.LocalActivity
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.tooling.preview.Preview
import androidx.core.content.ContextCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LifecycleEventEffect
import com.gardato.arnavisensorconfigurator.data.BleDeviceData
import com.gardato.arnavisensorconfigurator.receiver.BluetoothLocationReceiver
import com.gardato.arnavisensorconfigurator.service.UserLocationService
import com.gardato.arnavisensorconfigurator.service.UtilsService
import com.gardato.arnavisensorconfigurator.state.FindDeviceViewState
import com.gardato.arnavisensorconfigurator.ui.theme.ArnaviSensorConfiguratorTheme
import com.gardato.arnavisensorconfigurator.update.UpdateCoordinator

@Composable
fun FindDeviceView(
    viewModel: FindDeviceViewModel?,
    showUpdateCheck: Boolean,
    onHlsClick: (device: BleDeviceData) -> Unit = {},
    onBgsClick: (device: BleDeviceData) -> Unit = {},
    onBlsClick: (device: BleDeviceData) -> Unit = {},
    onBrsClick: (device: BleDeviceData) -> Unit = {},
    onBtsClick: (device: BleDeviceData) -> Unit = {},
    onBasClick: (device: BleDeviceData) -> Unit = {},
    onQrClick: () -> Unit = {},
) {
    // With a null view model, as in the preview, this is a fixed default FindDeviceViewState, and
    // every viewModel call below does nothing.
    val uiState = viewModel?.uiState?.collectAsState() ?: mutableStateOf(FindDeviceViewState())

    // The hosting Activity is preferred over the plain composition context, so that the
    // startActivity calls below start from an Activity.
    val context = LocalActivity.current ?: LocalContext.current

    // These three flags are read once on first composition. Afterwards they change only through
    // the receiver callbacks and the permission result callback.
    var isBluetoothEnabled by remember { mutableStateOf(UtilsService.isBluetoothEnabled(context)) }
    var isLocationEnabled by remember { mutableStateOf(UtilsService.isLocationEnabled(context)) }
    var isAllPermissionsGranted by remember { mutableStateOf(haveAllPermissions(context)) }
    // This flag starts false and becomes true on ON_START, so no scan is started from the effect
    // or the receiver before the lifecycle reaches STARTED.
    var isAppInForeground by remember { mutableStateOf(false) }

    // This local function reads the state delegates each time it is called, so the receiver
    // lambdas registered earlier still see the current flag values.
    fun isBluetoothStatusOk(): Boolean = isAllPermissionsGranted && isBluetoothEnabled && isLocationEnabled

    // The per-permission result map is ignored and the whole set is checked again, so granting
    // only some permissions leaves the flag false.
    val blePermissionsLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions()
    ) { _ ->
        isAllPermissionsGranted = haveAllPermissions(context)

        if (isAllPermissionsGranted) {
            // Location is on: request the user's current location
            if (UtilsService.isLocationEnabled(context)) {
                // A location request is made only if the location provider is already on.
                // Otherwise it waits for the user to enable it.
                UserLocationService.requestUserLocation(context)
            }
        }

        // call viewModel to start scanning
        if (isBluetoothStatusOk() && !uiState.value.isSearching) {
            // Unlike the effect and receiver paths, this start does not check isAppInForeground.
            viewModel?.startSearching()
        }
    }

    fun requestBlePermissions() {
        // This opens the system dialog for the whole permission set, and the outcome arrives in
        // the launcher callback above.
        blePermissionsLauncher.launch(ALL_BLE_PERMISSIONS)
    }

    fun requestEnableBluetooth() {
        // request enable bluetooth
        val enableBtIntent = Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE)
        // The intent is launched without a result callback, so the user's choice is seen only
        // through the ACTION_STATE_CHANGED broadcast handled by the receiver below.
        ContextCompat.startActivity(context, enableBtIntent, null)
    }

    fun openLocationSettings() {
        // Launch Intent to turn on location
        context.startActivity(Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS))
    }

    // Keyed on Unit, this runs once each time the screen enters composition.
    LaunchedEffect(Unit) { UpdateCoordinator.checkAutomatically() }

    // The effect restarts when any key changes. For example, returning to the app sets
    // isAppInForeground to true and starts a scan if everything is ready. A search that ends flips
    // isSearching to false, and this starts the search again at once while the conditions still
    // hold.
    LaunchedEffect(
        isBluetoothEnabled,
        isLocationEnabled,
        isAllPermissionsGranted,
        uiState.value.isSearching,
        isAppInForeground
    ) {
        if (isAppInForeground && isBluetoothStatusOk() && !uiState.value.isSearching) {
            viewModel?.startSearching()
        }
    }

    // Only the flag is cleared here; a scan already running is not stopped by this effect.
    LifecycleEventEffect(Lifecycle.Event.ON_STOP) {
        isAppInForeground = false
    }

    LifecycleEventEffect(Lifecycle.Event.ON_START) {
        isAppInForeground = true
    }

    // A change of context or view model disposes the old receiver and registers a new one bound to
    // the new values.
    DisposableEffect(context, viewModel) {
        val receiver = BluetoothLocationReceiver(
            onBluetoothStateChanged = { isEnabled ->
                isBluetoothEnabled = isEnabled
                if (!isEnabled) {
                    // The search is stopped whether or not one is running, as soon as Bluetooth
                    // reports off.
                    viewModel?.stopSearching()
                } else {
                    // call viewModel to start scanning
                    if (isBluetoothStatusOk() && !uiState.value.isSearching && isAppInForeground) {
                        viewModel?.startSearching()
                    }
                }
            },
            onLocationStateChanged = { isEnabled ->
                isLocationEnabled = isEnabled
                if (!isEnabled) {
                    // Turning location off stops the search in the same way as Bluetooth turning
                    // off.
                    viewModel?.stopSearching()
                } else {
                    // call viewModel to start scanning
                    if (isBluetoothStatusOk() && !uiState.value.isSearching && isAppInForeground) {
                        viewModel?.startSearching()
                    }
                }
            }

        )
        // The filter covers Bluetooth adapter state changes and location provider changes, the two
        // events routed to the callbacks above.
        val intentFilter = IntentFilter().apply {
            addAction(BluetoothAdapter.ACTION_STATE_CHANGED)
            addAction(LocationManager.PROVIDERS_CHANGED_ACTION)
        }
        context.registerReceiver(receiver, intentFilter)

        // Unregistering here pairs with the registration above, and the search is stopped so no
        // scan outlives the screen.
        onDispose {
            context.unregisterReceiver(receiver)
            viewModel?.stopSearching()
        }
    }

    Surface(modifier = Modifier.fillMaxSize()) {
        Scaffold(
            topBar = {
                FindDeviceTopBar(
                    isSearching = uiState.value.isSearching,
                    onQrClick = {
                        viewModel?.stopSearching()
                        onQrClick()
                    },
                    onRefreshClick = { viewModel?.onRefreshClick() }
                )
            }
        ) { paddingValues ->
            Box(
                modifier = Modifier
                    .padding(paddingValues)
                    .fillMaxSize(),
                contentAlignment = Alignment.Center
            ) {
                Box(modifier = Modifier.fillMaxSize()) {

                    // The order of these checks decides which prompt appears. For example, if
                    // Bluetooth and location are both off, only the Bluetooth prompt shows until
                    // Bluetooth is enabled.
                    if (!isAllPermissionsGranted) {
                        BlePermissionRequiredView(
                            onRequestPermissionClick = ::requestBlePermissions
                        )
                    } else if (!isBluetoothEnabled) {
                        RequestBluetoothToEnableView(
                            requestEnableBluetooth = ::requestEnableBluetooth
                        )
                    } else if (!isLocationEnabled) {
                        RequestLocationToEnableView(
                            requestEnableLocation = ::openLocationSettings
                        )
                    } else {
                        // Each device-type callback stops the search first, then wraps the scanned
                        // device and its advertisement data in a BleDeviceData for the caller.
                        FindDeviceListView(
                            isSearching = uiState.value.isSearching,
                            discoveredDevices = uiState.value.discoveredDevices
                        ) { item ->
                            FindDeviceItemView(
                                item = item,
                                onBgsClick = {
                                    viewModel?.stopSearching()
                                    onBgsClick(BleDeviceData(item.scanResult.device, item.advertiseData))
                                },
                                onBtsClick = {
                                    viewModel?.stopSearching()
                                    onBtsClick(BleDeviceData(item.scanResult.device, item.advertiseData))
                                },
                                onBrsClick = {
                                    viewModel?.stopSearching()
                                    onBrsClick(BleDeviceData(item.scanResult.device, item.advertiseData))
                                },
                                onHlsClick = {
                                    viewModel?.stopSearching()
                                    onHlsClick(BleDeviceData(item.scanResult.device, item.advertiseData))
                                },
                                onBlsClick = {
                                    viewModel?.stopSearching()
                                    onBlsClick(BleDeviceData(item.scanResult.device, item.advertiseData))
                                },
                                onBasClick = {
                                    viewModel?.stopSearching()
                                    onBasClick(BleDeviceData(item.scanResult.device, item.advertiseData))
                                }
                            )
                        }
                    }
                }

                // The update button is placed after the content box inside the centered Box, so it
                // is drawn on top of the list or prompt.
                if (showUpdateCheck) {
                    CheckForUpdatesButton(
                        onClick = { UpdateCoordinator.checkManually() }
                    )
                }
            }
        }
    }
}

/**
 * The preview passes a null view model, which gives a default state with no scanning.
 */
@Preview(showSystemUi = true, showBackground = true, apiLevel = 36)
@Composable
fun FindDeviceViewPreview() {
    ArnaviSensorConfiguratorTheme {
        FindDeviceView(
            viewModel = null,
            showUpdateCheck = false
        )
    }
}
