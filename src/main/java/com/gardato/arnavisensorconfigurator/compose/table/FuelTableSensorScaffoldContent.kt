/*
 * Draws the body of the fuel table screen: a header of three tiles for stabilization, the step
 * value and the fuel level, a scrolling table of rows, and two rows of actions below it.
 * Everything it shows is read from the sharedUiState and tableUiState holders during composition,
 * so any change to them recomposes the screen. Each edit and tap is passed on, with the view model
 * and the hoisted focus requesters and flags, to a top-level handler function; the composable
 * never changes the view model's state itself. The caller creates and owns the focus requesters,
 * the scroll state and the three MutableState flags, so their values outlive a single composition.
 */
package com.gardato.arnavisensorconfigurator.compose.table

import android.content.Context
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Image
import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonColors
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextField
import androidx.compose.material3.TextFieldDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.SoftwareKeyboardController
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.gardato.arnavisensorconfigurator.R
import com.gardato.arnavisensorconfigurator.sharedModel.FuelTableSensorScreenModel
import com.gardato.arnavisensorconfigurator.state.FuelSensorSharedState
import com.gardato.arnavisensorconfigurator.state.FuelTableViewState
import com.gardato.arnavisensorconfigurator.ui.theme.red1

/**
 * Takes all of its state as parameters rather than remembering any of its own. isInitialized,
 * isShowChart and isCommentTextFiledFocused arrive as MutableState, so the handlers they are given
 * to receive writable holders that the caller shares. Only the top and bottom of innerPadding are
 * applied; the start and end insets are dropped. The content column is capped at 500dp wide and
 * centred, so on wide screens the whole layout stays narrow.
 */
