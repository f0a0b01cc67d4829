/*
 * Renders a step-by-step guided overlay for one manual mode: it dims the whole screen except a
 * rounded cutout around the current step's highlighted area, shows a header with the mode name and
 * a step counter, and places a tooltip with the step text and pointer triangles above or below
 * that cutout. The caller supplies the steps and receives callbacks for completion, cancellation
 * and scrolling. Step position is kept in remembered local state, and the Back and Next buttons
 * move through the sorted steps. Each move can fire a scroll callback chosen by the new step's
 * scroll direction. The tooltip's vertical position depends on the text height measured during
 * layout, so the first placement can differ from later ones.
 */
package com.gardato.arnavisensorconfigurator.compose.bas.mainManual

import androidx.compose.foundation.background
import androidx.compose.foundation.Image
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.RoundRect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.ClipOp
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.clipPath
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.unit.toSize

import com.gardato.arnavisensorconfigurator.R
import com.gardato.arnavisensorconfigurator.data.BasManualType
import com.gardato.arnavisensorconfigurator.data.TrainingModeDescriptionTrianglePosition
import com.gardato.arnavisensorconfigurator.data.TrainingModeElement
import com.gardato.arnavisensorconfigurator.data.TrainingModeScrollDirection
import com.gardato.arnavisensorconfigurator.ui.theme.ArnaviSensorConfiguratorTheme

