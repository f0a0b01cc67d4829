/*
 * Draws a step-by-step guided overlay over a settings screen for one BasManualType mode, showing
 * one TrainingModeElement per page. The caller passes the elements with their on-screen bounds.
 * The view sorts them by their sort value and keeps the current page index in remembered state. It
 * dims everything except a rounded cut-out around the current element and places a description
 * bubble with a pointer triangle above or below it. Back and Next move the index, ask the caller
 * to scroll when the newly current element names a direction, and report cancel or completion once
 * the index leaves the list.
 */
package com.gardato.arnavisensorconfigurator.compose.bas.settingsManual

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectTapGestures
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
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.geometry.RoundRect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.ClipOp
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.unit.toSize

import com.gardato.arnavisensorconfigurator.R
import com.gardato.arnavisensorconfigurator.data.BasManualType
import com.gardato.arnavisensorconfigurator.data.TrainingModeDescriptionTrianglePosition
import com.gardato.arnavisensorconfigurator.data.TrainingModeElement
import com.gardato.arnavisensorconfigurator.data.TrainingModeScrollDirection
import com.gardato.arnavisensorconfigurator.ui.theme.ArnaviSensorConfiguratorTheme

/**
 * Entry point of the overlay; all paging state lives inside it, so the caller only reacts to the
 * callbacks and feeds in the current element bounds and scrollIsActive.
 */