@Composable
@Suppress("ComposableNaming", "ComposableParamOrder")
fun FuelTableSensorScaffoldContent(
    focusManager: FocusManager,
    scrollState: ScrollState,
    sharedUiState: State<FuelSensorSharedState>,
    viewModel: FuelTableSensorScreenModel,
    stepTextFieldFocusRequester: FocusRequester,
    keyboardController: SoftwareKeyboardController?,
    tableUiState: State<FuelTableViewState>,
    isInitialized: MutableState<Boolean>,
    isShowChart: MutableState<Boolean>,
    commentFocusRequester: FocusRequester,
    isCommentTextFiledFocused: MutableState<Boolean>,
    context: Context,
    innerPadding: PaddingValues
) {
    // The outer column fills the screen and takes taps on any area that no child consumes. Those
    // taps go to clearFocusOnTap together with focusManager.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(colorResource(R.color.primary))
            .padding(
                top = innerPadding.calculateTopPadding(),
                bottom = innerPadding.calculateBottomPadding()
            )
            .pointerInput(Unit) {
                // pointerInput is keyed on Unit, so this block is started once and keeps the
                // focusManager it captured first, even if a later recomposition passes a different
                // instance.
                clearFocusOnTap(focusManager)
            },
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Column(
            modifier = Modifier
                .widthIn(max = 500.dp)
                .padding(horizontal = 5.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start) { // Основная колонка
            Spacer(modifier = Modifier.height(10.dp))

            // The header has a fixed height of 80dp. Its three tiles use equal weights with 5dp
            // spacers between them, so each tile gets a third of the width left after the two
            // spacers.
            Column( // Колонка Стабилизации, шага проливки и уровня топлива
                modifier = Modifier
                    .fillMaxWidth()
                    .height(80.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                Row(
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.Top
                ) {
                    Column( // Иконка стабилизации и текст "Стабилизация"
                        modifier = Modifier
                            .background(color = colorResource(R.color.primary_light))
                            .weight(1f)
                            .fillMaxHeight(),
                        verticalArrangement = Arrangement.Center,
                        horizontalAlignment = Alignment.CenterHorizontally
                    ) {
                        // isStabilizationNeed picks both the icon and the label. When it is true,
                        // the red icon and "Стабилизация" are shown; when it is false, the green
                        // icon and "Стабилен" are shown.
                        Image(
                            painter = painterResource(
                                if (sharedUiStateOf(sharedUiState).isStabilizationNeed) {
                                    R.drawable.stabilization_icon_red
                                } else R.drawable.stabilization_icon_green
                            ),
                            contentDescription = null,
                            modifier = Modifier.size(25.dp)
                        )
                        Spacer(modifier = Modifier.size(5.dp))
                        Text(
                            text = if (sharedUiStateOf(sharedUiState).isStabilizationNeed) {
                                "Стабилизация"
                            } else "Стабилен",
                            color = colorResource(R.color.text1),
                            fontSize = 13.sp
                        )
                    } // Окно Стабилизации
                    Spacer(modifier = Modifier.size(5.dp)) // Промежуток между окнами
                    Column( // Шаг проливки
                        modifier = Modifier
                            .background(color = colorResource(R.color.primary_light))
                            .weight(1f)
                            .fillMaxHeight(),
                        verticalArrangement = Arrangement.Center,
                        horizontalAlignment = Alignment.CenterHorizontally
                    ) {
                        // The click handler sits on the whole pill, so a tap on the unit text or
                        // the pen icon also calls setStepToEndAndFocus. That call gets the same
                        // requester that is attached to the field below, which gives it a way to
                        // move focus into the field.
                        Row(modifier = Modifier
                            .background(colorResource(R.color.primary_variant))
                            .padding(horizontal = 5.dp)
                            .clickable(
                                onClick = {
                                    setStepToEndAndFocus(viewModel, stepTextFieldFocusRequester)
                                }),
                            horizontalArrangement = Arrangement.Start,
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            // The field is controlled: it shows only stepRaw from the table state.
                            // A typed character appears only after updateStepRawValue leads to a
                            // new state, so whatever the view model stores is what the user sees.
                            // The keyboard is numeric, and Done hands the current
                            // KeyboardActionScope to hideKeyboardAndClearFocus.
                            BasicTextField(
                                value = tableUiStateOf(tableUiState).stepRaw,
                                onValueChange = {
                                    updateStepRawValue(viewModel, it)
                                },
                                modifier = Modifier
                                    .width(30.dp)
                                    .focusRequester(stepTextFieldFocusRequester)
                                    .onFocusChanged {
                                        // Every focus change of the step field is passed on
                                        // together with isInitialized and the current table state,
                                        // so onStepFocusChanged can decide what to do based on
                                        // both.
                                        onStepFocusChanged(
                                            isInitialized = isInitialized,
                                            viewModel = viewModel,
                                            tableUiState = tableUiState,
                                            focusState = it
                                        )
                                    },
                                textStyle = TextStyle(
                                    fontSize = 15.sp,
                                    color = colorResource(R.color.text1)
                                ),
                                keyboardOptions = KeyboardOptions(
                                    keyboardType = KeyboardType.Number,
                                    imeAction = ImeAction.Done
                                ),
                                keyboardActions = KeyboardActions(
                                    onDone = {
                                        hideKeyboardAndClearFocus(
                                            keyboardController = keyboardController,
                                            focusManager = focusManager,
                                            keyboardActionScope = this
                                        )
                                    }
                                ),
                                singleLine = true
                            )
                            Spacer(modifier = Modifier.width(2.dp))
                            Text(
                                text = "л.",
                                fontSize = 15.sp
                            )
                            Spacer(modifier = Modifier.width(3.dp))
                            Icon(
                                painter = painterResource(R.drawable.pen),
                                contentDescription = null,
                                modifier = Modifier.size(13.dp))
                            Spacer(modifier = Modifier.width(5.dp))
                        }
                        Spacer(modifier = Modifier.size(5.dp))
                        Text(
                            text = "Шаг проливки",
                            color = colorResource(R.color.text1),
                            fontSize = 13.sp
                        )
                    } // Окно шага проливки
                    Spacer(modifier = Modifier.size(5.dp)) // Промежуток между окнами
                    Column( // Уровень топлива
                        modifier = Modifier
                            .background(color = colorResource(R.color.primary_light))
                            .weight(1f)
                            .fillMaxHeight(),
                        verticalArrangement = Arrangement.Center,
                        horizontalAlignment = Alignment.CenterHorizontally
                    ) {
                        Row(
                            horizontalArrangement = Arrangement.Start,
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            Image(
                                painter = painterResource(R.drawable.fuel_level),
                                contentDescription = null
                            )
                            Spacer(modifier = Modifier.size(5.dp))
                            // fuelValue is shown exactly as its toString() gives it, with no
                            // rounding or unit added.
                            Text(
                                text = sharedUiStateOf(sharedUiState).fuelValue.toString(),
                                color = colorResource(R.color.text1),
                                fontSize = 14.sp
                            )
                        }
                        Spacer(modifier = Modifier.size(5.dp))
                        Text(
                            text = "Уровень топлива",
                            color = colorResource(R.color.text1),
                            fontSize = 13.sp
                        )
                    } // Окно уровня топлива
                } // Строка окон стабилизации, шага проливки и уровня топлива
            } // Колонка Стабилизации, шага проливки и уровня топлива

            Spacer(modifier = Modifier.size(5.dp))
            // The column headers use the same weights and 5dp spacers as the table rows below, so
            // "№", "Литры" and "Уровень" line up with the cells under them. Each header tile has
            // its own background, while a table row paints one background across its full width.
            Column( // Колонка L и h
                modifier = Modifier
                    .fillMaxWidth()
                    .height(30.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                Row(
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.Top
                ) {
                    Column( // Шаг
                        modifier = Modifier
                            .background(color = colorResource(R.color.primary_light))
                            .weight(1f)
                            .fillMaxHeight(),
                        verticalArrangement = Arrangement.Center,
                        horizontalAlignment = Alignment.CenterHorizontally
                    ) {
                        Text(text = "№", color = colorResource(R.color.text1), fontSize = 13.sp)
                    }
                    Spacer(modifier = Modifier.size(5.dp)) // Промежуток между окнами
                    Column( // Шаг проливки
                        modifier = Modifier
                            .background(color = colorResource(R.color.primary_light))
                            .weight(1f)
                            .fillMaxHeight(),
                        verticalArrangement = Arrangement.Center,
                        horizontalAlignment = Alignment.CenterHorizontally
                    ) {
                        Text(text = "Литры", color = colorResource(R.color.text1), fontSize = 13.sp)
                    }
                    Spacer(modifier = Modifier.size(5.dp))
                    Column( // Уровень топлива
                        modifier = Modifier
                            .background(color = colorResource(R.color.primary_light))
                            .weight(1f)
                            .fillMaxHeight(),
                        verticalArrangement = Arrangement.Center,
                        horizontalAlignment = Alignment.CenterHorizontally
                    ) {
                        Text(text = "Уровень", color = colorResource(R.color.text1), fontSize = 13.sp)
                    }
                }

            }
            Spacer(modifier = Modifier.size(3.dp))
            // weight(1f) gives the table all the height left over between the header and the
            // buttons, and only this section scrolls. The ScrollState is hoisted, so the scroll
            // position is kept across recompositions.
            Column( // Таблица, функционал добавления строки
                modifier = Modifier
                    .weight(1f)
                    .verticalScroll(scrollState),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                // Rows are drawn last to first, but each one is labelled i + 1 from its position
                // in the list. With three rows, the screen shows them as 3, 2, 1, and the newest
                // entry appears at the top with the highest number.
                for (i in tableUiStateOf(tableUiState).rows.indices
                    .reversed()) {
                    // Each pass reads the state again, which gives the row at index i from the
                    // current rows list. The loop gives rows no keys, so Compose matches them by
                    // their position in the loop.
                    val row = tableUiStateOf(tableUiState).rows[i]
                    Spacer(modifier = Modifier.size(2.dp)) // Промежуток между строками
                    // The background marks each row by isStable: stable rows get primary_light and
                    // unstable rows get red1. The height is fixed at 30dp, so a long value has to
                    // fit within that height.
                    Column( // Строки и функции
                        modifier = Modifier
                            .fillMaxWidth()
                            .height(30.dp)
                            .background(if (row.isStable) colorResource(R.color.primary_light)
                            else red1),
                        verticalArrangement = Arrangement.Top,
                        horizontalAlignment = Alignment.CenterHorizontally
                    ) {
                        Row(
                            horizontalArrangement = Arrangement.Start,
                            verticalAlignment = Alignment.Top
                        ) {
                            Column( // Шаг
                                modifier = Modifier
                                    .weight(1f)
                                    .fillMaxHeight(),
                                verticalArrangement = Arrangement.Center,
                                horizontalAlignment = Alignment.CenterHorizontally
                            ) {
                                Text(
                                    text = (i + 1).toString(),
                                    color = colorResource(R.color.text1),
                                    fontSize = 13.sp
                                )
                            }
                            Spacer(modifier = Modifier.size(5.dp)) // Промежуток между окнами
                            Column( // Шаг проливки
                                modifier = Modifier
                                    .weight(1f)
                                    .fillMaxHeight(),
                                verticalArrangement = Arrangement.Center,
                                horizontalAlignment = Alignment.CenterHorizontally
                            ) {
                                // litres and level are printed with plain toString(), so how they
                                // look depends on their own types.
                                Text(
                                    text = row.litres.toString(),
                                    color = colorResource(R.color.text1),
                                    fontSize = 13.sp
                                )
                            }
                            Spacer(modifier = Modifier.size(5.dp))
                            Column( // Уровень топлива
                                modifier = Modifier
                                    .weight(1f)
                                    .fillMaxHeight(),
                                verticalArrangement = Arrangement.Center,
                                horizontalAlignment = Alignment.CenterHorizontally
                            ) {
                                Text(
                                    text = row.level.toString(),
                                    color = colorResource(R.color.text1),
                                    fontSize = 13.sp
                                )
                            }
                        } // Колонки с литрами и уровнем
                    } // Строки
                }
            } // Таблица
            Spacer(modifier = Modifier.size(10.dp))
            Row( // Первый ряд кнопок
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.Top
            ) {
                // The four action tiles share one modifier chain. clickable comes after
                // padding(10dp), so only the inner area responds to taps, and height(55dp) also
                // comes after the padding, which makes each tile 75dp tall in total. Each handler
                // gets focusManager along with the view model.
                Column( // Кнопка добавить строку
                    modifier = Modifier
                        .clip(MaterialTheme.shapes.small)
                        .background(colorResource(R.color.secondary))
                        .padding(10.dp)
                        .weight(1f)
                        .height(55.dp)
                        .clickable(
                            onClick = { onAddRowClick(focusManager, viewModel) }
                        ),
                    verticalArrangement = Arrangement.Center,
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    Image(
                        painter = painterResource(R.drawable.plus),
                        contentDescription = null,
                        modifier = Modifier.size(20.dp)
                    )
                    Spacer(modifier = Modifier.size(5.dp))
                    Text(
                        text = "Добавить строку",
                        color = colorResource(R.color.text1),
                        fontSize = 13.sp,
                        textAlign = TextAlign.Center,
                        lineHeight = 15.sp
                    )
                }
                Spacer(modifier = Modifier.size(5.dp))
                Column( // Кнопка удалить строку
                    modifier = Modifier
                        .clip(MaterialTheme.shapes.small)
                        .background(colorResource(R.color.secondary))
                        .padding(10.dp)
                        .weight(1f)
                        .height(55.dp)
                        .clickable(
                            onClick = { onRemoveRowClick(focusManager, viewModel) }
                        ),
                    verticalArrangement = Arrangement.Center,
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    Image(
                        painter = painterResource(R.drawable.remove),
                        contentDescription = null,
                        modifier = Modifier.size(20.dp)
                    )
                    Spacer(modifier = Modifier.size(5.dp))
                    Text(
                        text = "Убрать строку",
                        color = colorResource(R.color.text1),
                        fontSize = 13.sp,
                        textAlign = TextAlign.Center,
                        lineHeight = 15.sp
                    )
                }
                Spacer(modifier = Modifier.size(5.dp))
                Column( // Кнопка очистить таблицу
                    modifier = Modifier
                        .clip(MaterialTheme.shapes.small)
                        .background(colorResource(R.color.secondary))
                        .padding(10.dp)
                        .weight(1f)
                        .height(55.dp)
                        .clickable(
                            onClick = { onClearTableClick(focusManager, viewModel) }
                        ),
                    verticalArrangement = Arrangement.Center,
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    Image(
                        painter = painterResource(R.drawable.clear),
                        contentDescription = null,
                        modifier = Modifier.size(20.dp)
                    )
                    Spacer(modifier = Modifier.size(5.dp))
                    Text(
                        text = "Очистить таблицу",
                        color = colorResource(R.color.text1),
                        fontSize = 13.sp,
                        textAlign = TextAlign.Center,
                        lineHeight = 15.sp
                    )
                }
                Spacer(modifier = Modifier.size(5.dp))
                // The alpha only changes the colour: the tile stays clickable whatever the row
                // count, for example at 0.4 alpha with one row and at full alpha with two.
                // onShowChartClick receives the table state and the isShowChart holder, so it can
                // decide whether to show the chart.
                Column( // Кнопка График
                    modifier = Modifier
                        .clip(MaterialTheme.shapes.small)
                        // Кнопка приглушена, пока в таблице меньше двух строк
                        .background(
                            colorResource(R.color.secondary).copy(
                                alpha = if (tableUiStateOf(tableUiState).rows.size >= 2) 1f else 0.4f
                            )
                        )
                        .padding(10.dp)
                        .weight(1f)
                        .height(55.dp)
                        .clickable(
                            onClick = {
                                onShowChartClick(
                                    focusManager = focusManager,
                                    isShowChart = isShowChart,
                                    tableUiState = tableUiState
                                )
                            }
                        ),
                    verticalArrangement = Arrangement.Center,
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    Image(
                        painter = painterResource(R.drawable.chart),
                        contentDescription = null,
                        modifier = Modifier.size(20.dp)
                    )
                    Spacer(modifier = Modifier.size(5.dp))
                    Text(
                        text = "График",
                        color = colorResource(R.color.text1),
                        fontSize = 13.sp,
                        textAlign = TextAlign.Center,
                        lineHeight = 15.sp
                    )
                }
            }
            Spacer(modifier = Modifier.size(5.dp))
            Row( // Вторая строка кнопок
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.Top
            ) {
                // Like the step field, the comment field shows only the comment from the table
                // state, and every edit goes through updateFuelTableComment. minLines and maxLines
                // are both 3 inside a fixed 70dp height, and the transparent containers let the
                // 1dp border act as the outline.
                TextField(
                    value = tableUiStateOf(tableUiState).comment,
                    onValueChange = {
                        updateFuelTableComment(viewModel, it)
                    },
                    modifier = Modifier
                        .border(
                            width = 1.dp,
                            color = colorResource(R.color.secondary),
                            shape = MaterialTheme.shapes.small
                        )
                        .weight(1f)
                        .height(70.dp)
                        .focusRequester(commentFocusRequester)
                        .onFocusChanged {
                            // The shared isCommentTextFiledFocused holder is passed in along with
                            // isInitialized, so the caller's flag can follow this field's focus
                            // through onCommentFocusChanged.
                            onCommentFocusChanged(
                                isInitialized = isInitialized,
                                isCommentTextFiledFocused = isCommentTextFiledFocused,
                                viewModel = viewModel,
                                focusState = it
                            )
                        },
                    textStyle = TextStyle(lineHeight = 15.sp),
                    placeholder = {
                        ComposableSingletons.commentLabel()
                    },
                    singleLine = false,
                    maxLines = 3,
                    minLines = 3,
                    colors = TextFieldDefaults.colors(
                        focusedTextColor = colorResource(R.color.text1),
                        unfocusedTextColor = colorResource(R.color.text1),
                        focusedContainerColor = Color.Transparent,
                        unfocusedContainerColor = Color.Transparent,
                        cursorColor = colorResource(R.color.text1),
                        disabledContainerColor = colorResource(R.color.text2)
                    ),
                )
                Spacer(modifier = Modifier.size(5.dp))
                // widthIn(max = 80.dp) with fillMaxWidth makes this column take up to 80dp. The
                // weighted comment field is measured after it and gets the rest of the row. The
                // two buttons split the 70dp height equally around the 5dp spacer, so each is
                // 32.5dp tall, which is why their content padding is zero.
                Column(
                    modifier = Modifier
                        .widthIn(max = 80.dp)
                        .fillMaxWidth()
                        .height(70.dp),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start
                ) {
                    // The button is enabled only when the table has at least one row. The same
                    // rule applies to the lower button. Its content comes from ComposableSingletons.saveLabel
                    // rather than being defined here.
                    Button(
                        onClick = {
                            onSaveTableClick(focusManager, viewModel, context)
                        },
                        modifier = Modifier
                            .fillMaxWidth()
                            .weight(1f),
                        enabled = !tableUiStateOf(tableUiState).rows.isEmpty(),
                        shape = MaterialTheme.shapes.extraSmall,
                        colors = ButtonColors(
                            containerColor = colorResource(R.color.secondary),
                            contentColor = colorResource(R.color.secondary),
                            disabledContainerColor = colorResource(R.color.text2),
                            disabledContentColor = colorResource(R.color.text2)
                        ),
                        contentPadding = PaddingValues(0.dp)
                    ) {
                        // The Button's RowScope is passed on explicitly, so the label is laid out
                        // inside the button's row.
                        ComposableSingletons.saveLabel(this)
                    }
                    Spacer(modifier = Modifier.size(5.dp))
                    // The share button draws only a 1dp border on a transparent container. When it
                    // is enabled, it passes focusManager, the view model and the Android Context
                    // to onShareTableClick, in the same way the save button does.
                    Button(
                        onClick = {
                            onShareTableClick(focusManager, viewModel, context)
                        },
                        modifier = Modifier
                            .fillMaxWidth()
                            .weight(1f),
                        enabled = !tableUiStateOf(tableUiState).rows.isEmpty(),
                        shape = MaterialTheme.shapes.extraSmall,
                        colors = ButtonColors(
                            containerColor = Color.Transparent,
                            contentColor = Color.Transparent,
                            disabledContainerColor = colorResource(R.color.text2),
                            disabledContentColor = colorResource(R.color.text2)
                        ),
                        border = BorderStroke(1.dp, colorResource(R.color.secondary)),
                        contentPadding = PaddingValues(0.dp)
                    ) {
                        ComposableSingletons.sendLabel(this)
                    }
                }
            }
            Spacer(modifier = Modifier.size(5.dp))
        } // Основная колонка
    } // Главная колонка
}

/**
 * Reads the current value of the holder. Because the caller reads it during composition, the
 * screen subscribes to changes; each call site reads the value again instead of sharing one
 * snapshot.
 */
private fun sharedUiStateOf(state: State<FuelSensorSharedState>): FuelSensorSharedState = state.value

/**
 * Works the same as sharedUiStateOf, but for the table state; it is called once per row inside the
 * table loop, as well as for the step, chart, comment and button checks.
 */
private fun tableUiStateOf(state: State<FuelTableViewState>): FuelTableViewState = state.value
