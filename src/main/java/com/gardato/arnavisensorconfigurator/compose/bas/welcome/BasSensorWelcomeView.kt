/*
 * Shows a modal welcome card for the BAS sensor over a dimmed backdrop that blocks touches, with a
 * paged body and a footer of navigation buttons. BasSensorWelcomeView remembers three values: the
 * don't-show-again flag, the current step and the step count, with both step values starting at 1.
 * The body draws BasSensorWelcomeStep1View only while step is 1. The footer compares step with
 * steps to pick its labels, to decide whether the checkbox row appears, and to decide whether a
 * click moves the step or calls one of the caller's lambdas. Results reach the caller only through
 * those three lambdas. The two previews render the view inside the app theme at full and short
 * heights.
 */
@file:JvmName("BasSensorWelcomeViewKt")

package com.gardato.arnavisensorconfigurator.compose.bas.welcome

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
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CheckboxDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.gardato.arnavisensorconfigurator.R
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.size
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.tooling.preview.PreviewScreenSizes
import com.gardato.arnavisensorconfigurator.ui.theme.ArnaviSensorConfiguratorTheme

/**
 * Every callback defaults to a no-op, so the view can be shown without any wiring, as both
 * previews do. onDontShowAgainChangeEvent fires on every toggle with the new value, not once at
 * confirm, so a caller that wants to keep the choice must store each value it receives.
 */
