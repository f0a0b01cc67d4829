package com.gardato.arnavisensorconfigurator.compose.bas.welcome

import androidx.compose.foundation.gestures.PressGestureScope
import androidx.compose.ui.geometry.Offset

// Consumes the press without any further action
suspend fun welcomeOnPress(scope: PressGestureScope, offset: Offset){
}
