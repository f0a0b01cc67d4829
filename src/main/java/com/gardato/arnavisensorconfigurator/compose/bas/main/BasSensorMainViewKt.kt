/*
 * Renders the main screen for a BAS sensor from the shared view model's UI state: a scaffold with
 * a top bar, a bottom navigation row and a scrollable body of readouts, with overlays for
 * connecting, the welcome dialog and the training manual stacked above it. The view model's
 * sharedUiState is collected into one Compose State. The body reads that state while composing. A
 * set of LaunchedEffects watches it to run the rotation, vibration and move animation timers,
 * periodic info refreshes, toasts and back navigation. The body and the navigation row write their
 * on-screen bounds into a shared state map of training elements keyed by string, and the manual
 * overlay reads that map, so the overlay can appear only after at least one element has laid out.
 * Scroll requests from the overlay come back through two boolean states that one-shot effects
 * consume and reset.
 */
package com.gardato.arnavisensorconfigurator.compose.bas.main

import android.content.ClipboardManager
import android.content.Context
import android.util.Log
import android.widget.Toast
import androidx.activity.compose.BackHandler
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.Scaffold
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.mutableStateMapOf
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
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.State
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.positionInRoot
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.unit.sp
import com.gardato.arnavisensorconfigurator.R
import com.gardato.arnavisensorconfigurator.compose.navigationBar.SensorNavigationBarView
import com.gardato.arnavisensorconfigurator.data.TrainingModeDescriptionTrianglePosition
import com.gardato.arnavisensorconfigurator.state.BasSensorSharedState
import androidx.compose.foundation.clickable
import androidx.compose.foundation.Image
import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.MutableIntState
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.blur
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.graphics.graphicsLayer
import com.gardato.arnavisensorconfigurator.compose.extension.ResponsiveTextView
import com.gardato.arnavisensorconfigurator.service.UtilsService
import com.gardato.arnavisensorconfigurator.ui.theme.blue2
import com.gardato.arnavisensorconfigurator.ui.theme.red1
import java.util.Locale

