package com.gardato.arnavisensorconfigurator.compose.bas.main

import android.content.ClipboardManager
import android.content.Context
import android.util.Log
import android.widget.Toast
import androidx.activity.compose.BackHandler
import androidx.compose.animation.core.animateDpAsState
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.Scaffold
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.gardato.arnavisensorconfigurator.compose.bas.mainManual.BasSensorMainManualView
import com.gardato.arnavisensorconfigurator.compose.bas.welcome.BasSensorWelcomeView
import com.gardato.arnavisensorconfigurator.compose.deviceConnection.DeviceConnectionView
import com.gardato.arnavisensorconfigurator.data.BasManualType
import com.gardato.arnavisensorconfigurator.data.BleDeviceConnectionState
import com.gardato.arnavisensorconfigurator.data.TrainingModeElement
import com.gardato.arnavisensorconfigurator.service.AppInfoService
import com.gardato.arnavisensorconfigurator.sharedModel.BasSharedViewModel
import kotlin.coroutines.cancellation.CancellationException
import kotlinx.coroutines.delay

// Main BAS sensor screen: holds its state, starts its side effects and lays out the scaffold and its overlays.
@Composable
fun BasSensorMainView(
    viewModel: BasSharedViewModel,
    onBackClick: () -> Unit = {},
    onSettingsClick: () -> Unit = {},
    onServiceClick: () -> Unit = {},
    showStoreModeWarning: () -> Unit = {},
) {
    val uiState by viewModel.sharedUiState.collectAsStateWithLifecycle()
    val context = LocalContext.current
    val scrollState = rememberScrollState()
    val onScrollDown = remember { mutableStateOf(false) }
    val onScrollUp = remember { mutableStateOf(false) }
    val clipboardManager = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
    var rotationStep by remember { mutableIntStateOf(0) }
    val rotationAnimated = animateDpAsState(targetValue = rotationStep.dp, label = "")
    val rotationSensorAnimated = animateDpAsState(targetValue = - uiState.angleValue.dp, label = "")
    var vibrationStep by remember { mutableIntStateOf(0) }
    val maxVibrationStep = 4
    var moveRightStep by remember { mutableIntStateOf(0) }
    // This is read once when the view enters composition and is not refreshed afterwards.
    val keepManualHidden = remember { viewModel.isDontShowManualSensor() }
    // This is a plain map, not Compose state, so changes to it do not trigger recomposition.
    val manualElements = remember { mutableMapOf<String, TrainingModeElement>() }
    Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
        Scaffold(
            topBar = { topBarContent(onBackClick) },
            bottomBar = { topBarActions(uiState, manualElements, onSettingsClick, onServiceClick) },
            content = { paddingValues ->
                scaffoldBody(
                    scrollState,
                    uiState,
                    manualElements,
                    vibrationStep,
                    moveRightStep,
                    rotationSensorAnimated.value,
                    rotationAnimated.value,
                    clipboardManager,
                    context,
                    viewModel,
                    showStoreModeWarning,
                    paddingValues
                )
            }
        )
        // Box children draw in order, so this overlay and the ones after it appear above the
        // Scaffold.
        when (uiState.connectionState) {
            BleDeviceConnectionState.CONNECTING -> {
                DeviceConnectionView(uiState.isRequestServices, { onBackClick() })
            }
            else -> {
                // nothing
            }
        }
        when {
            (!keepManualHidden && uiState.isManualSensorShowed) -> {
                BasSensorWelcomeView(
                    onBackClick,
                    { showWelcomeCommand(viewModel, uiState) },
                    { value -> manualUpdate(viewModel, value) }
                )
            }
        }
        when {
            uiState.isShowManualSensor -> {
                // The manual overlay needs registered elements and a mode that maps to a manual
                // type.
                if (manualElements.isNotEmpty()) {
                    val manualType = viewModel.getSensorManualTypeByMode(uiState.detectionModeValue)
                    if (manualType != null) {
                        BasSensorMainManualView(
                            { onSettingsLaunch(viewModel, onSettingsClick) },
                            { onSettingsLaunch(viewModel, onSettingsClick) },
                            { manualDismiss(onScrollDown) },
                            { manualDismiss(onScrollUp) },
                            manualType,
                            onScrollUp.value || onScrollDown.value,
                            manualElements.toList(),
                            uiState.isReverseManualMode
                        )
                    }
                }

            }
        }
    }
    // This runs during composition, not in an effect, so it repeats on every recomposition while
    // the state stays CONNECTION_ERROR.
    when (uiState.connectionState) {
        BleDeviceConnectionState.CONNECTION_ERROR -> {
            Toast.makeText(context, "Ошибка подключения", Toast.LENGTH_SHORT).show()
            onBackClick()
        }
        else -> {
            // nothing
        }
    }
    // Resetting the flag to false re-keys this effect, so onScrollUp works as a one-shot trigger
    // that can be set again.
    LaunchedEffect(onScrollUp.value) {
        when {
            onScrollUp.value -> {
                scrollState.animateScrollTo(0)
                onScrollUp.value = false
            }
            else -> {
                // nothing
            }
        }
    }
    // Same one-shot pattern as onScrollUp, scrolling to the bottom instead.
    LaunchedEffect(onScrollDown.value) {
        when {
            onScrollDown.value -> {
                scrollState.animateScrollTo(scrollState.maxValue)
                onScrollDown.value = false
            }
            else -> {
                // nothing
            }
        }
    }
    // Polls the device info every 5 seconds while the state value is non-zero
    LaunchedEffect(uiState.stateValue) {
        try {
            // uiState is a delegated property, so each check reads the current value. A change of
            // stateValue also cancels this loop and starts a new one.
            while (uiState.stateValue != 0) {
                if (AppInfoService.isDebug()) {
                    Log.i(AppInfoService.applicationId, "[BAS_MAIN_VIEW] refreshInfoData call")
                }
                viewModel.refreshInfoData()
                delay(5000)
            }
        } catch (e: CancellationException) {
            if (AppInfoService.isDebug()) {
                Log.i(AppInfoService.applicationId, "[BAS_MAIN_VIEW] refreshInfoData canceled")
            }
        }
    }
    LaunchedEffect(uiState.detectionModeValue) {
        rotationStep = 0
        // While the mode is 4 or 5, each second adds 30 in state 1 or subtracts 30 in state 2. For
        // example, three ticks in state 1 give 90.dp, which is then animated.
        while (uiState.detectionModeValue == 4
            || uiState.detectionModeValue == 5) {
            when (uiState.stateValue) {
                1 -> {
                    rotationStep += 30
                }
                2 -> {
                    rotationStep -= 30
                }
                else -> {
                    // nothing
                }
            }
            delay(1000)
        }
        // This is reached only after the mode leaves 4 and 5, since the loop above never exits
        // otherwise.
        if (uiState.detectionModeValue != 0) {
            manualElements.remove("bottomBar")
        }
        if (uiState.detectionModeValue == 0) {
            // This enables the manual only when keepManualHidden equals isManualSensorShowed (both
            // true or both false), and only if the STORE manual is not suppressed.
            if (!viewModel.isDontShowManualMode(BasManualType.STORE)
                && (keepManualHidden && uiState.isManualSensorShowed || (!keepManualHidden) && (!uiState.isManualSensorShowed))) {
                viewModel.enableManualSensor()
            }
        }
    }
    LaunchedEffect(uiState.stateValue) {
        vibrationStep = 0
        if (uiState.stateValue == 2) {
            vibrationStep = 1
        }
        while (uiState.detectionModeValue == 32
            && uiState.stateValue == 2) {
            delay(1000)
            // This cycles 1, 2, 3, 4, 0, 1… because the modulo is maxVibrationStep + 1 = 5.
            vibrationStep = (vibrationStep + 1) % (maxVibrationStep + 1)
        }
    }
    LaunchedEffect(uiState.stateValue) {
        moveRightStep = 0
        if (uiState.stateValue == 1) {
            moveRightStep = 1
        }
        while (uiState.detectionModeValue == 32
            && uiState.stateValue == 1) {
            delay(1000)
            // This toggles between 1 and 0 each second.
            moveRightStep = (moveRightStep + 1) % 2
        }
    }
    // isCommandSent may be null, which shows nothing. Clearing the flag lets a later identical
    // result show its toast again.
    LaunchedEffect(uiState.isCommandSent) {
        when (uiState.isCommandSent) {
            true -> {
                Toast.makeText(context, "Команда отправлена", Toast.LENGTH_SHORT).show()
                viewModel.clearCommandSentFlag()
            }
            false -> {
                Toast.makeText(context, "Не удалось отправить команду", Toast.LENGTH_SHORT).show()
                viewModel.clearCommandSentFlag()
            }
            else -> {
                // nothing
            }
        }
    }
    // With enabled = false, this handler never intercepts the system back.
    BackHandler(
        enabled = false,
        onBack = onBackClick
    )
}