@Composable
fun BasSensorMainManualView(
    onCompleteEvent: () -> Unit = {},
    onCancelEvent: () -> Unit = {},
    onScrollDownEvent: () -> Unit = {},
    onScrollUpEvent: () -> Unit = {},
    manualMode: BasManualType,
    scrollIsActive: Boolean = false,
    elements: List<Pair<String, TrainingModeElement>>,
    reverse: Boolean = false,
) {
    val highlightColor = colorResource(R.color.blue)
    // Steps follow the sort field, not the order of the input list. curElementIndex indexes this
    // sorted list, and the counter and the Next bound use elements.size, which is always the same
    // length.
    val sortedElements = elements.sortedBy { it.second.sort }.map { it.second }
    // With reverse the tour starts at the last step, otherwise at the first. The state is
    // remembered without keys, so a new elements list or reverse flag does not reset the position.
    // For an empty list and reverse, the start index is -1.
    var curElementIndex by remember { mutableIntStateOf(if (reverse) sortedElements.size - 1 else 0) }
    // Renders nothing when the index is outside the list. This covers an empty list, and an index
    // of -1 after Back is pressed on the first step, which is the same moment onCancelEvent fires.
    val curElement = sortedElements.getOrNull(curElementIndex) ?: return
    // Holds the size of the description text, written by onGloballyPositioned below and read by
    // the tooltip offset. It stays Size.Zero until the text has been laid out once.
    var containerSize by remember { mutableStateOf(Size.Zero) }

    Box(
        modifier = Modifier
            .fillMaxSize()
            // Dims the screen except for the highlighted element
            .drawBehind {
                drawRect(Color.Transparent)

                // The cutout extends this many pixels beyond the element on every side. For
                // example, at density 1, a highlight at (100, 100) sized 200 x 600 gives a cutout
                // from (90, 90) to (310, 710). highlightPosition and highlightSize are used
                // directly as pixels.
                val outerRoundedPadding = 10.dp.roundToPx()

                val rectangle = Path().apply {
                    // While scrolling is active the path stays empty. The difference clip then
                    // dims the full screen, and the outline stroke draws nothing.
                    if (!scrollIsActive) {
                        addRoundRect(
                            roundRect = RoundRect(
                                left = (curElement.highlightPosition.x - outerRoundedPadding),
                                top = (curElement.highlightPosition.y - outerRoundedPadding),
                                right = (curElement.highlightPosition.x + curElement.highlightSize.width + outerRoundedPadding),
                                bottom = (curElement.highlightPosition.y + curElement.highlightSize.height + outerRoundedPadding),
                            ),
                        )
                    }
                }

                // ClipOp.Difference paints the 70% black layer everywhere outside the path,
                // leaving the cutout undimmed.
                clipPath(rectangle, ClipOp.Difference) { drawRect(Color.Black.copy(0.7f)) }

                // The blue outline around the cutout is drawn for every triangle layout except
                // BOTTOM_TRIPLE.
                if (curElement.descriptionTrianglePosition != TrainingModeDescriptionTrianglePosition.BOTTOM_TRIPLE) {
                    drawPath(
                        path = rectangle,
                        color = highlightColor,
                        style = Stroke(width = 1.dp.toPx()),
                    )
                }
            }
            // Presses on the overlay are intercepted here
            .pointerInput(Unit) {
                // The empty onPress handler still consumes presses that reach the overlay
                // background.
                detectTapGestures(onPress = { })
            },
    ) {
        Box(modifier = Modifier.fillMaxWidth()) {
            // An empty 70 dp bar in the primary color that serves as the header background. The
            // mode title Column below is centered over it.
            Row(
                modifier = Modifier
                    .background(color = colorResource(R.color.primary))
                    .fillMaxWidth()
                    .height(70.dp),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.Top,
            ) {
            }

            Column(
                modifier = Modifier.align(Alignment.Center),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                Text(
                    text = "Режим работы",
                    color = colorResource(R.color.gray),
                    fontSize = 15.sp
                )
                Spacer(Modifier.height(5.dp))
                // The when has no else branch, so it must cover every BasManualType value. Adding
                // a value requires a label here.
                Text(
                    text = when (manualMode) {
                        BasManualType.STORE -> "Склад"
                        BasManualType.ANGLE -> "Угол"
                        BasManualType.ROTATION -> "Вращение"
                        BasManualType.VIBRATION -> "Вибрация"
                        BasManualType.BUCKET -> "Ковш"
                        BasManualType.BUCKET_TILT -> "Отвал"
                    },
                    color = colorResource(R.color.blue),
                    fontSize = 18.sp,
                    fontWeight = FontWeight.SemiBold,
                )
            }
            // Shows a 1-based position, for example index 0 of six steps reads "1 / 6".
            Text(
                text = "${curElementIndex + 1} / ${elements.size}",
                color = colorResource(R.color.gray),
                fontSize = 12.sp,
                modifier = Modifier
                    .align(alignment = Alignment.CenterEnd)
                    .offset(x = (-20).dp, y = (-15).dp)
            )
        }
        Spacer(Modifier.height(10.dp))
        // The tooltip is hidden while scrolling is active, matching the full-screen dim with no
        // cutout.
        if (!scrollIsActive) {
            Box(
                modifier = Modifier
                    .offset {
                        // The vertical offset is in pixels, and horizontally the box stays
                        // centered by TopCenter. For the BOTTOM layouts the tooltip sits above the
                        // highlight: with a highlight y of 300 and text 60 px tall, 300 - 60 - 140
                        // = 100. The other layouts place it below: y 100 and height 600 give 100 +
                        // 600 + 60 = 760.
                        IntOffset(
                            0,
                            when (curElement.descriptionTrianglePosition) {
                                TrainingModeDescriptionTrianglePosition.BOTTOM_LEFT,
                                TrainingModeDescriptionTrianglePosition.BOTTOM_RIGHT,
                                TrainingModeDescriptionTrianglePosition.BOTTOM_CENTER ->
                                    curElement.highlightPosition.y.toInt() - containerSize.height.toInt() - 140
                                // BOTTOM_TRIPLE lifts the tooltip 210 px instead of 140. This
                                // layout also uses 30 dp inner padding and pushes its triangles 40
                                // dp down, so it needs the larger gap.
                                TrainingModeDescriptionTrianglePosition.BOTTOM_TRIPLE ->
                                    curElement.highlightPosition.y.toInt() - containerSize.height.toInt() - 210
                                else -> curElement.highlightPosition.y.toInt() + curElement.highlightSize.height + 60
                            },
                        )
                    }
                    .padding(5.dp)
                    .background(
                        colorResource(R.color.white_1),
                        shape = RoundedCornerShape(8.dp)
                    )
                    .padding(if (curElement.descriptionTrianglePosition == TrainingModeDescriptionTrianglePosition.BOTTOM_TRIPLE) 30.dp else 8.dp)
                    .widthIn(max = 360.dp)
                    .align(Alignment.TopCenter),
            ) {

                // annotatedDescription takes precedence over the plain description. When both are
                // null an empty text is shown. In both branches the measured text size feeds
                // containerSize, and that size excludes the surrounding padding.
                if (curElement.annotatedDescription != null) {
                    Text(
                        text = curElement.annotatedDescription,
                        color = colorResource(R.color.primary_variant),
                        fontSize = 14.sp,
                        lineHeight = 20.sp,
                        modifier = Modifier.onGloballyPositioned { size ->
                            containerSize = size.size.toSize()
                        },
                    )
                } else {
                    Text(
                        text = curElement.description ?: "",
                        color = colorResource(R.color.primary_variant),
                        fontSize = 14.sp,
                        textAlign = if (curElement.descriptionTrianglePosition == TrainingModeDescriptionTrianglePosition.BOTTOM_TRIPLE) TextAlign.Center else null,
                        lineHeight = 20.sp,
                        modifier = Modifier.onGloballyPositioned { size ->
                            containerSize = size.size.toSize()
                        },
                    )
                }


                // BOTTOM_TRIPLE draws three downward triangles along the bottom edge, at the
                // start, center and end. Each is pushed 40 dp down so it sticks out of the
                // background.
                if (curElement.descriptionTrianglePosition == TrainingModeDescriptionTrianglePosition.BOTTOM_TRIPLE) {
                    Image(
                        painter = painterResource(id = R.drawable.tooltip_triangle),
                        contentDescription = null,
                        modifier = Modifier
                            .align(Alignment.BottomStart)
                            .width(30.dp)
                            .offset(y = 40.dp)
                            .rotate(180f),
                        colorFilter = ColorFilter.tint(
                            color = colorResource(R.color.white_1)
                        )
                    )
                    Image(
                        painter = painterResource(id = R.drawable.tooltip_triangle),
                        contentDescription = null,
                        modifier = Modifier
                            .align(Alignment.BottomCenter)
                            .width(30.dp)
                            .offset(y = 40.dp)
                            .rotate(180f),
                        colorFilter = ColorFilter.tint(
                            color = colorResource(R.color.white_1)
                        )
                    )
                    Image(
                        painter = painterResource(id = R.drawable.tooltip_triangle),
                        contentDescription = null,
                        modifier = Modifier
                            .align(Alignment.BottomEnd)
                            .width(30.dp)
                            .offset(y = 40.dp)
                            .rotate(180f),
                        colorFilter = ColorFilter.tint(
                            color = colorResource(R.color.white_1)
                        )
                    )
                } else {
                    // A single triangle marks the tooltip edge nearest the highlight. BOTTOM
                    // layouts place it on the bottom edge, TOP_LEFT and TOP_RIGHT on the top
                    // corners, and any other value falls back to top center.
                    Image(
                        painter = painterResource(id = R.drawable.tooltip_triangle),
                        contentDescription = null,
                        modifier = Modifier
                            .align(
                                when (curElement.descriptionTrianglePosition) {
                                    TrainingModeDescriptionTrianglePosition.BOTTOM_LEFT -> Alignment.BottomStart
                                    TrainingModeDescriptionTrianglePosition.BOTTOM_RIGHT -> Alignment.BottomEnd
                                    TrainingModeDescriptionTrianglePosition.BOTTOM_CENTER -> Alignment.BottomCenter
                                    TrainingModeDescriptionTrianglePosition.TOP_RIGHT -> Alignment.TopEnd
                                    TrainingModeDescriptionTrianglePosition.TOP_LEFT -> Alignment.TopStart
                                    else -> Alignment.TopCenter
                                }
                            )
                            .width(30.dp)
                            .offset(
                                x = when (curElement.descriptionTrianglePosition) {
                                    // Corner triangles are moved 10 dp inward from their side, so
                                    // they do not sit at the very corner.
                                    TrainingModeDescriptionTrianglePosition.TOP_LEFT, TrainingModeDescriptionTrianglePosition.BOTTOM_LEFT -> 10.dp
                                    TrainingModeDescriptionTrianglePosition.TOP_RIGHT, TrainingModeDescriptionTrianglePosition.BOTTOM_RIGHT -> (-10).dp
                                    else -> 0.dp
                                },
                                y = when (curElement.descriptionTrianglePosition) {
                                    // A positive offset pushes bottom triangles below the edge,
                                    // and a negative one lifts top triangles above it. Either way
                                    // the triangle protrudes toward the highlight.
                                    TrainingModeDescriptionTrianglePosition.BOTTOM_LEFT, TrainingModeDescriptionTrianglePosition.BOTTOM_RIGHT, TrainingModeDescriptionTrianglePosition.BOTTOM_CENTER -> 18.dp
                                    else -> (-18).dp
                                },
                            )
                            .rotate(
                                when (curElement.descriptionTrianglePosition) {
                                    // The drawable is rotated 180 degrees for bottom layouts so it
                                    // points down, and is used unrotated for top layouts.
                                    TrainingModeDescriptionTrianglePosition.BOTTOM_LEFT, TrainingModeDescriptionTrianglePosition.BOTTOM_RIGHT, TrainingModeDescriptionTrianglePosition.BOTTOM_CENTER -> 180f
                                    else -> 0f
                                }
                            ),
                        colorFilter = ColorFilter.tint(
                            color = colorResource(R.color.white_1)
                        )
                    )
                }
            }
        }
        // The weighted spacers make this Column take the full height and the Row take the full
        // width. This pushes the buttons to the bottom and centers them horizontally.
        Column(
            modifier = Modifier,
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Spacer(modifier = Modifier.weight(1f))
            Row(
                modifier = Modifier,
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.Top,
            ) {
                Spacer(modifier = Modifier.weight(1f))

                // Back first decrements and then triggers the scroll callback of the step being
                // moved to. From index 0 the index becomes -1: getOrNull yields null so no scroll
                // fires, onCancelEvent is called, and the next composition renders nothing.
                Button(
                    onClick = {
                        curElementIndex -= 1
                        when (sortedElements.getOrNull(curElementIndex)?.scrollDirection) {
                            TrainingModeScrollDirection.UP -> onScrollUpEvent()
                            TrainingModeScrollDirection.DOWN -> onScrollDownEvent()
                            else -> {}
                        }
                        if (curElementIndex < 0) {
                            onCancelEvent()
                        }

                    },
                    modifier = Modifier
                        .widthIn(max = 150.dp)
                        .alpha(if (curElementIndex == 0 && manualMode == BasManualType.STORE) 0f else 1f)
                        .fillMaxWidth(),
                    enabled = !(curElementIndex == 0 && manualMode == BasManualType.STORE),
                    shape = MaterialTheme.shapes.small,
                    colors = ButtonDefaults.buttonColors(
                        containerColor = Color.Transparent,
                    ),
                    contentPadding = PaddingValues(horizontal = 10.dp, vertical = 13.dp),
                ) {
                    ComposableSingletonsBasSensorMainManualView.backButtonLabel(this)
                }
                Spacer(Modifier.width(10.dp))
                // Next advances only while a later step exists, then fires the new step's scroll
                // callback. On the last step it calls onCompleteEvent and leaves the index
                // unchanged, so each further press calls it again.
                Button(
                    onClick = {
                        if (curElementIndex < elements.size - 1) {
                            curElementIndex += 1
                            when (sortedElements.getOrNull(curElementIndex)?.scrollDirection) {
                                TrainingModeScrollDirection.UP -> onScrollUpEvent()
                                TrainingModeScrollDirection.DOWN -> onScrollDownEvent()
                                else -> {}
                            }
                        } else {
                            onCompleteEvent()
                        }
                    },
                    modifier = Modifier
                        .widthIn(max = 150.dp)
                        .fillMaxWidth(),
                    shape = MaterialTheme.shapes.small,
                    colors = ButtonDefaults.buttonColors(
                        containerColor = colorResource(R.color.blue),
                    ),
                    contentPadding = PaddingValues(horizontal = 10.dp, vertical = 13.dp),
                ) {
                    ComposableSingletonsBasSensorMainManualView.nextButtonLabel(this)
                }
                Spacer(modifier = Modifier.weight(1f))
            }
            // BOTTOM_TRIPLE steps raise the buttons with a taller bottom gap, 220 dp instead of 90
            // dp.
            Spacer(
                Modifier.height(
                    if (curElement.descriptionTrianglePosition == TrainingModeDescriptionTrianglePosition.BOTTOM_TRIPLE) 220.dp else 90.dp,
                ),
            )
        }
    }
}

