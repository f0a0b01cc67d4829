/*
 * Renders the in-app update flow from the shared UpdateCoordinator state as a toast for one-shot
 * messages plus at most one of three widgets: a blocking force-update screen, a bottom progress
 * banner or an optional offer dialog. UpdateUi collects the state, picks the widget in priority
 * order and sends button presses back to UpdateCoordinator through startUpdate, completeUpdate,
 * dismissDialog and consumeMessage. Both dialogs filter release notes through ReleaseNotes.pick
 * and draw them with MiniMarkdownText. The banner and the force screen both delegate the
 * running-status display to UpdateProgressContent.
 */
package com.gardato.arnavisensorconfigurator.update

import android.app.Activity
import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.gardato.arnavisensorconfigurator.R

/**
 * Chooses the update widget for the current state: force dialog, progress banner
 * or optional offer dialog.
 */
@Composable
fun UpdateUi() {
    // Lifecycle-aware collection pauses while the UI is below STARTED, and every new state value
    // recomposes this function.
    val state by UpdateCoordinator.state.collectAsStateWithLifecycle()
    val context = LocalContext.current
    // The context can be something other than an Activity, and then both update buttons do nothing
    // because startUpdate is only called with an Activity.
    val activity = context as? Activity

    // Keying on the message restarts the effect only when the message value changes. Calling
    // consumeMessage after the toast tells the coordinator that the message has been shown.
    LaunchedEffect(state.message) {
        state.message?.let {
            Toast.makeText(context, it, Toast.LENGTH_LONG).show()
            UpdateCoordinator.consumeMessage()
        }
    }

    when {
        // Branch order sets the priority. A forced update wins over an active download, so the
        // force screen shows its own progress instead of the banner. The offer dialog appears only
        // when neither of the first two applies.
        state.forceUpdateRequired -> ForceUpdateDialog(
            state = state,
            onUpdateClick = { activity?.let { UpdateCoordinator.startUpdate(it) } },
        )
        state.updating -> UpdateProgressBanner(progress = state.progress)
        // If dialogVisible is true but available is null, nothing is drawn. That check is also
        // what makes the non-null assertion below hold.
        state.dialogVisible && state.available != null -> UpdateOfferDialog(
            available = state.available!!,
            onUpdateClick = { activity?.let { UpdateCoordinator.startUpdate(it) } },
            onLaterClick = { UpdateCoordinator.dismissDialog() },
        )
    }
}

@Composable
private fun UpdateOfferDialog(
    available: UpdateCheckResult.Available,
    onUpdateClick: () -> Unit,
    onLaterClick: () -> Unit,
) {
    // A null result leaves out the whole "what's new" section, so the dialog shows only the
    // version line.
    val notes = ReleaseNotes.pick(available.releaseNotes)
    // Back presses and taps outside the dialog go to the same handler as the "later" button, so
    // each of them dismisses the offer.
    AlertDialog(
        onDismissRequest = onLaterClick,
        containerColor = R.color.secondary.let { androidx.compose.ui.res.colorResource(it) },
        title = { Text(text = "Доступно обновление") },
        text = {
            Column(
                modifier = Modifier
                    .heightIn(max = 360.dp)
                    .verticalScroll(rememberScrollState()),
            ) {
                // A blank version name hides the version line instead of showing an empty label.
                if (available.versionName.isNotBlank()) {
                    Text(text = "Версия ${available.versionName}", fontSize = 17.sp)
                }
                if (notes != null) {
                    Spacer(modifier = Modifier.size(12.dp))
                    Text(text = "Что нового", fontSize = 15.sp, fontWeight = FontWeight.Bold)
                    Spacer(modifier = Modifier.size(4.dp))
                    val textColor = androidx.compose.ui.res.colorResource(R.color.text1)
                    MiniMarkdownText(notes, textColor)
                }
            }
        },
        confirmButton = {
            Button(
                onClick = onUpdateClick,
                colors = ButtonDefaults.buttonColors(
                    containerColor = androidx.compose.ui.res.colorResource(R.color.blue),
                ),
            ) { Text(text = "Обновить", fontSize = 16.sp) }
        },
        dismissButton = {
            Button(
                onClick = onLaterClick,
                colors = ButtonDefaults.buttonColors(
                    containerColor = androidx.compose.ui.res.colorResource(R.color.primary_variant),
                    contentColor = androidx.compose.ui.res.colorResource(R.color.blue),
                ),
            ) { Text(text = "Позже", fontSize = 16.sp) }
        },
        properties = DialogProperties(),
    )
}

/** Non-blocking progress shown while download/verify/install runs for an optional update. */
@Composable
private fun UpdateProgressBanner(progress: UpdateProgress?) {
    // The full-size box aligned to BottomCenter pins the card to the bottom edge over whatever is
    // drawn behind it.
    Box(
        modifier = Modifier.fillMaxSize(),
        contentAlignment = Alignment.BottomCenter,
    ) {
        // The first padding gives an outer margin before the clip and background, and the last
        // padding gives inner spacing inside the rounded card.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 16.dp, vertical = 24.dp)
                .clip(RoundedCornerShape(12.dp))
                .background(androidx.compose.ui.res.colorResource(R.color.primary_variant))
                .padding(16.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // Once the download is ready, the status display gives way to an install button that
            // calls completeUpdate.
            if (progress == UpdateProgress.ReadyToComplete) {
                Text(
                    text = "Обновление скачано",
                    color = androidx.compose.ui.res.colorResource(R.color.text1),
                    fontSize = 15.sp,
                )
                Spacer(modifier = Modifier.size(10.dp))
                Button(
                    onClick = { UpdateCoordinator.completeUpdate() },
                    colors = ButtonDefaults.buttonColors(
                        containerColor = androidx.compose.ui.res.colorResource(R.color.blue),
                    ),
                ) { Text(text = "Установить", fontSize = 16.sp) }
            } else {
                UpdateProgressContent(progress)
            }
        }
    }
}

