/*
 * Suspend effect body that moves focus to whichever element the FocusRequester is attached to.
 */
package com.app.noodtayoapp.ui.home

import androidx.compose.ui.focus.FocusRequester
import kotlinx.coroutines.CoroutineScope

internal class FocusRequestEffect(
    private val focusRequester: FocusRequester,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        focusRequester.requestFocus()
    }
}