/**
 * Previews six steps in STORE mode, mixing TOP_LEFT tooltips with one BOTTOM_TRIPLE step, so the
 * Back button stays hidden on the first step.
 */
@Preview
@Composable
fun BasSensorMainManualViewPreview() {
    ArnaviSensorConfiguratorTheme {
        BasSensorMainManualView(
            manualMode = BasManualType.STORE,
            scrollIsActive = false,
            elements = listOf(
                "element1" to TrainingModeElement(
                    highlightPosition = Offset(100f, 100f),
                    highlightSize = IntSize(200, 600),
                    annotatedDescription = buildAnnotatedString { append("Установите оборудование в транспортное положение\n") },
                    descriptionTrianglePosition = TrainingModeDescriptionTrianglePosition.TOP_LEFT,
                ),
                "element2" to TrainingModeElement(
                    highlightPosition = Offset(250f, 200f),
                    highlightSize = IntSize(500, 200),
                    annotatedDescription = buildAnnotatedString { append("Поверните барабан так, чтобы ползун был на уровне нижнего рычага\n") },
                    descriptionTrianglePosition = TrainingModeDescriptionTrianglePosition.BOTTOM_TRIPLE,
                ),
                "element3" to TrainingModeElement(
                    highlightPosition = Offset(700f, 300f),
                    highlightSize = IntSize(200, 300),
                    annotatedDescription = buildAnnotatedString { append("11") },
                    descriptionTrianglePosition = TrainingModeDescriptionTrianglePosition.TOP_LEFT,
                ),
                "element4" to TrainingModeElement(
                    highlightPosition = Offset(200f, 283f),
                    highlightSize = IntSize(200, 200),
                    annotatedDescription = buildAnnotatedString { append("44") },
                    descriptionTrianglePosition = TrainingModeDescriptionTrianglePosition.TOP_LEFT,
                ),
                "element5" to TrainingModeElement(
                    highlightPosition = Offset(200f, 520f),
                    highlightSize = IntSize(200, 200),
                    annotatedDescription = buildAnnotatedString { append("55") },
                    descriptionTrianglePosition = TrainingModeDescriptionTrianglePosition.TOP_LEFT,
                ),
                "element6" to TrainingModeElement(
                    highlightPosition = Offset(300f, 565f),
                    highlightSize = IntSize(200, 200),
                    annotatedDescription = buildAnnotatedString { append("66") },
                    descriptionTrianglePosition = TrainingModeDescriptionTrianglePosition.TOP_LEFT,
                ),
            )
        )
    }
}

/**
 * Previews a single ROTATION step: the counter reads "1 / 1", Back is visible, and Next
 * immediately calls the default no-op onCompleteEvent.
 */
@Preview
@Composable
fun BasSensorMainManualViewSmallPreview() {
    ArnaviSensorConfiguratorTheme {
        BasSensorMainManualView(
            manualMode = BasManualType.ROTATION,
            scrollIsActive = false,
            elements = listOf(
                "element1" to TrainingModeElement(
                    highlightPosition = Offset(100f, 100f),
                    highlightSize = IntSize(200, 600),
                    annotatedDescription = buildAnnotatedString { append("Установите оборудование в транспортное положение\n") },
                    descriptionTrianglePosition = TrainingModeDescriptionTrianglePosition.TOP_LEFT,
                ),
            )
        )
    }
}