// Main BAS sensor screen: holds its state, starts its side effects and lays out the scaffold and its overlays.
@Composable
fun BasSensorMainView(
    viewModel: BasSharedViewModel,
    onBackClick: () -> Unit = {},
    onSettingsClick: () -> Unit = {},
    onServiceClick: () -> Unit = {},
    showStoreModeWarning: () -> Unit = {},
) {
    // collectAsStateWithLifecycle collects only while the lifecycle is at least STARTED. The State
    // holder itself, not a snapshot, is passed to the child composables, so they read .value when
    // they use it, including inside layout callbacks that run after composition.
    val uiStateHolder = viewModel.sharedUiState.collectAsStateWithLifecycle()
    // uiState is a delegate over the holder, so each read calls the holder's getValue. The loops
    // inside the effects below therefore see the current state on every pass, not the value from
    // the composition that started them.
    val uiState by uiStateHolder
    // Used for the toasts below and for the clipboard service; the same context is handed to the
    // body for the copy action.
    val context = LocalContext.current
    // One scroll state is shared by the body's scrolling column and by the two scroll effects, so
    // a scroll requested by the overlay moves the visible content.
    val scrollState = rememberScrollState()
    // A pending request to scroll to the bottom. It is handed to the manual overlay through
    // setScrollToDown, and the effect keyed on it sets it back to false once the scroll animation
    // ends.
    val scrollDownRequested = remember { mutableStateOf(false) }
    // A pending request to scroll to the top, handed to the overlay through setScrollToUp and
    // reset by its own effect after animateScrollTo(0) finishes.
    val scrollUpRequested = remember { mutableStateOf(false) }
    // Fetched on every recomposition. The only use is the copy icon next to the sensor address in
    // the body.
    val clipboardManager = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
    // Angle in degrees that the rotation effect adds to or takes from in steps of 30. It is reset
    // to 0 only when the detection mode changes, not when the state value changes.
    var rotationStep by remember { mutableIntStateOf(0) }
    // The animation moves toward each new rotationStep, so the 30-degree jumps the effect makes
    // once a second are drawn as smooth turns of the arrow image. The body applies this angle only
    // in modes 4 and 5, and only while the state is 1 or 2.
    val rotationAnimated = animateFloatAsState(targetValue = rotationStep.toFloat(), label = "")
    // The target is the negated angle reading. For example, angleValue 45 gives a target of -45,
    // so the sensor picture turns 45 degrees the other way from the reading's sign. The body uses
    // this only for modes other than 4, 5 and 32.
    val rotationSensorAnimated = animateFloatAsState(targetValue = - uiState.angleValue.toFloat(), label = "")
    // The state object is handed to the body, which reads it while composing. The local delegate
    // next to it lets the vibration effect write the same state.
    val vibrationStepState = remember { mutableIntStateOf(0) }
    // Holds values from 0 to maxVibrationStep. The body draws one more mirrored pair of vibration
    // lines for each step above 0.
    var vibrationStep by vibrationStepState
    // The vibration effect counts modulo maxVibrationStep + 1 = 5, so the step runs 0 to 4. That
    // matches the four thresholds (>= 1 to >= 4) in the body.
    val maxVibrationStep = 4
    // Like the vibration step, the state object goes to the body and the delegate below is written
    // by the move effect.
    val moveRightStepState = remember { mutableIntStateOf(0) }
    // Only ever 0 or 1. It picks between the two offsets of the move image in the body.
    var moveRightStep by moveRightStepState
    // remember with no keys reads the preference once, when this screen first enters composition.
    // A change made later through the welcome dialog's checkbox is not seen here until the screen
    // is composed afresh. The value gates both the welcome dialog and the automatic enabling of
    // the manual in mode 0.
    val keepManualHidden = remember { viewModel.isDontShowManualSensor() }
    // A state map: the elements recorded once the manual is switched on show the manual, even when nothing on
    // the screen moves afterwards.
    val manualElements = remember { mutableStateMapOf<String, TrainingModeElement>() }
    // Later children of a Box draw above earlier ones. So the connection overlay, the welcome
    // dialog and the manual overlay, in that order, cover the scaffold. Reordering these children
    // changes which one ends up on top.
    Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
        // The scaffold measures the top and bottom bars and passes the space they take as
        // paddingValues. The body applies only the top and bottom parts of that padding.
        Scaffold(
            topBar = { BasSensorTopBar(onBackClick) },
            bottomBar = { BasSensorNavigationRow(uiStateHolder, manualElements, onSettingsClick, onServiceClick) },
            content = { paddingValues ->
                BasSensorMainViewContent(
                    scrollState,
                    uiStateHolder,
                    manualElements,
                    vibrationStepState,
                    moveRightStepState,
                    rotationSensorAnimated,
                    rotationAnimated,
                    clipboardManager,
                    context,
                    viewModel,
                    showStoreModeWarning,
                    paddingValues
                )
            }
        )
        // Only CONNECTING shows an overlay. CONNECTION_ERROR is handled by the effect further
        // down, and every other state leaves the body uncovered.
        when (uiState.connectionState) {
            BleDeviceConnectionState.CONNECTING -> {
                // The connection view's close action goes straight to onBackClick, the same way
                // out the screen uses for a connection error.
                DeviceConnectionView(uiState.isRequestServices, { onBackClick() })
            }
            else -> {
                // nothing
            }
        }
        when {
            (!keepManualHidden && uiState.isManualSensorShowed) -> {
                // Shown while the stored don't-show preference was off when the screen opened and
                // the state's isManualSensorShowed is true. Dismissing it goes through
                // onManualDialogDismissed, and the checkbox value goes through
                // onDontShowManualSensorChanged, both with the view model.
                BasSensorWelcomeView(
                    onBackClick,
                    { onManualDialogDismissed(viewModel, uiStateHolder) },
                    { value -> onDontShowManualSensorChanged(viewModel, value) }
                )
            }
        }
        when {
            // The overlay needs three things at once: isShowManualSensor is true, at least one
            // element has written its bounds into manualElements, and the current mode maps to a
            // manual type. If any one is missing, nothing is drawn.
            uiState.isShowManualSensor -> {
                // The map is empty until the first layout pass with the manual enabled has run the
                // recorders. On the first frame after the flag turns on, the overlay is therefore
                // skipped, and it appears once the map changes.
                if (manualElements.isNotEmpty()) {
                    // The manual type follows the current detection mode. A mode for which the
                    // view model returns null gets no overlay even when the other conditions hold.
                    val manualType = viewModel.getSensorManualTypeByMode(uiState.detectionModeValue)
                    if (manualType != null) {
                        // The sixth argument is true while either scroll request is still pending.
                        // The list is a copy of the map as key and element pairs, taken in this
                        // recomposition, so it updates whenever a recorder writes a new entry.
                        BasSensorMainManualView(
                            { onSettingsManualModeClick(viewModel, onSettingsClick) },
                            { onSettingsClickWithoutReverse(viewModel, onSettingsClick) },
                            { setScrollToDown(scrollDownRequested) },
                            { setScrollToUp(scrollUpRequested) },
                            manualType,
                            scrollUpRequested.value || scrollDownRequested.value,
                            manualElements.toList(),
                            uiState.isReverseManualMode
                        )
                    }
                }

            }
        }
    }
    // This runs in an effect keyed on the connection state, so it fires once each time the state
    // becomes CONNECTION_ERROR.
    LaunchedEffect(uiState.connectionState) {
        // The effect re-runs only when the connection state changes, so a recomposition while the
        // state stays in error does not repeat the toast or the back navigation.
        when (uiState.connectionState) {
            BleDeviceConnectionState.CONNECTION_ERROR -> {
                // The toast text says the connection failed. It uses the screen's context and a
                // short duration.
                Toast.makeText(context, "Ошибка подключения", Toast.LENGTH_SHORT).show()
                // Runs right after the toast is queued. Leaving the screen is the only handling of
                // a failed connection in this composable.
                onBackClick()
            }
            else -> {
                // nothing
            }
        }
    }
    // Resetting the flag to false re-keys this effect, so scrollUpRequested works as a one-shot trigger
    // that can be set again.
    LaunchedEffect(scrollUpRequested.value) {
        // When the flag is false this pass does nothing. That is also what happens after the reset
        // below re-keys the effect.
        when {
            scrollUpRequested.value -> {
                // animateScrollTo suspends until the animation ends. While it runs the flag stays
                // true, so the overlay's pending-scroll argument stays true.
                scrollState.animateScrollTo(0)
                // Set only after the scroll completes. If the effect were cancelled mid-scroll,
                // this line would be skipped and the flag would stay true.
                scrollUpRequested.value = false
            }
            else -> {
                // nothing
            }
        }
    }
    // Same one-shot pattern as scrollUpRequested, scrolling to the bottom instead.
    LaunchedEffect(scrollDownRequested.value) {
        // Same structure as the scroll-up effect. A false value is the idle state.
        when {
            scrollDownRequested.value -> {
                // maxValue is read when the call starts. Content that grows during the animation,
                // such as the 80dp spacer added for the manual, is not included in that target.
                scrollState.animateScrollTo(scrollState.maxValue)
                scrollDownRequested.value = false
            }
            else -> {
                // nothing
            }
        }
    }
    // Polls the device info every 5 seconds while the state value is non-zero
    LaunchedEffect(uiState.stateValue) {
        // Each change of stateValue cancels the running loop and starts a new one, and the new
        // loop calls refreshInfoData at once. For example, a change from 1 to 2 triggers an
        // immediate refresh and then one every 5 seconds; a change to 0 starts an effect whose
        // loop never runs.
        try {
            // The condition is checked again after every delay, against the current stateValue,
            // because uiState reads through the holder.
            while (uiState.stateValue != 0) {
                if (AppInfoService.isDebug) {
                    Log.i(AppInfoService.applicationId, "[BAS_MAIN_VIEW] refreshInfoData call")
                }
                // Called before the delay, so the first refresh after a key change is not held
                // back by 5 seconds.
                viewModel.refreshInfoData()
                // The delay can be cancelled. A key change, or the screen leaving composition,
                // ends the wait with a CancellationException, which lands in the catch below.
                delay(5000)
            }
        } catch (e: CancellationException) {
            if (AppInfoService.isDebug) {
                Log.i(AppInfoService.applicationId, "[BAS_MAIN_VIEW] refreshInfoData canceled")
            }
        }
    }
    // Keyed only on the mode. A change of stateValue does not restart this effect; the loop reads
    // the state afresh each second instead.
    LaunchedEffect(uiState.detectionModeValue) {
        // On every mode change the angle target returns to 0, and the arrow animates back to its
        // rest angle.
        rotationStep = 0
        // While the mode is 4 or 5, each second adds 30 in state 1 or subtracts 30 in state 2. For
        // example, three ticks in state 1 give 90 degrees, which is then animated.
        while (uiState.detectionModeValue == 4
            || uiState.detectionModeValue == 5) {
            // Only states 1 and 2 move the angle. Any other state leaves rotationStep where it is,
            // so later turning resumes from the last angle. For example, two ticks in state 1 and
            // then one tick in state 2 give 30, 60, 30.
            when (uiState.stateValue) {
                1 -> {
                    // rotationStep grows without a limit. After twelve ticks in state 1 it is 360,
                    // then 390, and rotate accepts any value.
                    rotationStep += 30
                }
                2 -> {
                    rotationStep -= 30
                }
                else -> {
                    // nothing
                }
            }
            // The one-second tick sets how fast the arrow turns: 30 degrees per second while the
            // state stays 1 or 2.
            delay(1000)
        }
        // Reached when the loop ends or never starts, with the mode read at that moment. The
        // navigation row writes the "bottomBar" entry only in mode 0, so the entry is removed for
        // every other mode and is not left highlighted.
        if (uiState.detectionModeValue != 0) {
            // Removing a key that is not there leaves the map unchanged.
            manualElements.remove("bottomBar")
        }
        // Mode 0 is the one the body shows as the store mode. It is also the only mode in which
        // the manual can be switched on automatically here.
        if (uiState.detectionModeValue == 0) {
            // The manual is enabled only if the store manual has not been set to don't-show and
            // the two welcome flags agree. For example, keepManualHidden false with
            // isManualSensorShowed false enables it, as does true with true. False with true, or
            // true with false, does not.
            if (!viewModel.isDontShowManualMode(BasManualType.STORE)
                && (keepManualHidden && uiState.isManualSensorShowed || (!keepManualHidden) && (!uiState.isManualSensorShowed))) {
                // This runs again on every change back to mode 0, as long as the conditions still
                // hold.
                viewModel.enableManualSensor()
            }
        }
    }
    // Keyed on both values, so entering or leaving state 2 or mode 32 restarts the vibration cycle
    // from a fresh reset.
    LaunchedEffect(uiState.stateValue, uiState.detectionModeValue) {
        // The reset to 0 means no vibration lines are drawn once the state leaves 2.
        vibrationStep = 0
        // Starting at 1 shows the outermost pair of lines at once instead of after the first
        // second. If the mode is not 32, the step stays 1, but the body draws the lines only in
        // mode 32.
        if (uiState.stateValue == 2) {
            vibrationStep = 1
        }
        // While the mode is 32 and the state is 2, the step advances once a second: 1, 2, 3, 4, 0,
        // 1 and so on. At 0 the lines disappear for one tick before the cycle starts again.
        while (uiState.detectionModeValue == 32
            && uiState.stateValue == 2) {
            delay(1000)
            // The modulus is maxVibrationStep + 1, so 4 + 1 wraps to 0. The largest step drawn is
            // 4, which shows all four pairs.
            vibrationStep = (vibrationStep + 1) % (maxVibrationStep + 1)
        }
    }
    // Same reset-and-loop structure as the vibration effect, driving the move image that the body
    // shows only in state 1.
    LaunchedEffect(uiState.stateValue, uiState.detectionModeValue) {
        // Outside state 1 the step rests at 0. The body does not draw the move image then.
        moveRightStep = 0
        if (uiState.stateValue == 1) {
            // Starting at 1 puts the image at its far offset at once. The loop then alternates 0,
            // 1, 0 once a second.
            moveRightStep = 1
        }
        while (uiState.detectionModeValue == 32
            && uiState.stateValue == 1) {
            delay(1000)
            // Toggles between the two offsets the body defines: 0 puts the image 3dp to the right,
            // and 1 puts it 15dp to the right and 5dp up.
            moveRightStep = (moveRightStep + 1) % 2
        }
    }
    // The when has a third branch, so the flag is a nullable Boolean. A null value shows nothing.
    LaunchedEffect(uiState.isCommandSent) {
        when (uiState.isCommandSent) {
            true -> {
                // The toast reports that the command was sent. The flag is then cleared through
                // the view model, so the next result can change the key again.
                Toast.makeText(context, "Команда отправлена", Toast.LENGTH_SHORT).show()
                viewModel.clearCommandSentFlag()
            }
            false -> {
                // The toast reports that the command could not be sent. The flag is cleared in the
                // same way as for success.
                Toast.makeText(context, "Не удалось отправить команду", Toast.LENGTH_SHORT).show()
                viewModel.clearCommandSentFlag()
            }
            else -> {
                // nothing
            }
        }
    }
    BackHandler(
        enabled = false,
        onBack = onBackClick
    )
}

