package com.gardato.arnavisensorconfigurator.data

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.unit.IntSize

/**
 * Элемент учебного режима
 * @param highlightPosition позиция подсвеченной области
 * @param highlightSize размер подсвеченной области
 * @param annotatedDescription текст отметки (свойство с поддерживаемым форматированием)
 * @param description текст отметки
 * @param descriptionTrianglePosition позиция отметки
 * @param sort позиция отображения подсветки
 * @param scrollDirection направление прокрутки к элементу подсветки
 */
data class TrainingModeElement(
    val highlightPosition: Offset,
    val highlightSize: IntSize,
    val annotatedDescription: AnnotatedString? = null,
    val description: String? = null,
    val descriptionTrianglePosition: TrainingModeDescriptionTrianglePosition,
    val sort: Int = 0,
    val scrollDirection: TrainingModeScrollDirection = TrainingModeScrollDirection.NONE
)