@Composable
fun BasSensorWelcomeView(
    onCancelClick: () -> Unit = {},
    onConfirmClick: () -> Unit = {},
    onDontShowAgainChangeEvent: (Boolean) -> Unit = {}
) {

    // The flag starts false each time the view enters composition. The view never receives the
    // caller's stored choice, so the checkbox always opens unchecked.
    val isDontShowAgainCheckbox = remember { mutableStateOf(false) }
    // The step counts from 1. At step 1, Back calls onCancelClick instead of decrementing, so
    // button clicks never push the step below 1. Next only increments while the step differs from
    // steps.
    val step = remember { mutableIntStateOf(1) }
    // Nothing in this function writes steps, so it stays 1 and the first page is also the last.
    // Traced: with step = 1 and steps = 1, the checkbox row shows, the left button reads "Отмена"
    // and calls onCancelClick, and the right button reads "Продолжить" and calls onConfirmClick.
    val steps = remember { mutableIntStateOf(1) }

    // The backdrop fills the screen with the primary colour at 70% alpha and centres the card both
    // horizontally and vertically.
    Column(
        modifier = Modifier
            .background(colorResource(R.color.primary).copy(alpha = 0.7f))
            .fillMaxSize()
            // Swallows presses so they don't reach the content behind the overlay
            .pointerInput(Unit) { detectTapGestures(onPress = {}) },
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // Clipping comes before background, so the rounded corners also cut the fill.
        // height(800.dp) is coerced into the parent's bounds, so on a shorter screen the card
        // takes only the height available. Padding comes after background, so it insets the
        // content inside the coloured area.
        Column(
            modifier = Modifier
                .clip(RoundedCornerShape(16.dp))
                .widthIn(max = 350.dp)
                .height(800.dp)
                .fillMaxSize()
                .background(colorResource(R.color.primary))
                .padding(horizontal = 20.dp, vertical = 25.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {

            // The Box's TopStart alignment is overridden for this Text by align(Center), so the
            // title sits centred horizontally.
            Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.TopStart) {
                Text(
                    modifier = Modifier.align(Alignment.Center),
                    text = "Общие сведения",
                    fontSize = 15.sp,
                    color = colorResource(R.color.gray)
                )
            }
            Spacer(Modifier.height(10.dp))
            // The body is capped at 300dp wide and scrolls vertically. When the card is shorter
            // than its content, as in the 380dp preview, the step content and footer can still be
            // reached by scrolling.
            Column(
                modifier = Modifier
                    .widthIn(max = 300.dp)
                    .fillMaxSize()
                    .verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                // Only step 1 has content. Any other step value leaves the body empty above the
                // footer.
                if (step.intValue == 1) {
                    BasSensorWelcomeStep1View()
                }
                Spacer(Modifier.height(20.dp))
                Spacer(Modifier.weight(1f))
                // The checkbox row appears only on the last step, so the choice is offered just
                // before confirming.
                if (step.intValue == steps.intValue) {
                    Row(
                        horizontalArrangement = Arrangement.Start,
                        verticalAlignment = Alignment.Top
                    ) {
                        Spacer(Modifier.weight(1f))
                        // The whole transparent button acts as the toggle. It flips the remembered
                        // flag first and then passes the new value on, so the first click reports
                        // true.
                        Button(
                            onClick = {
                                isDontShowAgainCheckbox.value = !isDontShowAgainCheckbox.value
                                onDontShowAgainChangeEvent(isDontShowAgainCheckbox.value)
                            },
                            colors = ButtonDefaults.buttonColors(
                                containerColor = Color.Transparent
                            )
                        ) {
                            Row(
                                verticalAlignment = Alignment.CenterVertically
                            ) {
                                // Because onCheckedChange is null, the checkbox has no click
                                // handling of its own. It only displays the flag, and the click is
                                // handled by the surrounding Button.
                                Checkbox(
                                    checked = isDontShowAgainCheckbox.value,
                                    colors = CheckboxDefaults.colors(checkedColor = colorResource(R.color.blue)),
                                    onCheckedChange = null
                                )
                                Text(
                                    "Не показывать снова",
                                    color = colorResource(R.color.white),
                                    fontSize = 13.sp
                                )
                            }
                        }
                        Spacer(Modifier.weight(1f))
                    }
                    Spacer(Modifier.height(10.dp))
                }
                // The equal weighted spacers at both ends share the width left over by the
                // buttons, which centres the pair.
                Row(
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.Top
                ) {
                    Spacer(Modifier.weight(1f))
                    // Each button is capped at 150dp and otherwise fills. The Row measures these
                    // children in order, so in a 300dp body the first button gets 150dp, the gap
                    // 10dp and the second button the remaining 140dp.
                    Button(
                        modifier = Modifier
                            .widthIn(max = 150.dp)
                            .fillMaxWidth(),
                        onClick = {
                            if (step.intValue == 1) {
                                // On the first page, Back works as cancel. This branch is why the
                                // step cannot reach 0 from this button.
                                onCancelClick()
                            } else {
                                // This is reached only when the step is above 1, so after the
                                // decrement the step is still at least 1.
                                step.intValue -= 1
                            }
                        },
                        shape = MaterialTheme.shapes.small,
                        colors = ButtonDefaults.buttonColors(
                            containerColor = Color.Transparent
                        ),
                        contentPadding = PaddingValues(horizontal = 10.dp, vertical = 13.dp)
                    ) {
                        // The label uses the same step test as onClick, so the text always matches
                        // what a click will do.
                        when (step.intValue) {
                            1 -> Text(
                                "Отмена",
                                color = colorResource(R.color.white),
                                fontSize = 13.sp
                            )

                            else -> Text(
                                "Назад",
                                color = colorResource(R.color.white),
                                fontSize = 13.sp
                            )
                        }
                    }
                    Spacer(Modifier.width(10.dp))
                    Button(
                        modifier = Modifier
                            .widthIn(max = 150.dp)
                            .fillMaxWidth(),
                        onClick = {
                            if (step.intValue == steps.intValue) {
                                // No state in this view changes on confirm. Hiding the overlay is
                                // left to the caller's callback, and the same holds for
                                // onCancelClick.
                                onConfirmClick()
                            } else {
                                // The increment runs only while the step is not yet equal to
                                // steps. The body for the new step is then chosen by the test
                                // above.
                                step.intValue += 1
                            }
                        },
                        shape = MaterialTheme.shapes.small,
                        colors = ButtonDefaults.buttonColors(
                            containerColor = colorResource(R.color.blue)
                        ),
                        contentPadding = PaddingValues(horizontal = 10.dp, vertical = 13.dp)
                    ) {
                        // A `when` branch with a non-constant value compares by equality. With
                        // steps = 1, step 1 matches the first branch and shows "Продолжить".
                        when (step.intValue) {
                            steps.intValue -> Text(
                                "Продолжить",
                                color = colorResource(R.color.white),
                                fontSize = 13.sp
                            )

                            else -> Text(
                                "Далее",
                                color = colorResource(R.color.white),
                                fontSize = 13.sp
                            )
                        }
                    }
                    Spacer(Modifier.weight(1f))
                }
            }
        }
    }
}

// Step one of the welcome screen: the sensor picture, the description and the rows of mode
// icons with their labels and small canvas markers.
@Composable
private fun BasSensorWelcomeStep1View() {

    // The picture has a fixed 120dp height at the top of the step.
    Image(painter = painterResource(id = R.drawable.bas_sensor), contentDescription = "BAS Sensor", modifier = Modifier.height(120.dp))
    Spacer(modifier = Modifier.height(10.dp))
    Column {
        // Both coloured spans sit in one Text, so they stay on the same line and are centred as a
        // single string.
        Text(text = buildAnnotatedString {
            withStyle(style = SpanStyle(color = colorResource(R.color.text1))) {
                append("Датчик ")
            }
            withStyle(style = SpanStyle(color = colorResource(R.color.blue))) {
                append("BAS v6")
            }
        }, modifier = Modifier.fillMaxWidth(), textAlign = TextAlign.Center, fontSize = 20.sp)
        Spacer(modifier = Modifier.height(5.dp))
        // The literal "\n" splits the description onto two centred lines.
        Text(text = "Универсальное устрои\u0306ство,\n" +
                "с несколькими режимами работы:", color = colorResource(R.color.text1), modifier = Modifier.fillMaxWidth(), textAlign = TextAlign.Center, fontSize = 15.sp, fontWeight = FontWeight.Light)
    }

    Spacer(modifier = Modifier.height(20.dp))
    Column {
        // Each mode row holds a 26dp icon, a 20dp slot that centres a 5dp dot, and a bold label.
        // The label's fillMaxWidth takes all the width left after the icon and slot, so both
        // weighted spacers measure to zero and the row starts at the body's left edge. The rows
        // below repeat this layout; only the icon and label change.
        Row (verticalAlignment = Alignment.CenterVertically) {
                Spacer(modifier = Modifier.weight(1f))
            Image(
                painter = painterResource(id = R.drawable.bas_manual_icon_store),
                contentDescription = null,
                modifier = Modifier.size(26.dp)
            )
            Row(
                modifier = Modifier.width(20.dp),
                horizontalArrangement = Arrangement.Center,
                verticalAlignment = Alignment.Top
            ) {
                // The colour is read here because the Canvas draw lambda is not composable and
                // cannot call colorResource. The lambda captures the value instead.
                val color = colorResource(R.color.blue)
                Canvas(modifier = Modifier.size(5.dp)) {
                    // The radius 5f is in pixels, not dp, and the circle is centred on the canvas
                    // by default. Its size on screen therefore varies with screen density, while
                    // the canvas itself stays 5dp.
                    drawCircle(color = color, radius = 5f)
                }
            }

                Text(
                    text = "Склад",
                    modifier = Modifier.fillMaxWidth(),
                    fontSize = 15.sp,
                    color = colorResource(R.color.blue),
                    fontWeight = FontWeight.Bold
                )
                Spacer(modifier = Modifier.weight(1f))
            }
            Spacer(modifier = Modifier.height(10.dp))
            // This row has the same icon, dot-slot and label layout as the first row.
            Row (verticalAlignment = Alignment.CenterVertically){
                Spacer(modifier = Modifier.weight(1f))
                Image(
                    painter = painterResource(id = R.drawable.bas_manual_icon_angle),
                    contentDescription = null,
                    modifier = Modifier.size(26.dp)
                )
                Row(
                    modifier = Modifier.width(20.dp),
                    horizontalArrangement = Arrangement.Center,
                    verticalAlignment = Alignment.Top
                ) {
                    val color = colorResource(R.color.blue)
                    Canvas(modifier = Modifier.size(5.dp)) {
                        drawCircle(color = color, radius = 5f)
                    }
                }

                Text(
                    text = "Угол",
                    modifier = Modifier.fillMaxWidth(),
                    fontSize = 15.sp,
                    color = colorResource(R.color.blue),
                    fontWeight = FontWeight.Bold
                )
                Spacer(modifier = Modifier.weight(1f))
            }
            Spacer(modifier = Modifier.height(10.dp))
            Row (verticalAlignment = Alignment.CenterVertically) {
                Spacer(modifier = Modifier.weight(1f))
                Image(
                    painter = painterResource(id = R.drawable.bas_manual_icon_bucket),
                    contentDescription = null,
                    modifier = Modifier.size(26.dp)
                )
                Row(
                    modifier = Modifier.width(20.dp),
                    horizontalArrangement = Arrangement.Center,
                    verticalAlignment = Alignment.Top
                ) {
                    val color = colorResource(R.color.blue)
                    Canvas(modifier = Modifier.size(5.dp)) {
                        drawCircle(color = color, radius = 5f)
                    }
                }

                Text(
                    text = "Ковш",
                    modifier = Modifier.fillMaxWidth(),
                    fontSize = 15.sp,
                    color = colorResource(R.color.blue),
                    fontWeight = FontWeight.Bold
                )
                Spacer(modifier = Modifier.weight(1f))
            }
            Spacer(modifier = Modifier.height(10.dp))
            Row (verticalAlignment = Alignment.CenterVertically) {
                Spacer(modifier = Modifier.weight(1f))
                Image(
                    painter = painterResource(id = R.drawable.bas_manual_icon_bucket_1),
                    contentDescription = null,
                    modifier = Modifier.size(26.dp)
                )
                Row(
                    modifier = Modifier.width(20.dp),
                    horizontalArrangement = Arrangement.Center,
                    verticalAlignment = Alignment.Top
                ) {
                    val color = colorResource(R.color.blue)
                    Canvas(modifier = Modifier.size(5.dp)) {
                        drawCircle(color = color, radius = 5f)
                    }
                }

                Text(
                    text = "Отвал",
                    modifier = Modifier.fillMaxWidth(),
                    fontSize = 15.sp,
                    color = colorResource(R.color.blue),
                    fontWeight = FontWeight.Bold
                )
                Spacer(modifier = Modifier.weight(1f))
            }
            Spacer(modifier = Modifier.height(10.dp))
            // This row and the one after it have longer labels. Each label still fills only the
            // width left in its row and can wrap within it.
            Row (
                verticalAlignment = Alignment.CenterVertically
            ) {
                Spacer(modifier = Modifier.weight(1f))
                Image(
                    painter = painterResource(id = R.drawable.bas_manual_icon_rotation_left),
                    contentDescription = null,
                    modifier = Modifier.size(26.dp)
                )
                Row(
                    modifier = Modifier.width(20.dp),
                    horizontalArrangement = Arrangement.Center,
                    verticalAlignment = Alignment.Top
                ) {
                    val color = colorResource(R.color.blue)
                    Canvas(modifier = Modifier.size(5.dp)) {
                        drawCircle(color = color, radius = 5f)
                    }
                }
                Text(
                    text = "Вращение параллельно оси",
                    modifier = Modifier.fillMaxWidth(),
                    fontSize = 15.sp,
                    color = colorResource(R.color.blue),
                    fontWeight = FontWeight.Bold
                )
                Spacer(modifier = Modifier.weight(1f))
            }
            Spacer(modifier = Modifier.height(10.dp))
            Row (verticalAlignment = Alignment.CenterVertically) {
                Spacer(modifier = Modifier.weight(1f))
                Image(
                    painter = painterResource(id = R.drawable.bas_manual_icon_rotation_right),
                    contentDescription = null,
                    modifier = Modifier.size(26.dp)
                )
                Row(
                    modifier = Modifier.width(20.dp),
                    horizontalArrangement = Arrangement.Center,
                    verticalAlignment = Alignment.Top
                ) {
                    val color = colorResource(R.color.blue)
                    Canvas(modifier = Modifier.size(5.dp)) {
                        drawCircle(color = color, radius = 5f)
                    }
                }
                Text(
                    text = "Вращение перпендикулярно оси",
                    modifier = Modifier.fillMaxWidth(),
                    fontSize = 15.sp,
                    color = colorResource(R.color.blue),
                    fontWeight = FontWeight.Bold
                )
                Spacer(modifier = Modifier.weight(1f))
            }
            Spacer(modifier = Modifier.height(10.dp))
            Row (verticalAlignment = Alignment.CenterVertically){
                Spacer(modifier = Modifier.weight(1f))
                Image(
                    painter = painterResource(id = R.drawable.bas_manual_icon_vibration),
                    contentDescription = null,
                    modifier = Modifier.size(26.dp)
                )
                Row(
                    modifier = Modifier.width(20.dp),
                    horizontalArrangement = Arrangement.Center,
                    verticalAlignment = Alignment.Top
                ) {
                    val color = colorResource(R.color.blue)
                    Canvas(modifier = Modifier.size(5.dp)) {
                        drawCircle(color = color, radius = 5f)
                    }
                }
                Text(
                    text = "Вибрация",
                    modifier = Modifier.fillMaxWidth(),
                    fontSize = 15.sp,
                    color = colorResource(R.color.blue),
                    fontWeight = FontWeight.Bold
                )
                Spacer(modifier = Modifier.weight(1f))
            }
            // The larger 40dp gap sets the closing line apart from the mode list.
            Spacer(modifier = Modifier.height(40.dp))

            // The closing line is centred across the full body width, in the same blue bold style
            // as the mode labels.
            Text(text = "В каждом из режимов датчик подсчитывает моточасы", modifier = Modifier.fillMaxWidth(), color = colorResource(R.color.blue), fontWeight = FontWeight.Bold, fontSize = 15.sp, textAlign = TextAlign.Center)

        }
}

// Fills the canvas with a circle whose diameter is the canvas height.
private fun drawStep1Circle7(color : Color, canvas : DrawScope){
    // Through with(canvas), size refers to the given DrawScope's size, so the radius follows that
    // canvas's height.
    with(canvas) {
        // The centre defaults to the canvas centre. On a canvas wider than it is tall, the circle
        // touches only the top and bottom edges.
        drawCircle(
            color = color,
            radius = size.height / 2
        )
    }
}

/**
 * PreviewScreenSizes renders the view on a set of device screen sizes, in addition to the single
 * default preview declared with it.
 */
@PreviewScreenSizes
@Preview(showBackground = true)
@Composable
fun BasSensorWelcomeViewPreview() {
    // The theme supplies MaterialTheme values, such as shapes.small used by the footer buttons, so
    // the preview matches the running app.
    ArnaviSensorConfiguratorTheme {
        BasSensorWelcomeView()
    }
}

/**
 * A 380dp height is below the card's 800dp, so this preview shows the card coerced to the smaller
 * height, with the body reached by scrolling.
 */
@Preview(showBackground = true, heightDp = 380)
@Composable
fun BasSensorWelcomeViewSmallPreview() {
    // The call uses default no-op callbacks, so clicks in the preview change only the local step
    // and flag state.
    ArnaviSensorConfiguratorTheme {
        BasSensorWelcomeView()
    }
}