// Top bar of the screen: a back button on the left and the screen title in the center.
@Composable
private fun BasSensorTopBar(
    onBackClick: () -> Unit
) {
    // background comes before statusBarsPadding in the chain, so the secondary color also fills
    // the area under the status bar while the content sits below it with 10dp above and below.
    Box(
        contentAlignment = Alignment.TopStart,
        modifier = Modifier
            .fillMaxWidth()
            .background(colorResource(R.color.secondary))
            .statusBarsPadding()
            .padding(top = 10.dp, bottom = 10.dp)
    ) {
        // A transparent 50×40 dp button at the start edge showing the back arrow.
        Button(
            onClick = { onBackClick() },
            modifier = Modifier
                .align(Alignment.CenterStart)
                .width(50.dp)
                .height(40.dp),
            colors = ButtonDefaults.buttonColors(
                containerColor = Color.Transparent,
                disabledContainerColor = Color.Transparent
            ),
            contentPadding = PaddingValues(0.dp)
        ) {
            // The button's content is the back arrow, composed in the button's RowScope.
            ComposableSingletonsBasSensorMainView.arrowBackIcon(this)
        }

        // Aligned to the Box's center on its own, so the title stays centered on the full width
        // whatever the back button's width.
        Text(
            text = "ТЕКУЩИЕ ДАННЫЕ",
            color = colorResource(R.color.text1),
            fontSize = 18.sp,
            modifier = Modifier.align(Alignment.Center)
        )
    }
}

// Bottom navigation row; in training mode it registers its bounds as the "bottomBar" element.
@Composable
private fun BasSensorNavigationRow(
    sharedUiState: State<BasSensorSharedState>,
    manualElements: MutableMap<String, TrainingModeElement>,
    onSettingsClick: () -> Unit,
    onServiceClick: () -> Unit
) {
    // The Row wraps the navigation bar only so its bounds can be measured for the training
    // overlay.
    Row(
        modifier = Modifier
            .onGloballyPositioned {
                // Checked inside the layout callback, at layout time, through .value. When the
                // condition is false nothing is written, and an earlier entry stays until the mode
                // effect removes it.
                if (sharedUiState.value.isShowManualSensor && sharedUiState.value.detectionModeValue == 0) {
                    // Writing the same key again replaces the entry, so every layout pass in mode
                    // 0 with the manual on refreshes the size and root position. The description
                    // asks the overlay to explain the three screen tabs, with the triangle
                    // pointing down and sort order 1.
                    manualElements["bottomBar"] = TrainingModeElement(
                        highlightSize = it.size,
                        highlightPosition = it.positionInRoot(),
                        description = "Три основных рабочих экрана.\nПереключение осуществляется вкладками.",
                        descriptionTrianglePosition = TrainingModeDescriptionTrianglePosition.BOTTOM_TRIPLE,
                        sort = 1
                    )
                }
            },
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top
    ) {
        // The settings and service callbacks pass through unchanged.
        SensorNavigationBarView(
            0,
            onSettingsClick = onSettingsClick,
            onServiceClick = onServiceClick
        )
    }
}

