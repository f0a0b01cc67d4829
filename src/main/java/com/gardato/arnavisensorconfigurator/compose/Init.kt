/*
 * Root composable that takes the app from a splash screen through a location-permission step to a
 * device list, and from there to one screen per sensor type. InitView holds two pieces of
 * remembered state. One is a permission flag, and the other is a one-way "granted" flag whose
 * change to true triggers a LaunchedEffect that moves to findDevice. The device picked from the
 * list or a QR scan is stored in selectedDevice before navigating, so each sensor route reads it
 * on composition. InitView also starts an update check and listens for location-provider changes
 * while it is composed.
 */
package com.gardato.arnavisensorconfigurator.compose

import android.Manifest
import android.content.Context
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.location.LocationManager
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.animation.EnterTransition
import androidx.compose.animation.ExitTransition
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.tooling.preview.Preview
import androidx.navigation.NavHostController
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import com.gardato.arnavisensorconfigurator.compose.bas.navigation.BasSensorNavigationView
import com.gardato.arnavisensorconfigurator.compose.bgs.navigation.BgsSensorNavigationView
import com.gardato.arnavisensorconfigurator.compose.bls.navigation.BlsSensorNavigationView
import com.gardato.arnavisensorconfigurator.compose.brs.navigation.BrsSensorNavigationView
import com.gardato.arnavisensorconfigurator.compose.bts.navigation.BtsSensorNavigationView
import com.gardato.arnavisensorconfigurator.compose.findDevice.FindDeviceView
import com.gardato.arnavisensorconfigurator.compose.hls.navigation.HlsSensorNavigationView
import com.gardato.arnavisensorconfigurator.compose.qrScan.QrScanView
import com.gardato.arnavisensorconfigurator.compose.splash.SplashView
import com.gardato.arnavisensorconfigurator.data.BleDeviceData
import com.gardato.arnavisensorconfigurator.data.BleDeviceType
import com.gardato.arnavisensorconfigurator.receiver.UserLocationReceiver
import com.gardato.arnavisensorconfigurator.service.UserLocationService
import com.gardato.arnavisensorconfigurator.service.UtilsService
import com.gardato.arnavisensorconfigurator.ui.theme.ArnaviSensorConfiguratorTheme
import com.gardato.arnavisensorconfigurator.update.UpdateCoordinator
import com.gardato.arnavisensorconfigurator.update.UpdateUi

/**
 * The same array is both checked by haveLocationPermissions and passed to the permission launcher,
 * so any permission added here is requested and required in both places.
 */
val LOCATION_PERMISSIONS = arrayOf(
    Manifest.permission.ACCESS_FINE_LOCATION
)

/**
 * Returns false at the first permission not granted and true only when every entry is granted;
 * with an empty array it would return true.
 */
fun haveLocationPermissions(context: Context): Boolean {
    for (permission in LOCATION_PERMISSIONS) {
        if (context.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED)
            return false
    }

    return true
}

/**
 * Each string must match a composable(...) route in InitView's NavHost. Because this when has no
 * else branch, a new BleDeviceType value will not compile until it is given a route here.
 */
private fun sensorRoute(type: BleDeviceType): String = when (type) {
    BleDeviceType.BLS -> "blsSensor"
    BleDeviceType.BRS -> "brsSensor"
    BleDeviceType.BTS -> "btsSensor"
    BleDeviceType.BAS -> "basSensor"
    BleDeviceType.BGS -> "bgsSensor"
    BleDeviceType.HLS -> "hlsSensor"
}

