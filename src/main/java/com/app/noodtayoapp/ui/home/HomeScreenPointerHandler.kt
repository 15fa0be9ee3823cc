package com.app.noodtayoapp.ui.home

import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

// Consumes pointer events forever so they don't reach the content underneath.
internal object HomeScreenPointerHandler : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        awaitPointerEventScope {
            // This loop never exits by itself; only cancelling the pointer-input coroutine stops
            // it.
            while (true) { awaitPointerEvent() }
        }
    }
}