@Composable
private fun ForceUpdateDialog(
    state: UpdateUiState,
    onUpdateClick: () -> Unit,
) {
    // Without an available update the function returns before drawing, so a force flag with no
    // update info shows nothing.
    val available = state.available ?: return
    val notes = ReleaseNotes.pick(available.releaseNotes)
    // The empty dismiss handler, together with disabled back and outside dismissal, leaves the
    // user no way to close the screen. Turning off the platform default width lets the dialog fill
    // the whole screen.
    Dialog(
        onDismissRequest = {},
        properties = DialogProperties(
            dismissOnBackPress = false,
            dismissOnClickOutside = false,
            usePlatformDefaultWidth = false,
        ),
    ) {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .background(androidx.compose.ui.res.colorResource(R.color.primary))
                .padding(24.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.Center,
        ) {
            Text(
                text = "Требуется обновление",
                color = androidx.compose.ui.res.colorResource(R.color.text1),
                fontSize = 22.sp,
                fontWeight = FontWeight.Bold,
                textAlign = TextAlign.Center,
            )
            Spacer(modifier = Modifier.size(12.dp))
            Text(
                text = buildString {
                    append("Установленная версия приложения больше не поддерживается.\n")
                    append("Для продолжения работы установите обновление")
                    // For example, versionName "2.1" ends the sentence with "обновление (версия
                    // 2.1).", while a blank name ends it with "обновление.".
                    available.versionName.takeIf { it.isNotBlank() }?.let {
                        append(" (версия $it)")
                    }
                    append('.')
                },
                color = androidx.compose.ui.res.colorResource(R.color.text3),
                fontSize = 15.sp,
                textAlign = TextAlign.Center,
                lineHeight = 20.sp,
            )
            if (notes != null) {
                Spacer(modifier = Modifier.size(20.dp))
                // A weight with fill set to false lets the notes shrink when space is short, so
                // the button below stays visible. The notes never grow beyond 260dp.
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .weight(1f, fill = false)
                        .heightIn(max = 260.dp)
                        .verticalScroll(rememberScrollState()),
                    horizontalAlignment = Alignment.Start,
                ) {
                    MiniMarkdownText(notes, androidx.compose.ui.res.colorResource(R.color.text1))
                }
            }
            Spacer(modifier = Modifier.size(28.dp))
            // ReadyToComplete is checked before the updating flag, so the install button replaces
            // the progress display even while updating is still true. When neither applies, the
            // start button is shown.
            when {
                state.progress == UpdateProgress.ReadyToComplete ->
                    Button(
                        onClick = { UpdateCoordinator.completeUpdate() },
                        colors = ButtonDefaults.buttonColors(
                            containerColor = androidx.compose.ui.res.colorResource(R.color.blue),
                        ),
                    ) { Text(text = "Установить", fontSize = 16.sp) }
                state.updating ->
                    UpdateProgressContent(state.progress)
                else ->
                    Button(
                        onClick = onUpdateClick,
                        colors = ButtonDefaults.buttonColors(
                            containerColor = androidx.compose.ui.res.colorResource(R.color.blue),
                        ),
                    ) { Text(text = "Обновить", fontSize = 16.sp) }
            }
        }
    }
}

/**
 * Status text and a progress bar for the running update, using the app theme colors.
 */
@Composable
private fun UpdateProgressContent(progress: UpdateProgress?) {
    val textColor = androidx.compose.ui.res.colorResource(R.color.text1)
    Column(
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // A Downloading state with a null percent shows the text without a number. A null
        // progress, or any state not listed here, falls back to "Подготовка…".
        val statusText = when (progress) {
            is UpdateProgress.Downloading -> progress.percent?.let { "Скачивание… $it%" } ?: "Скачивание…"
            UpdateProgress.Verifying -> "Проверка файла обновления…"
            UpdateProgress.AwaitingUserAction -> "Подтвердите установку…"
            UpdateProgress.ReadyToComplete -> "Обновление скачано"
            UpdateProgress.Installing -> "Установка…"
            else -> "Подготовка…"
        }
        Text(
            text = statusText,
            color = textColor,
            fontSize = 15.sp,
        )
        Spacer(modifier = Modifier.size(14.dp))
        // Only Downloading with a known percent gets a determinate bar. For example, 42 becomes a
        // fill of 0.42, and every other state shows a spinner.
        val percent = (progress as? UpdateProgress.Downloading)?.percent
        if (percent != null) {
            // The bar spans 80% of the available width so that it sits centered under the status
            // text.
            LinearProgressIndicator(
                progress = { percent / 100f },
                modifier = Modifier.fillMaxWidth(0.8f),
                color = androidx.compose.ui.res.colorResource(R.color.green),
            )
        } else {
            CircularProgressIndicator(
                modifier = Modifier.size(32.dp),
                color = androidx.compose.ui.res.colorResource(R.color.green),
            )
        }
    }
}