// Scrollable body of the BAS sensor main screen: connection status, the sensor picture with
// vibration, move and rotation states, the sensor readouts and the mode button.
// Each element records its bounds for the training overlay through its recorder in
// BasSensorMainView.kt.
@Composable
private fun BasSensorMainViewContent(
    scroll: ScrollState,
    uiState: State<BasSensorSharedState>,
    manualElements: MutableMap<String, TrainingModeElement>,
    vibrationStepDelegate: MutableIntState,
    moveOffsetStepDelegate: MutableIntState,
    rotationSensorAngleDelegate: State<Float>,
    rotationAngleDelegate: State<Float>,
    clipboardManager: ClipboardManager,
    context: Context,
    sharedViewModel: BasSharedViewModel,
    showStoreModeAlert: () -> Unit,
    innerPadding: PaddingValues
) {
    // Reading the delegates while composing subscribes this body to them. Each vibration tick,
    // move toggle or animation frame therefore recomposes the parts that use them.
    val vibrationStep by vibrationStepDelegate
    val moveOffsetStep by moveOffsetStepDelegate
    val rotationSensorAngle by rotationSensorAngleDelegate
    val rotationAngle by rotationAngleDelegate
    // Fills the scaffold's content area with the primary color and applies only the top and bottom
    // scaffold padding, so the side insets are left as they are.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(colorResource(R.color.primary))
            .padding(
                top = innerPadding.calculateTopPadding(),
                bottom = innerPadding.calculateBottomPadding()
            ),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // The scrolling column is capped at 500dp and centered by the outer column. On wide
        // screens the content stays a centered strip instead of stretching.
        Column(
            modifier = Modifier
                .verticalScroll(scroll)
                .widthIn(max = 500.dp)
                .padding(horizontal = 15.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Spacer(modifier = Modifier.height(25.dp))
            // The status text follows the connection state: CONNECTED and STORE_MODE have their
            // own labels, and every other state, including errors, shows the connecting label.
            Text(
                text = when (uiState.value.connectionState) {
                    BleDeviceConnectionState.CONNECTED -> "ПОДКЛЮЧЕНО"
                    BleDeviceConnectionState.STORE_MODE -> "РЕЖИМ СКЛАД"
                    else -> "ПОДКЛЮЧЕНИЕ"
                },
                modifier = Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(12.dp))
                    .background(colorResource(R.color.primary_light))
                    .padding(
                        horizontal = 15.dp,
                        vertical = 12.dp
                    )
                    .onGloballyPositioned { connectionStateElement(manualElements, uiState, it) },
                color = when (uiState.value.connectionState) {
                    // The color uses the same three-way split: green when connected, red1 for
                    // store mode, blue2 otherwise.
                    BleDeviceConnectionState.CONNECTED -> colorResource(R.color.green)
                    BleDeviceConnectionState.STORE_MODE -> red1
                    else -> blue2
                },
                fontSize = 18.sp,
                textAlign = TextAlign.Center
            )
            Spacer(modifier = Modifier.height(35.dp))
            // The weighted spacers on both sides share the leftover width equally. With the 5dp
            // gap in between, this centers the image box and the readout column as a pair.
            Row(
                modifier = Modifier,
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.Top
            ) {
                Spacer(modifier = Modifier.weight(1f))
                // The picture box is 140dp wide and between 300dp and 500dp tall. Every picture
                // inside is aligned to its center.
                Box(
                    modifier = Modifier
                        .heightIn(min = 300.dp, max = 500.dp)
                        .fillMaxHeight()
                        .width(140.dp),
                    contentAlignment = Alignment.TopStart
                ) {
                    // Mode 32 draws the vibration picture with its line layers and move image.
                    // Every other mode draws the sensor picture with optional rotation arrows.
                    if (uiState.value.detectionModeValue == 32) {
                        // The 140dp width here is what the vibration lines, aligned to the start
                        // and end edges, are placed against.
                        Box(
                            modifier = Modifier
                                .align(Alignment.Center)
                                .width(140.dp)
                                .onGloballyPositioned {
                                    sensorImageElement(
                                        manualElements,
                                        uiState,
                                        it
                                    )
                                },
                            contentAlignment = Alignment.TopStart
                        ) {
                            // Highest threshold, shown only at step 4: the innermost, widest
                            // (9dp), fully opaque pair at the box edges.
                            if (vibrationStep >= 4) {
                                // The left copy sits at the start edge. Its mirror, aligned to the
                                // end edge, follows.
                                Image(
                                    painter = painterResource(R.drawable.bas_vibration_line),
                                    contentDescription = null,
                                    modifier = Modifier
                                        .width(9.dp)
                                        .align(Alignment.CenterStart)
                                )
                                Image(
                                    painter = painterResource(R.drawable.bas_vibration_line),
                                    contentDescription = null,
                                    modifier = Modifier
                                        .width(9.dp)
                                        .align(Alignment.CenterEnd)
                                )
                            }
                            // Shown from step 3: 8dp lines moved 8dp inward, lightly blurred at
                            // 0.8 alpha. For example, at step 3 this pair and the two outer pairs
                            // are drawn, but the innermost pair is not.
                            if (vibrationStep >= 3) {
                                Image(
                                    painter = painterResource(R.drawable.bas_vibration_line),
                                    contentDescription = null,
                                    modifier = Modifier
                                        .width(8.dp)
                                        .offset(x = 8.dp)
                                        .blur(0.2.dp)
                                        .alpha(0.8f)
                                        .align(Alignment.CenterStart)
                                )
                                // The negative offset moves the end-aligned copy inward, keeping
                                // the pair symmetric about the center.
                                Image(
                                    painter = painterResource(R.drawable.bas_vibration_line),
                                    contentDescription = null,
                                    modifier = Modifier
                                        .width(8.dp)
                                        .offset(x = (-8).dp)
                                        .blur(0.2.dp)
                                        .alpha(0.8f)
                                        .align(Alignment.CenterEnd)
                                )
                            }
                            if (vibrationStep >= 2) {
                                Image(
                                    painter = painterResource(R.drawable.bas_vibration_line),
                                    contentDescription = null,
                                    modifier = Modifier
                                        .width(7.dp)
                                        .offset(x = 16.dp)
                                        .blur(0.5.dp)
                                        .alpha(0.6f)
                                        .align(Alignment.CenterStart)
                                )
                                // Mirror of the left 16dp line.
                                Image(
                                    painter = painterResource(R.drawable.bas_vibration_line),
                                    contentDescription = null,
                                    modifier = Modifier
                                        .width(7.dp)
                                        .offset(x = (-16).dp)
                                        .blur(0.5.dp)
                                        .alpha(0.6f)
                                        .align(Alignment.CenterEnd)
                                )
                            }
                            if (vibrationStep >= 1) {
                                Image(
                                    painter = painterResource(R.drawable.bas_vibration_line),
                                    contentDescription = null,
                                    modifier = Modifier
                                        .width(6.dp)
                                        .offset(x = 24.dp)
                                        .blur(1.dp)
                                        .alpha(0.4f)
                                        .align(Alignment.CenterStart)
                                )
                                // Mirror of the left 24dp line.
                                Image(
                                    painter = painterResource(R.drawable.bas_vibration_line),
                                    contentDescription = null,
                                    modifier = Modifier
                                        .width(6.dp)
                                        .offset(x = (-24).dp)
                                        .blur(1.dp)
                                        .alpha(0.4f)
                                        .align(Alignment.CenterEnd)
                                )
                            }
                            // The move image is drawn only in state 1. It comes before the sensor
                            // picture in this Box, so the sensor picture is drawn over it.
                            if (uiState.value.stateValue == 1) {
                                Image(
                                    painter = painterResource(R.drawable.bas_move),
                                    contentDescription = null,
                                    modifier = Modifier
                                        .size(135.dp)
                                        .align(Alignment.Center)
                                        .let {
                                            // A step outside 0 and 1 leaves the modifier
                                            // unchanged. The move effect only ever produces 0 or
                                            // 1.
                                            when (moveOffsetStep) {
                                                0 -> it.offset(x = (3).dp, y = (0).dp)
                                                1 -> it.offset(x = (15).dp, y = (-5).dp)
                                                else -> it
                                            }
                                        }
                                )
                            }
                            // Drawn last in this Box, so the 120dp sensor picture covers the
                            // centers of the move image and any lines beneath it.
                            Image(
                                painter = painterResource(R.drawable.bas_1),
                                contentDescription = null,
                                modifier = Modifier
                                    .size(120.dp)
                                    .align(Alignment.Center)
                            )
                        }
                    } else {
                        // Picture box for every mode other than 32. Its bounds go to a different
                        // recorder than the mode-32 box.
                        Box(
                            modifier = Modifier
                                .align(Alignment.Center)
                                .onGloballyPositioned {
                                    sensorImageDetailElement(
                                        manualElements,
                                        uiState,
                                        it
                                    )
                                },
                            contentAlignment = Alignment.TopCenter
                        ) {
                            // Mode 4 uses the top-view drawable. Mode 5 and all other modes use
                            // the plain sensor drawable.
                            Image(
                                painter = painterResource(
                                    if (uiState.value.detectionModeValue == 4)
                                        R.drawable.bas_top
                                    else R.drawable.bas
                                ),
                                contentDescription = null,
                                modifier = (when (uiState.value.detectionModeValue) {
                                    // Modes 4 and 5 draw the picture smaller and 18dp lower,
                                    // without rotation, so it sits inside the 140dp arrows. Other
                                    // modes rotate the picture by the animated negated angle
                                    // reading.
                                    4, 5 -> Modifier
                                        .size(100.dp)
                                        .offset(y = (18).dp)

                                    else -> Modifier
                                        .rotate(rotationSensorAngle)
                                }).size(120.dp)
                            )
                            // The arrow ring is drawn only in the two rotation modes, above the
                            // sensor picture because it comes later in the Box.
                            if (uiState.value.detectionModeValue == 4 || uiState.value.detectionModeValue == 5) {
                                // The drawable follows the state: 0 shows arrows at rest, 1 and 2
                                // show the two turning directions, and any other value shows a
                                // plain circle.
                                Image(
                                    painter = painterResource(
                                        when (uiState.value.stateValue) {
                                            0 -> R.drawable.bas_arrows_rest
                                            1 -> R.drawable.bas_arrows_right
                                            2 -> R.drawable.bas_arrows_left
                                            else -> R.drawable.circle
                                        }
                                    ),
                                    contentDescription = null,
                                    modifier = Modifier
                                        .size(140.dp)
                                        .let {
                                            // Only states 1 and 2 apply the animated angle. In
                                            // state 0 the arrows are drawn unrotated, even though
                                            // rotationStep still holds the angle reached earlier.
                                            when (uiState.value.stateValue) {
                                                1, 2 -> it.rotate(rotationAngle)
                                                else -> it
                                            }
                                        }
                                )
                            }
                        }
                    }
                }
                // A fixed 5dp gap, followed by the second weighted spacer that balances the one
                // before the picture box.
                Spacer(modifier = Modifier.width(5.dp))
                Spacer(modifier = Modifier.weight(1f))
                // The readout column is capped at 220dp wide and 500dp high. Its weighted rows
                // split whatever height is left after the address row and the spacers.
                Column(
                    modifier = Modifier
                        .widthIn(max = 220.dp)
                        .heightIn(max = 500.dp),
                    horizontalAlignment = Alignment.Start
                ) {
                    // The address row is not weighted, so it keeps its natural height while the
                    // cards below stretch.
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .onGloballyPositioned {
                                sensorAddressElement(
                                    manualElements,
                                    uiState,
                                    it
                                )
                            },
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        Column {
                            Text(
                                text = "MAC АДРЕС:",
                                color = colorResource(R.color.text1),
                                fontSize = 17.sp,
                                fontWeight = FontWeight.Bold
                            )
                            Text(
                                text = uiState.value.sensorAddress,
                                color = colorResource(R.color.text3),
                                fontSize = 17.sp
                            )
                        }
                        Spacer(modifier = Modifier.weight(1f))
                        Icon(
                            painter = painterResource(R.drawable.copy),
                            contentDescription = null,
                            modifier = Modifier.clickable {
                                // Copying goes through copySensorAddress with the clipboard
                                // service, the context and the state holder. The value is read
                                // when the icon is tapped.
                                copySensorAddress(clipboardManager, context, uiState)
                            },
                            tint = colorResource(R.color.secondary)
                        )
                        // Weighted spacers on both sides center the copy icon in the width the
                        // address text leaves.
                        Spacer(modifier = Modifier.weight(1f))
                    }
                    Spacer(modifier = Modifier.height(14.dp))
                    // Each card has weight 1, and the use-counter and temperature cards have 1.1,
                    // so the seven cards share a total weight of 7.2. For example, a 1.1 card gets
                    // 1.1/7.2 of the leftover height.
                    Row(
                        modifier = Modifier
                            .clip(RoundedCornerShape(12.dp))
                            .background(colorResource(R.color.primary_light))
                            .padding(horizontal = 15.dp, vertical = 5.dp)
                            .weight(1f)
                            .fillMaxSize()
                            .onGloballyPositioned {
                                sensorSigValueElement(
                                    manualElements,
                                    uiState,
                                    it
                                )
                            },
                        horizontalArrangement = Arrangement.SpaceBetween,
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        // The signal icon is chosen by UtilsService from the raw signal value. The
                        // number itself is printed unchanged beside it.
                        Image(
                            painter = painterResource(UtilsService.getSigIconByValue(uiState.value.sensorSigValue)),
                            contentDescription = null,
                            modifier = Modifier.size(30.dp)
                        )
                        Column(
                            modifier = Modifier,
                            horizontalAlignment = Alignment.End
                        ) {
                            // The value is printed as it is, with a dB suffix, for example "-70
                            // dB" for -70.
                            Text(
                                text = "${uiState.value.sensorSigValue} dB",
                                color = colorResource(R.color.text1),
                                fontSize = 17.sp
                            )
                            Text(
                                text = "уровень сигнала",
                                color = colorResource(R.color.text3),
                                fontSize = 12.sp,
                                textAlign = TextAlign.End,
                                lineHeight = 15.sp
                            )
                        }
                    }
                    Spacer(modifier = Modifier.height(5.dp))
                    Row(
                        modifier = Modifier
                            .clip(RoundedCornerShape(12.dp))
                            .background(colorResource(R.color.primary_light))
                            .padding(horizontal = 15.dp, vertical = 5.dp)
                            .weight(1f)
                            .fillMaxSize()
                            .onGloballyPositioned {
                                sensorFwValueElement(
                                    manualElements,
                                    uiState,
                                    it
                                )
                            },
                        horizontalArrangement = Arrangement.SpaceBetween,
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        Image(
                            painter = painterResource(R.drawable.microcircuit),
                            contentDescription = null,
                            modifier = Modifier.size(30.dp)
                        )
                        Column(
                            modifier = Modifier,
                            horizontalAlignment = Alignment.End
                        ) {
                            // Locale.US keeps a dot as the decimal separator whatever the device
                            // locale, with one decimal place, so 3.14 shows as "3.1".
                            Text(
                                text = String.format(
                                    Locale.US,
                                    "%.1f",
                                    uiState.value.sensorFwValue
                                ),
                                color = colorResource(R.color.text1),
                                fontSize = 17.sp
                            )
                            Text(
                                text = "версия ПО",
                                color = colorResource(R.color.text3),
                                fontSize = 12.sp,
                                textAlign = TextAlign.End,
                                lineHeight = 15.sp
                            )
                        }
                    }
                    Spacer(modifier = Modifier.height(5.dp))
                    Row(
                        modifier = Modifier
                            .clip(RoundedCornerShape(12.dp))
                            .background(colorResource(R.color.primary_light))
                            .padding(horizontal = 15.dp, vertical = 5.dp)
                            .weight(1f)
                            .fillMaxSize()
                            .onGloballyPositioned {
                                sensorBatPercentValueElement(
                                    manualElements,
                                    uiState,
                                    it
                                )
                            },
                        horizontalArrangement = Arrangement.SpaceBetween,
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        Column(
                            modifier = Modifier,
                            horizontalAlignment = Alignment.CenterHorizontally
                        ) {
                            // A battery icon value of 0 falls back to the empty-battery drawable.
                            // Any other value is used directly as a drawable resource id.
                            Image(
                                painter = painterResource(
                                    if (uiState.value.sensorBatIcon == 0) R.drawable.battery_empty
                                    else uiState.value.sensorBatIcon
                                ),
                                contentDescription = null,
                                modifier = Modifier
                                    .width(30.dp)
                                    .graphicsLayer(rotationZ = 90f)
                            )
                            // Two decimals with a dot separator and a V suffix, so 3.6 shows as
                            // "3.60 V".
                            Text(
                                text = String.format(
                                    Locale.US,
                                    "%.2f",
                                    uiState.value.sensorBatValue
                                ) + " V",
                                color = colorResource(R.color.text1),
                                fontSize = 13.sp
                            )
                        }
                        Column(
                            modifier = Modifier,
                            horizontalAlignment = Alignment.End
                        ) {
                            // The percentage is printed as it is, followed by a percent sign.
                            Text(
                                text = "${uiState.value.sensorBatPercentValue}%",
                                color = colorResource(R.color.text1),
                                fontSize = 17.sp
                            )
                            Text(
                                text = "заряд батареи",
                                color = colorResource(R.color.text3),
                                fontSize = 12.sp,
                                textAlign = TextAlign.End,
                                lineHeight = 15.sp
                            )
                        }
                    }
                    Spacer(modifier = Modifier.height(5.dp))
                    Row(
                        modifier = Modifier
                            .clip(RoundedCornerShape(12.dp))
                            .background(colorResource(R.color.primary_light))
                            .padding(horizontal = 15.dp, vertical = 5.dp)
                            .weight(1f)
                            .fillMaxSize()
                            .onGloballyPositioned {
                                detectionModeValueElement(
                                    manualElements,
                                    uiState,
                                    it
                                )
                            },
                        horizontalArrangement = Arrangement.SpaceBetween,
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        // Modes 4 and 5 share one icon. Mode 0 gets the store icon, and any
                        // unlisted mode, including -1, gets the plain circle.
                        Image(
                            painter = painterResource(
                                when (uiState.value.detectionModeValue) {
                                    0 -> R.drawable.mode_store
                                    4, 5 -> R.drawable.bas_mode_0
                                    6 -> R.drawable.bas_mode_1
                                    9 -> R.drawable.bas_mode_2
                                    10 -> R.drawable.bas_mode_3
                                    32 -> R.drawable.bas_mode_2_1
                                    else -> R.drawable.circle
                                }
                            ),
                            contentDescription = null,
                            modifier = Modifier.size(30.dp)
                        )
                        Column(
                            modifier = Modifier,
                            horizontalAlignment = Alignment.End
                        ) {
                            // Known modes get a text label and -1 shows a dash. Any other number
                            // is printed as digits, so mode 7 would show "7". Long labels may take
                            // up to two lines.
                            ResponsiveTextView(
                                text = when (uiState.value.detectionModeValue) {
                                    -1 -> "-"
                                    0 -> "склад"
                                    4 -> "вращение перпендикулярно оси"
                                    5 -> "вращение параллельно оси"
                                    6 -> "угол"
                                    9 -> "ковш"
                                    10 -> "отвал"
                                    32 -> "вибрация"
                                    else -> uiState.value.detectionModeValue.toString()
                                },
                                textAlign = TextAlign.End,
                                textStyle = TextStyle(
                                    color = colorResource(R.color.text1),
                                    fontSize = 14.sp,
                                    lineHeight = 14.sp
                                ),
                                maxLines = 2
                            )
                            Text(
                                text = "режим",
                                color = colorResource(R.color.text3),
                                fontSize = 12.sp,
                                textAlign = TextAlign.End,
                                lineHeight = 15.sp
                            )
                        }
                    }
                    // Mode 32 gets a status card keyed on the state value. Every other mode gets a
                    // state card whose icons and labels depend on the mode as well.
                    if (uiState.value.detectionModeValue == 32) {
                        Spacer(modifier = Modifier.height(5.dp))
                        Row(
                            modifier = Modifier
                                .clip(RoundedCornerShape(12.dp))
                                .background(colorResource(R.color.primary_light))
                                .padding(horizontal = 15.dp, vertical = 5.dp)
                                .weight(1f)
                                .fillMaxSize()
                                .onGloballyPositioned {
                                    stateValueElement(
                                        manualElements,
                                        uiState,
                                        it
                                    )
                                },
                            horizontalArrangement = Arrangement.SpaceBetween,
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            // States 0 and 1 share the same icon. Only state 2 has its own icon,
                            // and anything else shows the circle.
                            Image(
                                painter = painterResource(
                                    when (uiState.value.stateValue) {
                                        0 -> R.drawable.bas_mode_0_1
                                        1 -> R.drawable.bas_mode_0_1
                                        2 -> R.drawable.bas_mode_1_1
                                        else -> R.drawable.circle
                                    }
                                ),
                                contentDescription = null,
                                modifier = Modifier.size(30.dp)
                            )
                            Column(
                                modifier = Modifier,
                                horizontalAlignment = Alignment.End
                            ) {
                                // States 0, 1 and 2 have labels for no motion, active and working.
                                // -1 shows a dash, and any other state is printed as its number.
                                ResponsiveTextView(
                                    text = when (uiState.value.stateValue) {
                                        -1 -> "-"
                                        0 -> "нет движения"
                                        1 -> "активное состояние"
                                        2 -> "в работе"
                                        else -> uiState.value.stateValue.toString()
                                    },
                                    textAlign = TextAlign.End,
                                    textStyle = TextStyle(
                                        color = colorResource(R.color.text1),
                                        fontSize = 14.sp,
                                        lineHeight = 14.sp
                                    ),
                                    maxLines = 2
                                )
                                Text(
                                    text = "статус",
                                    color = colorResource(R.color.text3),
                                    fontSize = 12.sp,
                                    textAlign = TextAlign.End,
                                    lineHeight = 15.sp
                                )
                            }
                        }
                    } else {
                        Spacer(modifier = Modifier.height(5.dp))
                        Row(
                            modifier = Modifier
                                .clip(RoundedCornerShape(12.dp))
                                .background(colorResource(R.color.primary_light))
                                .padding(horizontal = 15.dp, vertical = 5.dp)
                                .weight(1f)
                                .fillMaxSize()
                                .onGloballyPositioned {
                                    recordStateValuePosition(
                                        manualElements,
                                        uiState,
                                        it
                                    )
                                },
                            horizontalArrangement = Arrangement.SpaceBetween,
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            // The icon depends on both values. In modes 4 and 5, state 0, 1 or 2
                            // picks rest, clockwise or counter-clockwise. In other modes only
                            // states 0 and 1 have triggering icons, so state 2 falls to the
                            // circle.
                            Image(
                                painter = painterResource(
                                    when (uiState.value.detectionModeValue) {
                                        4, 5 -> when (uiState.value.stateValue) {
                                            0 -> R.drawable.rotation_rest
                                            1 -> R.drawable.rotation_right
                                            2 -> R.drawable.rotation_left
                                            else -> R.drawable.circle
                                        }

                                        else -> when (uiState.value.stateValue) {
                                            0 -> R.drawable.triggering_none
                                            1 -> R.drawable.triggering
                                            else -> R.drawable.circle
                                        }
                                    }
                                ),
                                contentDescription = null,
                                modifier = Modifier.size(30.dp)
                            )
                            Spacer(modifier = Modifier.width(10.dp))
                            Column(
                                modifier = Modifier,
                                horizontalAlignment = Alignment.End
                            ) {
                                // A mode of -1 shows a dash whatever the state. In modes 4 and 5
                                // the state labels describe no rotation, clockwise or
                                // counter-clockwise. Otherwise they describe not triggered or
                                // triggered, and any other state is printed as its number.
                                ResponsiveTextView(
                                    text = when (uiState.value.detectionModeValue) {
                                        -1 -> "-"
                                        4, 5 -> when (uiState.value.stateValue) {
                                            0 -> "нет вращения"
                                            1 -> "вращение по часовой стрелке"
                                            2 -> "вращение против часовой стрелки"
                                            else -> uiState.value.stateValue.toString()
                                        }

                                        else -> when (uiState.value.stateValue) {
                                            0 -> "нет сработки"
                                            1 -> "сработка"
                                            else -> uiState.value.stateValue.toString()
                                        }
                                    },
                                    textAlign = TextAlign.End,
                                    textStyle = TextStyle(
                                        color = colorResource(R.color.text1),
                                        fontSize = 14.sp,
                                        lineHeight = 14.sp
                                    ),
                                    maxLines = 2
                                )
                                Text(
                                    text = "состояние",
                                    color = colorResource(R.color.text3),
                                    fontSize = 12.sp,
                                    textAlign = TextAlign.End,
                                    lineHeight = 15.sp
                                )
                            }
                        }
                    }
                    Spacer(modifier = Modifier.height(5.dp))
                    // Weight 1.1 makes this card and the temperature card slightly taller than the
                    // others in the column.
                    Row(
                        modifier = Modifier
                            .clip(RoundedCornerShape(12.dp))
                            .background(colorResource(R.color.primary_light))
                            .padding(horizontal = 15.dp, vertical = 5.dp)
                            .weight(1.1f)
                            .fillMaxSize()
                            .onGloballyPositioned {
                                recordUseCounterPosition(
                                    manualElements,
                                    uiState,
                                    it
                                )
                            },
                        horizontalArrangement = Arrangement.SpaceBetween,
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        Image(
                            painter = painterResource(R.drawable.active_count),
                            contentDescription = null,
                            modifier = Modifier.size(30.dp)
                        )
                        Column(
                            modifier = Modifier,
                            horizontalAlignment = Alignment.End
                        ) {
                            // The use counter is turned into display text by
                            // UtilsService.timeInSecToFormatString. This card prints only the
                            // helper's result.
                            Text(
                                text = UtilsService.timeInSecToFormatString(uiState.value.useCounter),
                                color = colorResource(R.color.text1),
                                fontSize = 14.sp
                            )
                            Text(
                                text = "моточасы",
                                color = colorResource(R.color.text3),
                                fontSize = 12.sp,
                                textAlign = TextAlign.End,
                                lineHeight = 15.sp
                            )
                        }
                    }
                    Spacer(modifier = Modifier.height(5.dp))
                    Row(
                        modifier = Modifier
                            .clip(RoundedCornerShape(12.dp))
                            .background(colorResource(R.color.primary_light))
                            .padding(horizontal = 15.dp, vertical = 5.dp)
                            .weight(1.1f)
                            .fillMaxSize()
                            .onGloballyPositioned {
                                recordTempValuePosition(
                                    manualElements,
                                    uiState,
                                    it
                                )
                            },
                        horizontalArrangement = Arrangement.SpaceBetween,
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        // Only negative readings get the blue thermometer. Exactly 0.0 and above
                        // show the orange one.
                        Image(
                            painter = painterResource(
                                if (uiState.value.tempValue < 0.0) R.drawable.thermometer_blue
                                else R.drawable.thermometer_orange
                            ),
                            contentDescription = null,
                            modifier = Modifier.size(30.dp)
                        )
                        Column(
                            modifier = Modifier,
                            horizontalAlignment = Alignment.End
                        ) {
                            // Two decimals with a dot separator, followed by the unit suffix, so
                            // -3.456 shows as "-3.46".
                            Text(
                                text = String.format(
                                    Locale.US,
                                    "%.2f",
                                    uiState.value.tempValue
                                ) + "\u00b0\u0421",
                                color = colorResource(R.color.text1),
                                fontSize = 15.sp
                            )
                            Text(
                                text = "температура",
                                color = colorResource(R.color.text3),
                                fontSize = 12.sp,
                                textAlign = TextAlign.End,
                                lineHeight = 15.sp
                            )
                        }
                    }
                }
            }
            Spacer(modifier = Modifier.height(5.dp))
            // Mirrors the picture row above: weighted spacers, a 140dp slot like the picture box
            // and a 220dp cap like the readout column. That puts the button under the picture and
            // the readout card under the column.
            Row(
                modifier = Modifier.widthIn(max = 500.dp),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                Spacer(modifier = Modifier.weight(1f))
                Row(
                    modifier = Modifier
                        .width(140.dp)
                        .padding(start = 5.dp, top = 5.dp, bottom = 5.dp)
                ) {
                    // In mode 32 the button runs autoCalibrate. In other modes it goes through
                    // onCalibrateClick, which also receives the store-mode alert callback and the
                    // state holder.
                    if (uiState.value.detectionModeValue == 32) {
                        Button(
                            onClick = { autoCalibrate(sharedViewModel) },
                            modifier = Modifier.onGloballyPositioned {
                                recordAngleValueButtonPosition(
                                    manualElements,
                                    uiState,
                                    it
                                )
                            },
                            enabled = uiState.value.isPasswordConfirmed == true,
                            shape = MaterialTheme.shapes.small,
                            colors = ButtonDefaults.buttonColors(
                                containerColor = colorResource(R.color.green),
                                disabledContainerColor = colorResource(R.color.primary_variant)
                            )
                        ) {
                            ComposableSingletonsBasSensorMainView.calibrationButtonText(this)
                        }
                    } else {
                        Button(
                            onClick = { onCalibrateClick(showStoreModeAlert, sharedViewModel, uiState) },
                            modifier = Modifier.onGloballyPositioned {
                                // The non-32 button reports its bounds through a different
                                // recorder from the mode-32 button. Each recorder receives the
                                // state holder and reads the state itself.
                                recordAngleValueButtonIfActive(
                                    manualElements,
                                    uiState,
                                    it
                                )
                            },
                            enabled = uiState.value.isPasswordConfirmed == true,
                            shape = MaterialTheme.shapes.small,
                            colors = ButtonDefaults.buttonColors(
                                containerColor = colorResource(R.color.green),
                                disabledContainerColor = colorResource(R.color.primary_variant)
                            )
                        ) {
                            // The label is composed from the state holder, so it can follow the
                            // mode and state.
                            CalibrationButtonLabel(uiState)
                        }
                    }
                }
                Spacer(modifier = Modifier.width(5.dp))
                Spacer(modifier = Modifier.weight(1f))
                Row(
                    modifier = Modifier
                        .widthIn(max = 220.dp)
                        .clip(RoundedCornerShape(12.dp))
                        .background(colorResource(R.color.primary_light))
                        .padding(horizontal = 15.dp, vertical = 5.dp)
                        .onGloballyPositioned {
                            recordAngleValuePosition(
                                manualElements,
                                uiState,
                                it
                            )
                        },
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // In mode 32 this card shows angleValue as a plain number with a
                    // revolutions-per-minute caption and the revolutions icon.
                    if (uiState.value.detectionModeValue == 32) {
                        Image(
                            painter = painterResource(R.drawable.revo),
                            contentDescription = null,
                            modifier = Modifier.size(30.dp)
                        )
                        Spacer(modifier = Modifier.weight(1f))
                        Column(
                            modifier = Modifier,
                            horizontalAlignment = Alignment.End
                        ) {
                            Text(
                                text = uiState.value.angleValue.toString(),
                                color = colorResource(R.color.text1),
                                fontSize = 15.sp
                            )
                            Text(
                                text = "обороты в минуту",
                                color = colorResource(R.color.text3),
                                fontSize = 12.sp,
                                textAlign = TextAlign.End,
                                lineHeight = 15.sp
                            )
                        }
                    } else {
                        // Modes 4 and 5 use the revolutions icon. All other modes use the angle
                        // icon.
                        Image(
                            painter = painterResource(
                                when (uiState.value.detectionModeValue) {
                                    4, 5 -> R.drawable.revo
                                    else -> R.drawable.angle
                                }
                            ),
                            contentDescription = null,
                            modifier = Modifier.size(30.dp)
                        )
                        Spacer(modifier = Modifier.weight(1f))
                        Column(
                            modifier = Modifier,
                            horizontalAlignment = Alignment.End
                        ) {
                            // -1 shows a dash. Modes 4 and 5 print revoValue, and every other mode
                            // prints angleValue with a degree sign, so an angle of 12 shows as
                            // "12°".
                            Text(
                                text = when (uiState.value.detectionModeValue) {
                                    -1 -> "-"
                                    4, 5 -> uiState.value.revoValue.toString()
                                    else -> String.format("${uiState.value.angleValue}\u00b0")
                                },
                                color = colorResource(R.color.text1),
                                fontSize = 15.sp
                            )
                            // The caption follows the same split: a dash, a revolutions caption
                            // for modes 4 and 5, or an angle caption.
                            Text(
                                text = when (uiState.value.detectionModeValue) {
                                    -1 -> "-"
                                    4, 5 -> "обороты"
                                    else -> "угол"
                                },
                                color = colorResource(R.color.text3),
                                fontSize = 12.sp,
                                textAlign = TextAlign.End,
                                lineHeight = 15.sp
                            )
                        }
                    }
                }
            }
            // The extra 80dp of scrollable bottom space is added while the manual is shown; the
            // relayout it brings lets the elements record their bounds for it.
            if (uiState.value.isShowManualSensor) {
                Spacer(modifier = Modifier.height(80.dp))
            }
        }
    }
}
