package com.gardato.arnavisensorconfigurator.compose.bas.settingsManualBucketTilt

import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.gardato.arnavisensorconfigurator.R
import kotlinx.coroutines.launch

@Composable
fun BasSensorSettingsManualBucketTiltView(
	onCancelEvent: () -> Unit = {},
	onConfirmEvent: () -> Unit = {},
	reverse: Boolean = false,
) {
	
	val maxSteps = remember { mutableIntStateOf(5) }
	// Five steps; counter, step views and confirm logic all read this same state.
	val step = remember { mutableIntStateOf(1.takeIf { !reverse } ?: maxSteps.value) }
	val scrollState = rememberScrollState()
	val isHaveScrollShowed = remember { mutableStateOf(false) }
	val coroutineScope = rememberCoroutineScope()
	
	Column(
		modifier = Modifier
			.background(colorResource(R.color.primary).copy(alpha = 0.7f))
			.fillMaxSize()
			.pointerInput(Unit) {
				// An empty press handler still takes presses on the dimmed backdrop, so they are
				// not passed to what lies under the overlay.
				detectTapGestures(
					onPress = {}
				)
			},
		verticalArrangement = Arrangement.Center,
		horizontalAlignment = Alignment.CenterHorizontally,
	) {
		// Fixed-height card. Taller step content scrolls inside the inner column instead of
		// growing the card.
		Column(
			modifier = Modifier
				.clip(RoundedCornerShape(16.dp))
				.widthIn(max = 350.dp)
				.height(750.dp)
				.fillMaxWidth()
				.background(colorResource(R.color.primary))
				.padding(horizontal = 20.dp, vertical = 25.dp),
			verticalArrangement = Arrangement.Top,
			horizontalAlignment = Alignment.CenterHorizontally,
		) {
			Box(
				modifier = Modifier.fillMaxWidth(),
				contentAlignment = Alignment.TopStart,
			) {
				Text(
					text = "Режим работы",
					modifier = Modifier.align(Alignment.Center),
					color = colorResource(R.color.gray),
					fontSize = 15.sp,
				)
				// Progress counter, for example "2 / 5" on the second step.
				Text(
					text = "${step.value} / ${maxSteps.value}",
					modifier = Modifier
						.align(Alignment .CenterEnd)
						.offset(y = (-10).dp),
					color = colorResource(R.color.gray),
					fontSize = 12.sp,
				)
			}
			Spacer(modifier = Modifier.height(10.dp))
			Column(
				modifier = Modifier
					.widthIn(max = 300.dp)
					.fillMaxSize()
					.verticalScroll(scrollState),
				verticalArrangement = Arrangement.Top,
				horizontalAlignment = Alignment.CenterHorizontally,
			) {
				// Only values 1 to 5 show content. Any other step leaves this area empty, so new
				// steps need a branch here as well as a larger maxSteps.
				when (step.value) {
					1 -> { BasSensorSettingsManualBucketTiltStep1View() }
					2 -> { BasSensorSettingsManualBucketTiltStep2View() }
					3 -> { BasSensorSettingsManualBucketTiltStep3View() }
					4 -> { BasSensorSettingsManualBucketTiltStep4View() }
					5 -> { BasSensorSettingsManualBucketTiltStep5View() }
				}
				Spacer(modifier = Modifier.height(20.dp))
				Spacer(modifier = Modifier.weight(1.0f))
				Row(
					horizontalArrangement = Arrangement.Start,
					verticalAlignment = Alignment.Top,
				) {
					Spacer(modifier = Modifier.weight(1.0f))
					// Going back or cancelling is decided from the shared step state, not here.
					Button(
						onClick = {
							cancelStepClick(
								step = step,
								onCancelEvent = onCancelEvent
							)
						},
						modifier = Modifier
							.widthIn(max = 150.dp)
							.fillMaxWidth(),
						shape = MaterialTheme.shapes.small,
						contentPadding = PaddingValues(horizontal = 10.dp, vertical = 13.dp),
						colors = ButtonDefaults.buttonColors(
							containerColor = Color.Transparent,
						),
					) {
						cancelButtonContent(step = step)
					}
					Spacer(modifier = Modifier.width(10.dp))
					// Advancing or finishing is decided from step and maxSteps together.
					Button(
						onClick = {
							confirmStepClick(
								step = step,
								maxSteps = maxSteps,
								onConfirmEvent = onConfirmEvent
							)
						},
						modifier = Modifier
							.widthIn(max = 150.dp)
							.fillMaxWidth(),
						shape = MaterialTheme.shapes.small,
						contentPadding = PaddingValues(horizontal = 10.dp, vertical = 13.dp),
						colors = ButtonDefaults.buttonColors(
							containerColor = colorResource(R.color.blue),
						),
					) {
						confirmButtonContent(step = step, maxSteps = maxSteps)
					}
					Spacer(modifier = Modifier.weight(1.0f))
				}
			}
		}
	}
	
	// Re-runs on each step change. The scroll hint starts only while it has not been shown and the
	// content can scroll more than 100 px.
	LaunchedEffect(step.value) {
		if (!isHaveScrollShowed.value && scrollState.maxValue > 100) {
			coroutineScope.launch { scrollHintBlock(isHaveScrollShowed, scrollState) }
		}
	}

}