@Composable
fun BasSensorSettingsManualView(
    onCompleteEvent: () -> Unit = {},
    onCancelEvent: () -> Unit = {},
    onScrollDownEvent: () -> Unit = {},
    onScrollUpEvent: () -> Unit = {},
    onDontShowAgainChangeEvent: (Boolean) -> Unit = {},
    manualMode: BasManualType,
    scrollIsActive: Boolean = false,
    elements: List<Pair<String, TrainingModeElement>>
) {
    // Local to this view and starts unchecked each time the view enters composition; the caller
    // only learns its value through onDontShowAgainChangeEvent.
    var isDontShowAgainCheckbox by remember { mutableStateOf(false) }
    // Colour of the one-pixel-dp outline drawn around the cut-out.
    val highlightColor = colorResource(R.color.blue)
    // sortedBy is stable, so elements with equal sort values keep the order they had in the
    // incoming list; the string keys are dropped here because only the elements are needed for
    // paging.
    val sortedElements = elements.sortedBy { it.second.sort }.map { it.second }

    // The index is remembered without a key, so it survives recompositions even when a new
    // elements list arrives; it can go to -1 or elements.size, which the early return below turns
    // into an empty overlay.
    var curElementIndex = remember { mutableIntStateOf(0) }
    // Out-of-range indexes return before anything is drawn: an empty list, Back from page 0 (index
    // -1) or Next from the last page (index == size) all leave the composable with no UI.
    val element = sortedElements.getOrNull(curElementIndex.intValue) ?: return

    // Pixel size of the measured description text, used to lift the bubble above the highlight; it
    // stays Size.Zero until the text has been laid out once.
    var annotatedSize by remember { mutableStateOf(Size.Zero) }

    Box(
        modifier = Modifier
            .fillMaxSize()
            .drawBehind {
                drawRect(Color.Transparent)

                val path = Path()

                // While the caller reports scrolling, the path stays empty. Clipping with an empty
                // path leaves the whole screen dimmed, and the stroke below draws nothing, so
                // neither a cut-out nor an outline appears.
                if (!scrollIsActive) {
                    // The highlight bounds grow by 10dp on every side. For example, position (100,
                    // 200) and size 300×50 at density 2 (10dp = 20px) give left 80, top 180, right
                    // 420, bottom 270.
                    val rect = RoundRect(
                        left = element.highlightPosition.x - 10.dp.roundToPx(),
                        top = element.highlightPosition.y - 10.dp.roundToPx(),
                        right = element.highlightPosition.x + element.highlightSize.width + 10.dp.roundToPx(),
                        bottom = element.highlightPosition.y + element.highlightSize.height + 10.dp.roundToPx(),
                    )
                    path.addRoundRect(rect)
                }

                val drawContextSize = drawContext.size
                // The save, clip and restore steps dim only the area outside the path, because
                // ClipOp.Difference excludes it. Restoring before the stroke keeps the outline
                // from being clipped away.
                drawContext.canvas.save()
                drawContext.transform.clipPath(path, ClipOp.Difference)
                drawRect(Color.Black.copy(alpha = 0.7f))
                drawContext.canvas.restore()
                // Puts back the draw context size recorded before the clip, so the stroke below
                // draws against the same size as the dimming.
                drawContext.size = drawContextSize
                // Outline drawn on top of the dimming along the same rounded rectangle as the
                // cut-out.
                drawPath(path, highlightColor, style = Stroke(width = 1.dp.toPx()))
            }
            .pointerInput(Unit) {
                // Consume taps so they don't reach the content underneath
                detectTapGestures(onPress = { })
            }
    ) {
        // НАЧАЛО: Заголовок
        Box(
            modifier = Modifier.fillMaxWidth()
        ) {
            // Reduces to: show the header band on every page except the first page of STORE mode.
            if ((manualMode == BasManualType.STORE && curElementIndex.intValue > 0) || manualMode != BasManualType.STORE) {
                Row(
                    modifier = Modifier
                        .background(colorResource(R.color.primary))
                        .fillMaxWidth()
                        .height(70.dp),
                ) {}
                Column(
                    modifier = Modifier
                        .align(Alignment.Center),
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    Text(
                        text = "Режим работы",
                        fontSize = 15.sp,
                        color = colorResource(R.color.gray)
                    )
                    Spacer(modifier = Modifier.height(5.dp))
                    // The when has no else branch, so these six labels cover every value of
                    // BasManualType; adding a value requires a label here.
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
                        fontWeight = FontWeight.SemiBold
                    )
                }
            }
            // Shows the 1-based page number over the total, for example index 2 of 5 reads "3 /
            // 5".
            Text(
                text = "${curElementIndex.intValue + 1} / ${elements.size}",
                modifier = Modifier
                    .align(Alignment.CenterEnd)
                    .offset(x = -20.dp, y = -15.dp),
                color = colorResource(R.color.gray),
                fontSize = 12.sp
            )
        }
        // КОНЕЦ: Заголовок

        Spacer(
            modifier = Modifier.height(10.dp)
        )

        // The bubble is hidden while scrolling, so it is never placed against bounds that are
        // still moving.
        if (!scrollIsActive) {
            Box(
                modifier = Modifier
                    .offset {
                        // The offset is measured from the box's TopCenter position in the outer
                        // Box. Because the lambda reads annotatedSize during placement, a later
                        // measured size moves the bubble without recomposing its content.
                        val y = when (element.descriptionTrianglePosition) {
                            TrainingModeDescriptionTrianglePosition.BOTTOM_LEFT,
                            TrainingModeDescriptionTrianglePosition.BOTTOM_RIGHT,
                            TrainingModeDescriptionTrianglePosition.BOTTOM_CENTER -> {
                                // Bottom-pointer positions put the bubble above the highlight. For
                                // example, y 400, height 50 and text height 120 give an offset of
                                // 400 − 50 − 120 = 230px.
                                element.highlightPosition.y.toInt() - element.highlightSize.height - annotatedSize.height.toInt()
                            }

                            else -> {
                                // All other positions put the bubble below the highlight with a
                                // fixed 60px gap, for example 400 + 50 + 60 = 510px.
                                element.highlightPosition.y.toInt() + element.highlightSize.height + 60
                            }
                        }
                        IntOffset(0, y)
                    }
                    .padding(5.dp)
                    .background(color = colorResource(R.color.white_1), shape = RoundedCornerShape(8.dp))
                    .padding(8.dp)
                    .widthIn(max = 360.dp)
                    .align(Alignment.TopCenter)
            ) {
                // A styled description takes precedence; otherwise the plain description is used,
                // and a null one shows as empty text. Either branch reports its laid-out size into
                // annotatedSize.
                if (element.annotatedDescription != null) {
                    Text(
                        text = element.annotatedDescription,
                        modifier = Modifier.onGloballyPositioned {
                            annotatedSize = it.size.toSize()
                        },
                        color = colorResource(R.color.primary_variant),
                        fontSize = 14.sp,
                        lineHeight = 20.sp
                    )
                } else {
                    Text(
                        text = element.description ?: "",
                        modifier = Modifier.onGloballyPositioned {
                            annotatedSize = it.size.toSize()
                        },
                        color = colorResource(R.color.primary_variant),
                        fontSize = 14.sp,
                        lineHeight = 20.sp
                    )
                }

                // The pointer triangle is tinted with the bubble's background colour so it reads
                // as part of the bubble. Its alignment, inward 10dp shift, outward 18dp shift and
                // 180° turn all come from descriptionTrianglePosition. Any position not listed
                // falls back to top-centre, unshifted horizontally and unrotated.
                Image(
                    painter = painterResource(R.drawable.tooltip_triangle),
                    contentDescription = null,
                    modifier = Modifier
                        .width(30.dp)
                        .align(
                            when (element.descriptionTrianglePosition) {
                                TrainingModeDescriptionTrianglePosition.BOTTOM_LEFT -> Alignment.BottomStart
                                TrainingModeDescriptionTrianglePosition.BOTTOM_RIGHT -> Alignment.BottomEnd
                                TrainingModeDescriptionTrianglePosition.BOTTOM_CENTER -> Alignment.BottomCenter
                                TrainingModeDescriptionTrianglePosition.TOP_RIGHT -> Alignment.TopEnd
                                TrainingModeDescriptionTrianglePosition.TOP_LEFT -> Alignment.TopStart
                                else -> Alignment.TopCenter
                            }
                        )
                        .offset(
                            x = when (element.descriptionTrianglePosition) {
                                // Left and right corners are pulled 10dp toward the middle so the
                                // triangle sits clear of the rounded corners.
                                TrainingModeDescriptionTrianglePosition.BOTTOM_LEFT,
                                TrainingModeDescriptionTrianglePosition.TOP_LEFT -> {
                                    10.dp
                                }
                                TrainingModeDescriptionTrianglePosition.BOTTOM_RIGHT,
                                TrainingModeDescriptionTrianglePosition.TOP_RIGHT -> {
                                    (-10).dp
                                }
                                else -> {
                                    0.dp
                                }
                            },
                            y = when (element.descriptionTrianglePosition) {
                                // Bottom triangles move 18dp down and top ones 18dp up, so the tip
                                // pokes out past the bubble edge toward the highlight.
                                TrainingModeDescriptionTrianglePosition.BOTTOM_LEFT,
                                TrainingModeDescriptionTrianglePosition.BOTTOM_RIGHT,
                                TrainingModeDescriptionTrianglePosition.BOTTOM_CENTER -> {
                                    18.dp
                                }
                                else -> {
                                    (-18).dp
                                }
                            }
                        )
                        .rotate(
                            degrees = when (element.descriptionTrianglePosition) {
                                // Bottom triangles are turned over so they point down toward the
                                // highlight below the bubble.
                                TrainingModeDescriptionTrianglePosition.BOTTOM_LEFT,
                                TrainingModeDescriptionTrianglePosition.BOTTOM_RIGHT,
                                TrainingModeDescriptionTrianglePosition.BOTTOM_CENTER -> {
                                    180f
                                }
                                else -> {
                                    0f
                                }
                            }
                        ),
                    colorFilter = ColorFilter.tint(colorResource(R.color.white_1))
                )
            }
        }

        // The weighted spacer takes the height left over in the Column, pushing the checkbox and
        // buttons to the bottom, 90dp above the edge.
        Column(
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Spacer(Modifier.weight(1f))

            // НАЧАЛО: Чекбокс
            if (manualMode != BasManualType.STORE && curElementIndex.intValue + 1 == elements.size) {
                // Shown only on the last page and never in STORE mode. For example, with 4
                // elements it appears when the index is 3.
                Row {
                    Spacer(Modifier.weight(1f))
                    // Each press flips the local flag first and then reports the new value, so the
                    // callback always receives the state the checkbox now shows.
                    Button(
                        onClick = {
                            isDontShowAgainCheckbox = !isDontShowAgainCheckbox
                            onDontShowAgainChangeEvent(isDontShowAgainCheckbox)
                        },
                        colors = ButtonDefaults.buttonColors(
                            containerColor = Color.Transparent,
                        )
                    ) {
                        Row(
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            Image(
                                painter = painterResource(
                                    if (isDontShowAgainCheckbox) {
                                        R.drawable.checkbox_checked
                                    } else {
                                        R.drawable.checkbox_unchecked
                                    }
                                ),
                                contentDescription = "don't show again checkbox",
                                modifier = Modifier.size(13.dp)
                            )
                            Spacer(
                                modifier = Modifier.width(5.dp)
                            )
                            Text(
                                text = "Больше не показывать",
                                color = colorResource(
                                    if (isDontShowAgainCheckbox) R.color.text1 else R.color.gray
                                ),
                                fontSize = 12.sp,
                            )
                        }
                    }
                    Spacer(Modifier.weight(1f))
                }
                Spacer(Modifier.height(10.dp))
            }
            // КОНЕЦ: Чекбокс

            // НАЧАЛО: Кнопки
            Row {
                Spacer(Modifier.weight(1f))
                // Back steps the index down and then looks up the element now current. If it
                // exists, its scrollDirection triggers the matching scroll callback. Going below
                // page 0 gives index -1, so no scroll is requested and onCancelEvent fires; the
                // next composition then returns early.
                Button(
                    modifier = Modifier
                        .widthIn(max = 150.dp)
                        .fillMaxWidth(),
                    onClick = {
                        curElementIndex.intValue -= 1
                        sortedElements.getOrNull(curElementIndex.intValue)?.let { element ->
                            when (element.scrollDirection) {
                                TrainingModeScrollDirection.UP -> onScrollUpEvent()
                                TrainingModeScrollDirection.DOWN -> onScrollDownEvent()
                                else -> {}
                            }
                        }
                        if (curElementIndex.intValue < 0) {
                            onCancelEvent()
                        }
                    },
                    shape = MaterialTheme.shapes.small,
                    contentPadding = PaddingValues(
                        horizontal = 10.dp,
                        vertical = 13.dp
                    ),
                    colors = ButtonDefaults.buttonColors(
                        containerColor = Color.Transparent,
                    )
                ) {
                    Text(
                        text = "Назад",
                        color = colorResource(R.color.text1),
                        fontSize = 15.sp
                    )
                }
                Spacer(Modifier.width(10.dp))
                // Next mirrors Back. From the last page the index becomes elements.size, getOrNull
                // yields null, and onCompleteEvent fires. With 3 elements, pressing Next on index
                // 2 makes it 3, and 3 ≥ 3 completes.
                Button(
                    modifier = Modifier
                        .widthIn(max = 150.dp)
                        .fillMaxWidth(),
                    onClick = {
                        curElementIndex.intValue += 1
                        sortedElements.getOrNull(curElementIndex.intValue)?.let { element ->
                            when (element.scrollDirection) {
                                TrainingModeScrollDirection.UP -> onScrollUpEvent()
                                TrainingModeScrollDirection.DOWN -> onScrollDownEvent()
                                else -> {}
                            }
                        }
                        if (curElementIndex.intValue >= elements.size) {
                            onCompleteEvent()
                        }
                    },
                    shape = MaterialTheme.shapes.small,
                    contentPadding = PaddingValues(
                        horizontal = 10.dp,
                        vertical = 13.dp
                    ),
                    colors = ButtonDefaults.buttonColors(
                        containerColor = colorResource(R.color.blue),
                    )
                ) {
                    // The label switches to the close wording on the last page, where the next
                    // press completes the manual.
                    Text(
                        text = if (curElementIndex.intValue == elements.size - 1) {
                            "Закрыть"
                        } else {
                            "Далее"
                        },
                        color = colorResource(R.color.text1),
                        fontSize = 15.sp
                    )
                }
                Spacer(Modifier.weight(1f))
            }
            // Keeps the buttons 90dp above the bottom edge of the overlay.
            Spacer(Modifier.height(90.dp))
            // КОНЕЦ: Кнопки
        }
    }
}

