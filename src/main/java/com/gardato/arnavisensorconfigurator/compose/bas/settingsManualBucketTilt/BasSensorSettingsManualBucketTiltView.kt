/*
 * Draws a full-screen dimmed overlay holding a card that pages through five instruction pages of
 * text and images, with a step counter and Back and Next buttons. The current page lives in one
 * MutableIntState created in the main composable. That state is passed to backClick and nextClick,
 * which change it or fire the caller's callbacks at either end, and to the two label composables,
 * which read it to pick their text. Changing the step recomposes the page switch and the counter.
 * It also re-keys a LaunchedEffect that may start a scroll hint once per overlay. The reverse flag
 * decides only which page is shown first.
 */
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
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.MutableIntState
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import com.gardato.arnavisensorconfigurator.ui.theme.red1
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.tooling.preview.Preview
import com.gardato.arnavisensorconfigurator.ui.theme.ArnaviSensorConfiguratorTheme

/**
 * Shows the overlay and lets the user page through five pages. reverse picks the starting page.
 * onCancelEvent fires only when Back is pressed on page 1, and onConfirmEvent only when Next is
 * pressed on the last page. Neither path hides the overlay or resets the page, so the caller has
 * to stop composing this view to close it.
 */
@Composable
fun BasSensorSettingsManualBucketTiltView(
	onCancelEvent: () -> Unit = {},
	onConfirmEvent: () -> Unit = {},
	reverse: Boolean = false,
) {
	
	// Total page count, which must equal the number of branches in the when below: nextClick
	// confirms when step reaches it, and the header shows it as the total.
	val maxSteps = remember { mutableIntStateOf(5) }
	// Starting page: with reverse false, takeIf keeps 1. With reverse true it yields null and the
	// elvis falls back to maxSteps, so the overlay opens on page 5. Because the value is
	// remembered, changing reverse after the first composition does not move the page.
	val step = remember { mutableIntStateOf(1.takeIf { !reverse } ?: maxSteps.value) }
	// One scroll state serves the content column for every page; the effect at the end reads its
	// maxValue.
	val scrollState = rememberScrollState()
	// Flag handed to the scroll effect; the effect below launches it only while this is still
	// false.
	val isHaveScrollShowed = remember { mutableStateOf(false) }
	// This scope lives as long as the composable, not as long as one LaunchedEffect run, so work
	// launched in it is not cancelled when the step changes.
	val coroutineScope = rememberCoroutineScope()
	
	// Backdrop filling the screen with the primary color at 70% opacity, centering the card both
	// ways.
	Column(
		modifier = Modifier
			.background(colorResource(R.color.primary).copy(alpha = 0.7f))
			.fillMaxSize()
			.pointerInput(Unit) {
				// An empty press handler gives the backdrop its own gesture detector, so presses
				// outside the card are taken here instead of reaching the content underneath.
				detectTapGestures(
					onPress = {}
				)
			},
		verticalArrangement = Arrangement.Center,
		horizontalAlignment = Alignment.CenterHorizontally,
	) {
		// Card at most 350dp wide and a fixed 750dp tall. Clip comes before background so the fill
		// follows the 16dp corners, and the padding comes last so it insets the content inside the
		// fill.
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
			// Header: the title is centered, and the counter is pinned to the end and lifted 10dp
			// above the title line.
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
				// Reads both states, e.g. page 2 of 5 shows "2 / 5", and recomposes whenever step
				// changes.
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
			// Scrolling column, at most 300dp wide, holding the current page and the buttons, so a
			// tall page scrolls inside the fixed-height card.
			Column(
				modifier = Modifier
					.widthIn(max = 300.dp)
					.fillMaxSize()
					.verticalScroll(scrollState),
				verticalArrangement = Arrangement.Top,
				horizontalAlignment = Alignment.CenterHorizontally,
			) {
				// Picks the page by step. A value outside 1..5 would render no page, but backClick
				// and nextClick only move step within 1..maxSteps.
				when (step.value) {
					1 -> { BasSensorSettingsManualBucketTiltStep1View() }
					2 -> { BasSensorSettingsManualBucketTiltStep2View() }
					3 -> { BasSensorSettingsManualBucketTiltStep3View() }
					4 -> { BasSensorSettingsManualBucketTiltStep4View() }
					5 -> { BasSensorSettingsManualBucketTiltStep5View() }
				}
				// Fixed gap between the page content and the buttons.
				Spacer(modifier = Modifier.height(20.dp))
				Spacer(modifier = Modifier.weight(1.0f))
				Row(
					horizontalArrangement = Arrangement.Start,
					verticalAlignment = Alignment.Top,
				) {
					// Weighted spacers at both ends share the free width equally, centering the
					// two buttons (each at most 150dp).
					Spacer(modifier = Modifier.weight(1.0f))
					// Back button with a transparent container, so only its colored label shows.
					Button(
						onClick = {
							backClick(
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
						// The label reads the same step state as backClick, so the text always
						// matches what a press will do.
						BackButtonLabel(step = step)
					}
					Spacer(modifier = Modifier.width(10.dp))
					// Next button on a blue container.
					Button(
						onClick = {
							nextClick(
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
						// Label switches on the same step == maxSteps test that nextClick uses.
						NextButtonLabel(step = step, maxSteps = maxSteps)
					}
					Spacer(modifier = Modifier.weight(1.0f))
				}
			}
		}
	}
	
	// Runs after the first composition and again after every step change.
	LaunchedEffect(step.value) {
		// Starts the hint only if it has not yet been shown and the content can scroll more than
		// 100 (maxValue is in pixels). For example, a page overflowing by 60 pixels does not
		// trigger it, while one overflowing by 300 does.
		if (!isHaveScrollShowed.value && scrollState.maxValue > 100) {
			// Launched in the composable's scope rather than run inline, so a following step
			// change does not cancel it.
			coroutineScope.launch { BasSensorSettingsManualBucketTiltScrollEffect(isHaveScrollShowed, scrollState) }
		}
	}

}

val basSensorSettingsManualBucketTiltViewLambda1 = { }
val basSensorSettingsManualBucketTiltViewLambda3 = { }

/**
 * On page 1, calls onCancelEvent and leaves step at 1. Otherwise it moves back one page, e.g. 3
 * becomes 2. Since it only decrements above 1, step never drops below 1.
 */
fun backClick(step: MutableIntState, onCancelEvent: () -> Unit) {
    if (step.intValue == 1) {
        onCancelEvent()
    } else {
        step.intValue--
    }
}

/**
 * Shows "Отмена" in red1 on page 1 and "Назад" in blue on later pages. Reading intValue here makes
 * the label recompose with the step. The RowScope receiver matches the Button content lambda it is
 * called from.
 */
@Composable
fun RowScope.BackButtonLabel(step: MutableIntState) {
    Text(
        text = if (step.intValue == 1) "Отмена" else "Назад",
        color = if (step.intValue == 1) red1 else colorResource(id = R.color.blue),
        fontSize = 15.sp
    )
}

/**
 * On the last page, calls onConfirmEvent and leaves step unchanged. Otherwise it advances one
 * page, e.g. 4 becomes 5. So step never exceeds maxSteps, and each further press on the last page
 * fires onConfirmEvent again.
 */
fun nextClick(step: MutableIntState, maxSteps: MutableIntState, onConfirmEvent: () -> Unit) {
    if (step.intValue == maxSteps.intValue) {
        onConfirmEvent()
    } else {
        step.intValue++
    }
}

/**
 * Shows "Включить" on the last page and "Далее" before it, always in the text1 color.
 */
@Composable
fun RowScope.NextButtonLabel(step: MutableIntState, maxSteps: MutableIntState) {
    Text(
        text = if (step.intValue == maxSteps.intValue) "Включить" else "Далее",
        color = colorResource(id = R.color.text1),
        fontSize = 15.sp
    )
}

/**
 * Page 1: an icon, the title and a description, with no number badge. Its children are emitted
 * straight into the caller's scrolling Column, which stacks and centers them.
 */
@Composable
private fun BasSensorSettingsManualBucketTiltStep1View() {
    // Fixed 40dp icon, centered by the parent column.
    Image(
        painter = painterResource(id = R.drawable.bas_manual_icon_bucket_1),
        contentDescription = "Bucket",
        modifier = Modifier.size(40.dp)
    )

    Spacer(modifier = Modifier.height(10.dp))

    Text(
        text = "Отвал",
        modifier = Modifier.fillMaxWidth(),
        color = colorResource(id = R.color.blue),
        fontSize = 20.sp,
        fontWeight = FontWeight.Bold,
        textAlign = TextAlign.Center
    )

    Spacer(modifier = Modifier.height(5.dp))

    // Light, centered description; a 19sp line height over a 15sp font spaces the wrapped lines.
    Text(
        text = "Данныи\u0306 режим предназначен для контроля работы снегоуборочных машин, греи\u0306деров, бульдозеров и подобнои\u0306 спецтехники.",
        modifier = Modifier.fillMaxWidth(),
        color = colorResource(id = R.color.text1),
        fontSize = 15.sp,
        fontWeight = FontWeight.Light,
        textAlign = TextAlign.Center,
        lineHeight = 19.sp
    )
}

/**
 * Page 2: the title, a number badge, one instruction line and an illustration on a rounded panel.
 */
@Composable
private fun BasSensorSettingsManualBucketTiltStep2View() {
    Text(
        text = "Отвал",
        modifier = Modifier.fillMaxWidth(),
        color = colorResource(id = R.color.blue),
        fontSize = 20.sp,
        fontWeight = FontWeight.Bold,
        textAlign = TextAlign.Center
    )

    Spacer(modifier = Modifier.height(10.dp))

    // Badge: clip, then background, then padding, so the blue fill gets 5dp rounded corners and
    // the padding sits inside the fill around the digit.
    Text(
        text = "1",
        modifier = Modifier
            .clip(RoundedCornerShape(5.dp))
            .background(colorResource(id = R.color.blue))
            .padding(horizontal = 13.dp, vertical = 5.dp),
        color = colorResource(id = R.color.text1),
        fontSize = 15.sp,
        fontWeight = FontWeight.Bold,
        textAlign = TextAlign.Center
    )

    Spacer(modifier = Modifier.height(10.dp))

    // Instruction text in a larger 17sp light font with a matching 21sp line height.
    Text(
        text = "Установить датчик на самую подвижную часть механизма",
        modifier = Modifier.fillMaxWidth(),
        color = colorResource(id = R.color.text1),
        fontSize = 17.sp,
        fontWeight = FontWeight.Light,
        textAlign = TextAlign.Center,
        lineHeight = 21.sp
    )

    Spacer(modifier = Modifier.height(15.dp))

    // Rounded panel; clipping before the background makes the lighter fill follow the 15dp
    // corners.
    Row(
        modifier = Modifier
            .clip(RoundedCornerShape(15.dp))
            .background(colorResource(id = R.color.primary_light)),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top
    ) {
        // Fills the panel width with start and bottom insets. Crop scales the picture to cover its
        // bounds and trims what overflows.
        Image(
            painter = painterResource(id = R.drawable.bas_manual_bucket_tilt_slide_1_1),
            contentDescription = "Angle",
            modifier = Modifier
                .fillMaxWidth()
                .padding(start = 20.dp, bottom = 20.dp),
            contentScale = ContentScale.Crop
        )
    }

}

/**
 * Page 3: a badge, a calibration instruction with highlighted terms, a calibration image, and a
 * warning panel with a legend row and an illustration.
 */
@Composable
private fun BasSensorSettingsManualBucketTiltStep3View() {
    Text(
        text = "Отвал",
        modifier = Modifier.fillMaxWidth(),
        color = colorResource(R.color.blue),
        fontSize = 20.sp,
        fontWeight = FontWeight.Bold,
        textAlign = TextAlign.Center
    )

    Spacer(modifier = Modifier.height(10.dp))

    Text(
        text = "2",
        modifier = Modifier
            .clip(RoundedCornerShape(5.dp))
            .background(colorResource(R.color.blue))
            .padding(horizontal = 13.dp, vertical = 5.dp),
        color = colorResource(R.color.text1),
        fontSize = 15.sp,
        fontWeight = FontWeight.Bold,
        textAlign = TextAlign.Center
    )

    Spacer(modifier = Modifier.height(10.dp))

    // Spans with an empty SpanStyle inherit the Text's color and light weight; only the
    // highlighted spans override them with blue and bold. The trailing space inside a highlighted
    // span separates it from the plain text that follows.
    Text(
        text = buildAnnotatedString {
            withStyle(SpanStyle()) {
                append("Перевести механизм отвала в рабочее состояние и нажать кнопку ")
            }
            withStyle(SpanStyle(color = colorResource(R.color.blue), fontWeight = FontWeight.Bold)) {
                append("«калибровка» ")
            }
            withStyle(SpanStyle()) {
                append("на экране ")
            }
            withStyle(SpanStyle(color = colorResource(R.color.blue), fontWeight = FontWeight.Bold)) {
                append("«Текущие данные»")
            }
        },
        modifier = Modifier.fillMaxWidth(),
        color = colorResource(R.color.text1),
        fontSize = 17.sp,
        fontWeight = FontWeight.Light,
        textAlign = TextAlign.Center,
        lineHeight = 21.sp
    )

    Spacer(modifier = Modifier.height(10.dp))

    // Capped at 280dp wide, with 20dp of horizontal padding inside that width.
    Image(
        painter = painterResource(R.drawable.bas_manual_calibrate_value),
        modifier = Modifier
            .widthIn(max = 280.dp)
            .fillMaxWidth()
            .padding(horizontal = 20.dp),
        contentDescription = "Calibrate",
        contentScale = ContentScale.Crop
    )

    Spacer(modifier = Modifier.height(15.dp))

    // Warning panel whose children align to the start, so the icon sets its own centered
    // alignment.
    Column(
        modifier = Modifier
            .clip(RoundedCornerShape(15.dp))
            .background(colorResource(R.color.primary_light)),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        Spacer(modifier = Modifier.height(10.dp))

        // 25dp icon, centered through its own align modifier inside the start-aligned column.
        Image(
            painter = painterResource(R.drawable.manual_warning_icon),
            modifier = Modifier
                .size(25.dp)
                .align(Alignment.CenterHorizontally),
            contentDescription = "Warning"
        )

        Spacer(modifier = Modifier.height(5.dp))

        // Same plain and highlighted span mix as above, at a smaller 14sp size, with 10dp side
        // padding inside the panel.
        Text(
            text = buildAnnotatedString {
                withStyle(SpanStyle()) {
                    append("Убедитесь, что в рабочем положении механизма датчик показывает ")
                }
                withStyle(SpanStyle(color = colorResource(R.color.blue), fontWeight = FontWeight.Bold)) {
                    append("0 градусов ")
                }
                withStyle(SpanStyle()) {
                    append("и находится в состоянии сработки")
                }
            },
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 10.dp),
            color = colorResource(R.color.text1),
            fontSize = 14.sp,
            textAlign = TextAlign.Center,
            lineHeight = 18.sp
        )

        Spacer(modifier = Modifier.height(10.dp))

        // Legend row: a line image, then its explanation; the end padding keeps the text off the
        // panel edge.
        Row(
            modifier = Modifier
                .padding(end = 10.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Image(
                painter = painterResource(R.drawable.manual_blue_line),
                contentDescription = "Blue Line"
            )

            Spacer(modifier = Modifier.width(10.dp))

            Text(
                text = "Нулевой угол. Отправная точка для контроля наклона",
                color = colorResource(R.color.text1),
                fontSize = 14.sp,
                lineHeight = 18.sp
            )
        }

        Spacer(modifier = Modifier.height(10.dp))

        // Panel illustration cropped to the panel width, with side and bottom insets.
        Image(
            painter = painterResource(R.drawable.bas_manual_bucket_tilt_slide_2_1),
            modifier = Modifier
                .fillMaxWidth()
                .padding(start = 10.dp, end = 10.dp, bottom = 20.dp),
            contentDescription = "Angle",
            contentScale = ContentScale.Crop
        )
    }
}

// Fourth step view of the manual bucket tilt screen: a title, a numbered badge, and three
// colored line legends that each explain a tilt threshold, followed by the bucket illustration.
@Composable
private fun BasSensorSettingsManualBucketTiltStep4View() {

    // Page 4 repeats the shared title style used on every page.
    Text(
        modifier = Modifier.fillMaxWidth(),
        text = "Отвал",
        color = colorResource(R.color.blue),
        fontWeight = FontWeight.Bold,
        fontSize = 20.sp,
        textAlign = TextAlign.Center
    )

    Spacer(modifier = Modifier.height(10.dp))

    // Badge built the same way as on the other pages: clip, then fill, then inner padding.
    Text(
        modifier = Modifier
            .clip(RoundedCornerShape(5.dp))
            .background(color = colorResource(R.color.blue))
            .padding(horizontal = 13.dp, vertical = 5.dp),
        text = "3",
        color = colorResource(R.color.text1),
        fontWeight = FontWeight.Bold,
        fontSize = 15.sp,
        textAlign = TextAlign.Center
    )

    Spacer(modifier = Modifier.height(20.dp))

    // Panel holding three legend rows and the illustration, all aligned to the start.
    Column(
        modifier = Modifier
            .clip(RoundedCornerShape(15.dp))
            .background(color = colorResource(R.color.primary_light)),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {

        Spacer(modifier = Modifier.height(10.dp))

        // Repeats the blue zero-angle legend row from page 3.
        Row(
            modifier = Modifier.padding(end = 10.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start
        ) {
            Image(painter = painterResource(R.drawable.manual_blue_line), contentDescription = "Blue Line")

            Spacer(modifier = Modifier.width(10.dp))

            Text(
                text = "Нулевой угол. Отправная точка для контроля наклона",
                color = colorResource(R.color.text1),
                fontSize = 14.sp,
                lineHeight = 18.sp
            )
        }

        Spacer(modifier = Modifier.height(10.dp))

        // Red line legend: the threshold at which the text says the state changes at once.
        Row(
            modifier = Modifier.padding(end = 10.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start
        ) {
            Image(painter = painterResource(R.drawable.manual_red_line), contentDescription = "RedLine")

            Spacer(modifier = Modifier.width(10.dp))

            // This row gives its text no weight, so the text is measured with whatever width the
            // image and spacer leave.
            Text(text = buildAnnotatedString {
                withStyle(style = SpanStyle()) {
                    append("Пороговое значение угла, при достижении которого " +
                            "датчик переи\u0306дет в состояние ")
                }

                withStyle(style = SpanStyle(color = colorResource(R.color.blue), fontWeight = FontWeight.Bold)) {
                    append("«нет сработки» ")
                }

                withStyle(style = SpanStyle()) {
                    append("мгновенно")
                }
            },
                color = colorResource(R.color.text1),
                fontSize = 14.sp,
                lineHeight = 18.sp
            )
        }

        Spacer(modifier = Modifier.height(10.dp))

        // Yellow line legend: the threshold at which the text says the state changes after a
        // delay.
        Row(
            modifier = Modifier.padding(end = 10.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start
        ) {
            Image(painter =  painterResource(R.drawable.manual_yellow_line), contentDescription = "Yellow Line")

            Spacer(modifier = Modifier.width(10.dp))

            // The weight(3f) below is the only weighted child in this row, so the text takes all
            // the width left after the image and spacer. The factor 3 would matter only against
            // other weights, and the row has none.
            Text(text = buildAnnotatedString {
                withStyle(style = SpanStyle()) {
                    append("Пороговое значение угла, при достижении которого датчик переи\u0306дет в состояние ")
                }

                withStyle(style = SpanStyle(color = colorResource(R.color.blue), fontWeight = FontWeight.Bold)) {
                    append("«нет сработки» ")
                }

                withStyle(style = SpanStyle()) {
                    append("после задержки отключения сработки.")
                }
            },
                modifier = Modifier.weight(3f),
                color = colorResource(R.color.text1),
                fontSize = 14.sp,
                lineHeight = 18.sp
            )
        }

        Spacer(modifier = Modifier.height(15.dp))

        // Illustration that page 5 also shows.
        Image(painter = painterResource(R.drawable.bas_manual_bucket_tilt_slide_3_1), contentDescription = "Bucket",
            modifier = Modifier
                .fillMaxWidth()
                .padding(start = 10.dp, bottom = 20.dp),
            contentScale = ContentScale.Crop
        )
    }
}

// Fifth step screen: texts and images that explain the bucket tilt check.
@Composable
private fun BasSensorSettingsManualBucketTiltStep5View() {
    // Page 5: the title, then a badge and a panel of three checks, each with an image of the
    // expected state.
    Text(
        text = "Отвал",
        modifier = Modifier.fillMaxWidth(),
        color = colorResource(id = R.color.blue),
        fontSize = 20.sp,
        fontWeight = FontWeight.Bold,
        textAlign = TextAlign.Center
    )

    Spacer(modifier = Modifier.height(10.dp))

    Text(
        text = "4",
        modifier = Modifier
            .clip(RoundedCornerShape(5.dp))
            .background(colorResource(id = R.color.blue))
            .padding(horizontal = 13.dp, vertical = 5.dp),
        color = colorResource(id = R.color.text1),
        fontSize = 15.sp,
        fontWeight = FontWeight.Bold,
        textAlign = TextAlign.Center
    )

    Spacer(modifier = Modifier.height(20.dp))

    // Panel holding the checks; children align to the start unless they set their own alignment.
    Column(
        modifier = Modifier
            .clip(RoundedCornerShape(15.dp))
            .background(colorResource(id = R.color.primary_light)),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {

        Spacer(modifier = Modifier.height(10.dp))

        // First check, built from plain spans and two highlighted spans, like the other
        // instructions.
        Text(
            text = buildAnnotatedString {
                withStyle(style = SpanStyle()) {
                    append("Убедиться, что при поднятии механизма до значения ")
                }

                withStyle(
                    style = SpanStyle(
                        color = colorResource(id = R.color.blue),
                        fontWeight = FontWeight.Bold
                    )
                ) {
                    append("«Нижний угол» ")
                }

                withStyle(style = SpanStyle()) {
                    append("датчик перешел в состояние ")
                }

                withStyle(
                    style = SpanStyle(
                        color = colorResource(id = R.color.blue),
                        fontWeight = FontWeight.Bold
                    )
                ) {
                    append("«нет сработки»")
                }
            },
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 10.dp),
            color = colorResource(id = R.color.text1),
            fontSize = 14.sp,
            textAlign = TextAlign.Center,
            lineHeight = 18.sp,
        )

        Spacer(modifier = Modifier.height(5.dp))

        // widthIn caps the width at 150dp and fillMaxSize then takes all of it, so the image is
        // 150dp wide when space allows; align centers it in the panel.
        Image(
            painter = painterResource(id = R.drawable.manual_no_triggering_value),
            contentDescription = "No Triggering",
            modifier = Modifier
                .align(Alignment.CenterHorizontally)
                .widthIn(max = 150.dp)
                .fillMaxSize(),
            contentScale = ContentScale.Crop
        )

        Spacer(modifier = Modifier.height(10.dp))

        // Second check: a sharp raise to the upper angle.
        Text(
            text = buildAnnotatedString {
                withStyle(style = SpanStyle()) {
                    append("Убедиться, что при резком поднятии механизма до значения ")
                }

                withStyle(
                    style = SpanStyle(
                        color = colorResource(id = R.color.blue),
                        fontWeight = FontWeight.Bold
                    )
                ) {
                    append("«Верхний угол» ")
                }

                withStyle(style = SpanStyle()) {
                    append("датчик мгновенно перешел в состояние ")
                }

                withStyle(
                    style = SpanStyle(
                        color = colorResource(id = R.color.blue),
                        fontWeight = FontWeight.Bold
                    )
                ) {
                    append("«нет сработки»")
                }
            },
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 10.dp),
            color = colorResource(id = R.color.text1),
            fontSize = 14.sp,
            textAlign = TextAlign.Center,
            lineHeight = 18.sp,
        )

        Spacer(modifier = Modifier.height(5.dp))

        // Third check: the return to the working position.
        Text(
            text = buildAnnotatedString {
                withStyle(style = SpanStyle()) {
                    append("Убедиться, что при переводе механизма в рабочее положение, датчик перешел в состояние ")
                }

                // The highlight style kept in a local; it has the same values as the inline
                // highlight spans above.
                val boldSpan = SpanStyle(
                    color = colorResource(id = R.color.blue),
                    fontWeight = FontWeight.Bold
                )
                withStyle(style = boldSpan) {
                    append("«сработка».")
                }
            },
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 10.dp),
            color = colorResource(id = R.color.text1),
            fontSize = 14.sp,
            textAlign = TextAlign.Center,
            lineHeight = 18.sp,
        )

        Spacer(modifier = Modifier.height(5.dp))

        // Sized and centered the same way as the first state image.
        Image(
            painter = painterResource(id = R.drawable.manual_triggering_value),
            contentDescription = "Triggering",
            modifier = Modifier
                .align(Alignment.CenterHorizontally)
                .widthIn(max = 150.dp)
                .fillMaxSize(),
            contentScale = ContentScale.Crop
        )

        Spacer(modifier = Modifier.height(15.dp))

        // align End pushes the image to the panel's right edge while the rest stays at the start.
        // It is at most 250dp wide, with a 50dp start inset inside that width.
        Image(
            painter = painterResource(id = R.drawable.bas_manual_bucket_tilt_slide_3_1),
            contentDescription = "Bucket",
            modifier = Modifier
                .align(Alignment.End)
                .widthIn(max = 250.dp)
                .fillMaxWidth()
                .padding(start = 50.dp, end = 0.dp, top = 0.dp, bottom = 10.dp),
            contentScale = ContentScale.Crop
        )
    }
}

// Preview composables for the manual bucket tilt sensor settings screen.

@Preview(showBackground = true)
@Composable
fun BasSensorSettingsManualBucketTiltViewPreview(){
    // Wrapped in the app theme so the MaterialTheme shapes used by the buttons resolve; forward
    // mode opens on page 1.
    ArnaviSensorConfiguratorTheme {
        BasSensorSettingsManualBucketTiltView(onCancelEvent = {}, onConfirmEvent = {}, reverse = false)
    }
}


/**
 * A 650dp-tall canvas, shorter than the card's fixed 750dp height, with reverse true so it opens
 * on page 5 and shows the confirm label.
 */
@Preview(showBackground = true, heightDp = 650)
@Composable
fun BasSensorSettingsManualBucketTiltViewSmallPreview(){
    ArnaviSensorConfiguratorTheme {
        BasSensorSettingsManualBucketTiltView(onCancelEvent = {}, onConfirmEvent = {}, reverse = true)
    }
}
