/*
 * Renders the device search screen and keeps BLE scanning in step with permissions, Bluetooth,
 * location and whether the app is in the foreground. Three remembered flags (permissions,
 * Bluetooth, location) and a foreground flag gate every call to the view model's startSearching.
 * The permission callback, the foreground effect and the broadcast receiver callbacks each
 * re-check these flags before starting a search, and turning Bluetooth or location off stops it.
 * The body shows a prompt for the first unmet requirement; otherwise it lists the found devices
 * from uiState as tiles that stop the search and pass a BleDeviceData to the matching callback. At
 * the bottom it shows the app version and a link for a manual update check, and an automatic check
 * runs once when the screen is entered.
 */
package com.gardato.arnavisensorconfigurator.compose.findDevice

import android.Manifest
import android.bluetooth.BluetoothAdapter
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.location.LocationManager
import android.os.Build
import android.provider.Settings
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.systemBars
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import com.gardato.arnavisensorconfigurator.R
import com.gardato.arnavisensorconfigurator.compose.handle.HandleAppSwitchEvent
import com.gardato.arnavisensorconfigurator.compose.searchDeviceSensor.BasSensorMiniView
import com.gardato.arnavisensorconfigurator.compose.searchDeviceSensor.BgsSensorMiniView
import com.gardato.arnavisensorconfigurator.compose.searchDeviceSensor.BlsSensorMiniView
import com.gardato.arnavisensorconfigurator.compose.searchDeviceSensor.BrsSensorMiniView
import com.gardato.arnavisensorconfigurator.compose.searchDeviceSensor.BtsSensorMiniView
import com.gardato.arnavisensorconfigurator.compose.searchDeviceSensor.HlsSensorMiniView
import com.gardato.arnavisensorconfigurator.data.BasDeviceMiniData
import com.gardato.arnavisensorconfigurator.data.BgsDeviceMiniData
import com.gardato.arnavisensorconfigurator.data.BleDeviceData
import com.gardato.arnavisensorconfigurator.data.BleDeviceType
import com.gardato.arnavisensorconfigurator.data.BlsDeviceMiniData
import com.gardato.arnavisensorconfigurator.data.BrsDeviceMiniData
import com.gardato.arnavisensorconfigurator.data.BtsDeviceMiniData
import com.gardato.arnavisensorconfigurator.data.HlsDeviceMiniData
import com.gardato.arnavisensorconfigurator.receiver.BluetoothLocationReceiver
import com.gardato.arnavisensorconfigurator.service.AppInfoService
import com.gardato.arnavisensorconfigurator.service.UtilsService
import com.gardato.arnavisensorconfigurator.state.FindDeviceViewState
import com.gardato.arnavisensorconfigurator.update.UpdateCoordinator

/**
 * Chosen once, when the top-level value is first initialised, from the running API level. From
 * Android 12 (API 31, S) scanning and connecting use the BLUETOOTH_SCAN and BLUETOOTH_CONNECT
 * runtime permissions. Older versions need the legacy Bluetooth permissions plus fine location to
 * see scan results.
 */
val ALL_BLE_PERMISSIONS = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
  arrayOf(
    Manifest.permission.BLUETOOTH_CONNECT,
    Manifest.permission.BLUETOOTH_SCAN,
  )
} else {
  arrayOf(
    Manifest.permission.BLUETOOTH_ADMIN,
    Manifest.permission.BLUETOOTH,
    Manifest.permission.ACCESS_FINE_LOCATION,
  )
}

/**
 * Returns true only when every entry of ALL_BLE_PERMISSIONS is granted. If one of three legacy
 * permissions is denied, the result is false and the permission prompt stays on screen.
 */
fun haveAllPermissions(context: Context): Boolean =
  ALL_BLE_PERMISSIONS.all {
    context.checkSelfPermission(it) == PackageManager.PERMISSION_GRANTED
  }