/**
 * The settings fields' bounds recorded for the settings manual, keyed by field. It is remembered
 * for the screen and is state, so a field laid out later (the rpm row) reaches the manual.
 */
@Composable
fun basSensorSettingsManualElements(): MutableMap<String, TrainingModeElement> =
    remember { mutableStateMapOf() }

/**
 * The recorded elements as the manual's pages, in the order they were first recorded.
 */
fun manualPages(elements: Map<String, TrainingModeElement>): List<Pair<String, TrainingModeElement>> =
    elements.toList()

/**
 * Wide landscape preview. The remembered map starts empty and nothing records into it here, so the
 * page list is empty and the view returns at its early exit.
 */
@Preview(widthDp = 860, heightDp = 360)
@Composable
fun BasSensorSettingsManualViewPreview() {
    ArnaviSensorConfiguratorTheme {
        val basSensorSettingsManualElements = basSensorSettingsManualElements()
        val manualPages = manualPages(basSensorSettingsManualElements)
        BasSensorSettingsManualView(
            onCompleteEvent = { },
            onCancelEvent = { },
            manualMode = BasManualType.STORE,
            elements = manualPages
        )
    }
}

/**
 * Narrow portrait preview built the same way as the wide one, with an empty page list.
 */
@Preview(widthDp = 354, heightDp = 640)
@Composable
fun BasSensorSettingsManualViewSmallPreview() {
    ArnaviSensorConfiguratorTheme {
        val basSensorSettingsManualElements = basSensorSettingsManualElements()
        val manualPages = manualPages(basSensorSettingsManualElements)
        BasSensorSettingsManualView(
            onCompleteEvent = { },
            onCancelEvent = { },
            manualMode = BasManualType.STORE,
            elements = manualPages
        )
    }
}