@Composable
fun InitView() {
    val context = LocalContext.current
    // This is read once at first composition and remembered; afterwards only the launcher callback
    // updates it.
    val isLocationPermissionsGranted = remember { mutableStateOf(haveLocationPermissions(context)) }
    val navController = rememberNavController()
    // This flag is set to true whether or not permission was granted, so it marks that the
    // permission step is finished rather than that access exists.
    val isLocationGranted  = remember { mutableStateOf(false) }
    // The callback ignores the result map and re-checks via haveLocationPermissions. It asks for
    // the user's location only if permission is held and location is enabled, and it then sets the
    // flag even on denial so the user still reaches findDevice.
    val locationPermissionsLauncher =
        rememberLauncherForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) {
            isLocationPermissionsGranted.value = haveLocationPermissions(context)

            if (isLocationPermissionsGranted.value && UtilsService.isLocationEnabled(context)) {
                UserLocationService.requestUserLocation(context)
            }
            isLocationGranted.value = true
        }
    // This is shared between the picker screens and the sensor screens. It must be assigned before
    // navigate(), because a sensor route composes with whatever value is here, and that value is
    // null if nothing was chosen.
    var selectedDevice by remember { mutableStateOf<BleDeviceData?>(null) }

    NavHost(
        navController = navController,
        startDestination = "splash",
        enterTransition = { EnterTransition.None },
        exitTransition = { ExitTransition.None }
    ) {
        // If permission is already held, no system dialog is shown and the flow goes straight to
        // setting the flag.
        composable("splash") {
            SplashView(
                onRequestLocationPermissions = {
                    if (isLocationPermissionsGranted.value) {
                        if (UtilsService.isLocationEnabled(context)) {
                            UserLocationService.requestUserLocation(context)
                        }
                        isLocationGranted.value = true
                    } else {
                        locationPermissionsLauncher.launch(LOCATION_PERMISSIONS)
                    }
                }
            )
        }
        // These callbacks use the same literal routes that sensorRoute returns, so renaming a
        // route means changing both places.
        composable("findDevice") {
            FindDeviceView(
                onBrsClick = { device ->
                    selectedDevice = device
                    navController.navigate("brsSensor")
                },
                onBtsClick = { device ->
                    selectedDevice = device
                    navController.navigate("btsSensor")
                },
                onBlsClick = { device ->
                    selectedDevice = device
                    navController.navigate("blsSensor")
                },
                onBasClick = { device ->
                    selectedDevice = device
                    navController.navigate("basSensor")
                },
                onBgsClick = { device ->
                    selectedDevice = device
                    navController.navigate("bgsSensor")
                },
                onHlsClick = { device ->
                    selectedDevice = device
                    navController.navigate("hlsSensor")
                },
                onQrClick = { navController.navigate("qrScan") },
            )
        }
        // Back pops to the previous entry. A scanned sensor's type chooses its route, for example
        // BleDeviceType.BTS leads to "btsSensor".
        composable("qrScan") {
            QrScanView(
                onBackClick = { navController.popBackStack() },
                onSensorScanned = { device, type ->
                    selectedDevice = device
                    navController.navigate(sensorRoute(type))
                },
            )
        }
        // Every sensor screen's back action resets to findDevice, which clears the stack instead
        // of popping, so going back never returns to qrScan.
        composable("bgsSensor") {
            BgsSensorNavigationView(
                device = selectedDevice?.device,
                onBackClick = { navigateToFindDevice(navController) },
            )
        }
        composable("basSensor") {
            BasSensorNavigationView(
                device = selectedDevice?.device,
                onBackClick = { navigateToFindDevice(navController) },
            )
        }
        composable("hlsSensor") {
            HlsSensorNavigationView(
                device = selectedDevice?.device,
                onBackClick = { navigateToFindDevice(navController) },
            )
        }
        composable("blsSensor") {
            BlsSensorNavigationView(
                device = selectedDevice?.device,
                onBackClick = { navigateToFindDevice(navController) },
            )
        }
        composable("brsSensor") {
            BrsSensorNavigationView(
                device = selectedDevice?.device,
                onBackClick = { navigateToFindDevice(navController) },
            )
        }
        composable("btsSensor") {
            BtsSensorNavigationView(
                device = selectedDevice?.device,
                onBackClick = { navigateToFindDevice(navController) },
            )
        }
    }

    UpdateUi()

    // Because the key is Unit, this runs once when InitView enters composition and is not repeated
    // on recomposition.
    LaunchedEffect(Unit) {
        UpdateCoordinator.checkOnAppStart()
    }

    // This reruns whenever the flag changes. Since the flag is never set back to false, the move
    // to findDevice happens at most once per composition.
    LaunchedEffect(isLocationGranted.value) {
        if (isLocationGranted.value) navigateToFindDevice(navController)
    }

    // The receiver is registered when the effect starts and unregistered in onDispose, so it does
    // not outlive InitView. A new context key causes it to be registered again. When location is
    // switched on and permission is held, it asks for the location again.
    DisposableEffect(context) {
        val locationReceiver = UserLocationReceiver { isEnabled ->
            if (isEnabled && isLocationPermissionsGranted.value) {
                UserLocationService.requestUserLocation(context)
            }
        }
        val filter = IntentFilter().apply {
            addAction(LocationManager.PROVIDERS_CHANGED_ACTION)
        }
        context.registerReceiver(locationReceiver, filter)
        onDispose { context.unregisterReceiver(locationReceiver) }
    }

}

/**
 * popUpTo(0) with inclusive removes every entry, splash included, so system back from findDevice
 * leaves the graph. launchSingleTop stops a second findDevice from stacking when one is already on
 * top.
 */
private fun navigateToFindDevice(navController: NavHostController) {
    navController.navigate("findDevice") {
        popUpTo(0) { inclusive = true }
        launchSingleTop = true
    }
}


/**
 * The preview renders the full InitView, so it composes the same NavHost, effects and receiver
 * registration as the app.
 */
@Preview(showBackground = true)
@Composable
fun InitViewPreview() {
    ArnaviSensorConfiguratorTheme {
       InitView()
    }
}