@Composable
fun FindDeviceView(
  viewModel: FindDeviceViewModel? = viewModel(),
  isPreview: Boolean = false,
  onBrsClick: (BleDeviceData) -> Unit = {},
  onBtsClick: (BleDeviceData) -> Unit = {},
  onBlsClick: (BleDeviceData) -> Unit = {},
  onBasClick: (BleDeviceData) -> Unit = {},
  onBgsClick: (BleDeviceData) -> Unit = {},
  onHlsClick: (BleDeviceData) -> Unit = {},
  onQrClick: () -> Unit = {},
) {
  // With no view model, as in preview, uiState falls back to a remembered default
  // FindDeviceViewState that never changes, and every viewModel?. call on this screen does
  // nothing. With a view model, collection pauses while the lifecycle is below STARTED.
  val uiState by viewModel?.uiState?.collectAsStateWithLifecycle() ?: remember {
    mutableStateOf(FindDeviceViewState())
  }
  val context = LocalContext.current
  // HandleAppSwitchEvent sets this flag to true on ON_START and to false on ON_STOP. Automatic
  // searching below starts only while the flag is true.
  var isAppInForeground = remember { mutableStateOf(false) }

  // In preview, Bluetooth and location are reported as off, so no platform service is queried.
  // Otherwise the value is read once on first composition. Both values are then refreshed by the
  // broadcast receiver below.
  var isBluetoothEnabled = remember { if (isPreview) mutableStateOf(false) else mutableStateOf(UtilsService.isBluetoothEnabled(context)) }
  var isLocationEnabled = remember { if (isPreview) mutableStateOf(false) else mutableStateOf(UtilsService.isLocationEnabled(context)) }
  // Unlike the Bluetooth and location flags, this is read even in preview. After composition it is
  // changed only in the permission request callback.
  var isAllPermissionsGranted = remember { mutableStateOf(haveAllPermissions(context)) }

  // Searching is possible only with permissions granted and Bluetooth and location turned on
  fun isBluetoothStatusOk(): Boolean =
    isAllPermissionsGranted.value && isBluetoothEnabled.value && isLocationEnabled.value

  // The callback ignores the per-permission result map and re-checks everything with
  // haveAllPermissions. A partial grant therefore leaves the flag false and keeps the prompt
  // visible.
  val blePermissionsLauncher = rememberLauncherForActivityResult(
    ActivityResultContracts.RequestMultiplePermissions()
  ) {
    isAllPermissionsGranted.value = haveAllPermissions(context)
    // The isSearching check keeps a granted permission from restarting a search that is already
    // running. A search starts only if Bluetooth and location are also on at that moment.
    if (isBluetoothStatusOk() && !uiState.isSearching) {
      viewModel?.startSearching()
    }
  }

  // Remembered so the list keeps its scroll position across recompositions, for example when new
  // scan results arrive.
  val scrollState = rememberScrollState()

  HandleAppSwitchEvent({
    isAppInForeground.value = true
  }, {
    isAppInForeground.value = false
  })

  // The outer column is inset by the system bars so the top bar and the bottom links are not drawn
  // under the status or navigation bar.
  Column(
    modifier = Modifier
      .fillMaxSize()
      .background(color = colorResource(R.color.secondary))
      .windowInsetsPadding(WindowInsets.systemBars),
    verticalArrangement = Arrangement.Top,
    horizontalAlignment = Alignment.Start
  ) {
    // The top bar holds the QR button, a centred title that takes all spare width through
    // weight(1f), the seconds-left countdown and the search button.
    Row(
      modifier = Modifier.fillMaxWidth()
        .background(color = colorResource(R.color.secondary))
        .padding(10.dp),
      horizontalArrangement = Arrangement.SpaceBetween,
      verticalAlignment = Alignment.CenterVertically
    ) {
      // The search is stopped before onQrClick so scanning does not keep running behind the next
      // screen. Like the search button, it is disabled while isBluetoothStatusOk() is false; the
      // value is re-evaluated on each recomposition because it reads the state flags.
      Button(
        onClick = {
          viewModel?.stopSearching()
          onQrClick()
        },
        modifier = Modifier.width(40.dp).height(40.dp),
        enabled = isBluetoothStatusOk(),
        colors = ButtonDefaults.buttonColors(
          containerColor = Color.Transparent,
          disabledContainerColor = Color.Transparent
        ),
        contentPadding = PaddingValues(0.dp)
      ) {
        Image(
          painterResource(R.drawable.qr),
          contentDescription = "",
          modifier = Modifier.size(30.dp),
          colorFilter = ColorFilter.tint(color = colorResource(R.color.text1))
        )
      }
      Text(text = "Поиск устройств", modifier = Modifier.weight(1f),
        color = colorResource(R.color.text1), fontSize = 18.sp, textAlign = TextAlign.Center
      )
      // Shows secondsLeft from the view model state as a number followed by a fixed suffix. It is
      // shown even when no search is running.
      Text(
        text = "${uiState.secondsLeft} сек",
        modifier = Modifier.padding(end = 10.dp),
        color = colorResource(R.color.text1), fontSize = 17.sp
      )
      // Calls startSearching directly, without the isSearching check used elsewhere, so it can be
      // tapped while a search is in progress.
      Button(
        onClick = {
          viewModel?.startSearching()
        },
        modifier = Modifier.width(40.dp).height(40.dp),
        enabled = isBluetoothStatusOk(),
        colors = ButtonDefaults.buttonColors(
          containerColor = Color.Transparent,
          disabledContainerColor = Color.Transparent
        ),
        contentPadding = PaddingValues(0.dp)
      ) {
        Image(
          painterResource(R.drawable.setting),
          contentDescription = "",
          modifier = Modifier.size(30.dp),
          colorFilter = ColorFilter.tint(color = colorResource(R.color.text1))
        )
      }
    }

    // The inner column fills the rest of the screen. Its padding applies to both the scrolling
    // content and the bottom links.
    Column(
      modifier = Modifier.fillMaxWidth().fillMaxHeight()
        .background(color = colorResource(R.color.primary))
        .padding(10.dp)
    ) {
      // The scrolling area gets 93% of the inner column's height, for example 744dp of 800dp. This
      // leaves room below for the version text and the update link.
      Column(
        modifier = Modifier.fillMaxHeight(0.93f).verticalScroll(scrollState)
      ) {
        // Only the first unmet requirement is shown, in the order permissions, then Bluetooth,
        // then location. For example, if permissions are granted but Bluetooth and location are
        // both off, only the Bluetooth prompt appears. Once the receiver reports Bluetooth on, the
        // location prompt replaces it.
        if (!isAllPermissionsGranted.value) {
          Column(horizontalAlignment = Alignment.CenterHorizontally) {
            Text(
              text = "Для поиска устройств необходимо предоставить разрешения для работы с Bluetooth и геолокацией",
              color = colorResource(R.color.text1), fontSize = 18.sp, textAlign = TextAlign.Center
            )
            Spacer(Modifier.height(10.dp))
            // This runs the same launcher as the automatic request on entry, so the result goes
            // through the same callback and may start the search.
            Button(
              onClick = {
                // Request BLE permissions
                blePermissionsLauncher.launch(ALL_BLE_PERMISSIONS)
              },
              modifier = Modifier.width(200.dp),
              shape = MaterialTheme.shapes.small,
              colors = ButtonDefaults.buttonColors(
                containerColor = colorResource(R.color.blue),
                contentColor = colorResource(R.color.text1)
              ),
              contentPadding = PaddingValues(start = 15.dp, end = 15.dp)
            ) {
              Text("Дать разрешения",fontSize = 16.sp)
            }
          }
        } else if (!isBluetoothEnabled.value) {
          Column(horizontalAlignment = Alignment.CenterHorizontally) {
            Text(
              text = "Для поиска устройств необходимо включить Bluetooth",
              color = colorResource(R.color.text1), fontSize = 18.sp, textAlign = TextAlign.Center
            )
            Spacer(Modifier.height(10.dp))
            // The settings screen returns no result here. The Bluetooth flag changes only when the
            // broadcast receiver reports the adapter state.
            Button(
              onClick = {
                // Открываем настройки Bluetooth
                context.startActivity(Intent(Settings.ACTION_BLUETOOTH_SETTINGS))
              },
              modifier = Modifier.width(180.dp),
              shape = MaterialTheme.shapes.small,
              colors = ButtonDefaults.buttonColors(
                containerColor = colorResource(R.color.blue),
                contentColor = colorResource(R.color.text1)
              ),
              contentPadding = PaddingValues(start = 15.dp, end = 15.dp)
            ) {
              Text("Включить Bluetooth",fontSize = 16.sp)
            }
          }
        } else if (!isLocationEnabled.value) {
          Column(horizontalAlignment = Alignment.CenterHorizontally) {
            Text(
              text = "Для поиска устройств необходимо включить геолокацию",
              color = colorResource(R.color.text1), fontSize = 18.sp, textAlign = TextAlign.Center
            )
            Spacer(Modifier.height(10.dp))
            // As with Bluetooth, the location flag is refreshed by the receiver's
            // providers-changed callback, not by returning from settings.
            Button(
              onClick = {
                // Открываем настройки геолокации
                context.startActivity(Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS))
              },
              modifier = Modifier.width(180.dp),
              shape = MaterialTheme.shapes.small,
              colors = ButtonDefaults.buttonColors(
                containerColor = colorResource(R.color.blue),
                contentColor = colorResource(R.color.text1)
              ),
              contentPadding = PaddingValues(start = 15.dp, end = 15.dp)
            ) {
              Text("Включить геолокацию",fontSize = 16.sp)
            }
          }
        } else if (uiState.items.isEmpty()) {
          Column(
            modifier = Modifier.fillMaxWidth().height(150.dp),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally
          ) {
            // Between searches an empty list shows the "not found" text instead of the spinner.
            if (uiState.isSearching) {
              CircularProgressIndicator(
                modifier = Modifier.height(30.dp).width(30.dp),
                color = colorResource(R.color.primary),
                trackColor = colorResource(R.color.secondary)
              )
              Spacer(Modifier.size(10.dp))
              Text(text = "Поиск устройств", color = colorResource(R.color.text1), fontSize = 17.sp)
            } else {
              Text(text = "Устройства не найдены", color = colorResource(R.color.text1), fontSize = 17.sp)
            }
          }
        } else {
          // Sorting by descending RSSI puts the strongest signal first. For example, -40, -70 and
          // -55 dBm are shown as -40, -55, -70. The sort runs again on every recomposition and
          // does not change uiState.items.
          uiState.items.sortedByDescending { it.rssi }.forEach { device ->
            when(device.type) {
              // Every tile stops the search before navigating and passes on the device and its
              // advertisement.
              BleDeviceType.BGS -> Box(modifier = Modifier.clickable {
                viewModel?.stopSearching()
                // BleDeviceData is built from the platform device in the scan result together with
                // the raw advertisement.
                onBgsClick(BleDeviceData(device.scanResult.device, device.advertiseData))
              }) {
                // The safe cast passes null to the tile when device.data is not of the type
                // expected for that device type, instead of throwing.
                BgsSensorMiniView(
                  device.address,
                  device.data as? BgsDeviceMiniData,
                  device.bat,
                  device.isMini,
                  device.fw,
                  device.rssi
                )
              }
              BleDeviceType.BTS -> Box(modifier = Modifier.clickable {
                viewModel?.stopSearching()
                onBtsClick(BleDeviceData(device.scanResult.device, device.advertiseData))
              }) {
                BtsSensorMiniView(
                  device.address,
                  device.data as? BtsDeviceMiniData,
                  device.bat,
                  device.isMini,
                  device.fw,
                  device.rssi
                )
              }
              BleDeviceType.BRS -> Box(modifier = Modifier.clickable {
                viewModel?.stopSearching()
                onBrsClick(BleDeviceData(device.scanResult.device, device.advertiseData))
              }) {
                // Unlike the other tiles, the BRS tile takes no isMini argument.
                BrsSensorMiniView(
                  device.address,
                  device.data as? BrsDeviceMiniData,
                  device.bat,
                  device.fw,
                  device.rssi
                )
              }
              BleDeviceType.HLS -> Box(modifier = Modifier.clickable {
                viewModel?.stopSearching()
                onHlsClick(BleDeviceData(device.scanResult.device, device.advertiseData))
              }) {
                HlsSensorMiniView(
                  device.address,
                  device.data as? HlsDeviceMiniData,
                  device.bat,
                  device.isMini,
                  device.fw,
                  device.rssi
                )
              }
              BleDeviceType.BLS -> Box(modifier = Modifier.clickable {
                viewModel?.stopSearching()
                onBlsClick(BleDeviceData(device.scanResult.device, device.advertiseData))
              }) {
                BlsSensorMiniView(
                  device.address,
                  device.data as? BlsDeviceMiniData,
                  device.bat,
                  device.isMini,
                  device.fw,
                  device.rssi
                )
              }
              BleDeviceType.BAS -> Box(modifier = Modifier.clickable {
                viewModel?.stopSearching()
                onBasClick(BleDeviceData(device.scanResult.device, device.advertiseData))
              }) {
                BasSensorMiniView(
                  device.address,
                  device.data as? BasDeviceMiniData,
                  device.bat,
                  device.isMini,
                  device.fw,
                  device.rssi
                )
              }
            }
            // Spaces each tile from the next one, including after the last tile.
            Spacer(Modifier.size(10.dp))
          }
        }
      }

      // Takes whatever height is left after the list and the bottom texts. This pushes the version
      // and the update link to the bottom.
      Spacer(Modifier.weight(1f))

      // The version is shown below a fixed label on two lines; the \n splits them.
      Text(text = "Версия\n${AppInfoService.appVersion}", modifier = Modifier.fillMaxWidth(),
        color = colorResource(R.color.text1), fontSize = 11.sp, textAlign = TextAlign.Center,
        lineHeight = 13.sp
      )

      // Only triggers UpdateCoordinator.checkManually(). Any result is shown outside this
      // composable.
      CheckForUpdatesButton(
        onClick = { UpdateCoordinator.checkManually() }
      )
      Spacer(Modifier.size(6.dp))
    }
  }

  // Keyed on Unit, so it runs once each time this screen enters composition, not on every
  // recomposition.
  LaunchedEffect(Unit) { UpdateCoordinator.checkAutomatically() }

  // Asks for permissions right away if any are missing. The answer is handled by the launcher
  // callback, which can start the search.
  LaunchedEffect(Unit) {
    if (!haveAllPermissions(context)) {
      blePermissionsLauncher.launch(ALL_BLE_PERMISSIONS)
    }
  }

  // This reruns every time the flag changes. ON_START arrives as soon as the screen is shown, so
  // this also starts the search on first display when everything is already enabled.
  LaunchedEffect(isAppInForeground.value) {
    if (isAppInForeground.value && isBluetoothStatusOk() && !uiState.isSearching) {
      viewModel?.startSearching()
    }
  }

  // Keyed on Unit, so the receiver is registered once for as long as the screen stays in
  // composition. Bluetooth and location changes are only seen while the screen is shown.
  DisposableEffect(Unit) {
    // Tracks Bluetooth and location being switched on or off while the screen is shown
    val receiver = BluetoothLocationReceiver(
      onBluetoothChanged = { isEnabled ->
        isBluetoothEnabled.value = isEnabled
        if (!isEnabled) {
          viewModel?.stopSearching()
        } else if (isAppInForeground.value && isBluetoothStatusOk() && !uiState.isSearching) {
          viewModel?.startSearching()
        }
      },
      onLocationChanged = { isEnabled ->
        isLocationEnabled.value = isEnabled
        if (!isEnabled) {
          viewModel?.stopSearching()
        } else if (isAppInForeground.value && isBluetoothStatusOk() && !uiState.isSearching) {
          viewModel?.startSearching()
        }
      }
    )
    // BluetoothAdapter.ACTION_STATE_CHANGED reports adapter on and off transitions.
    // LocationManager.PROVIDERS_CHANGED_ACTION reports location providers being switched.
    val intentFilter = IntentFilter().apply {
      addAction(BluetoothAdapter.ACTION_STATE_CHANGED)
      addAction(LocationManager.PROVIDERS_CHANGED_ACTION)
    }
    context.registerReceiver(receiver, intentFilter)
    // The same receiver instance must be unregistered here, and leaving the screen always stops
    // the search. Without this, the context keeps a registration that outlives the screen.
    ReceiverDisposable(context, receiver, viewModel)
  }
}

/**
 * The update check is a full-width clickable text rather than a Button. Because padding comes
 * after clickable, the 4dp above and below the text also respond to taps.
 */
@Composable
fun CheckForUpdatesButton(onClick: () -> Unit) {
  Text(text = "Проверить обновления", modifier = Modifier.fillMaxWidth().clickable(onClick = onClick)
    .padding(vertical = 4.dp),
    color = colorResource(R.color.text3), fontSize = 11.sp, textAlign = TextAlign.Center,
    lineHeight = 13.sp
  )
}
