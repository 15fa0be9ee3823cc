/*
 * Click callback that records the chosen category in the view model, then closes the category
 * dropdown.
 */
package com.app.noodtayoapp.ui.home

import androidx.compose.runtime.MutableState
import com.app.noodtayoapp.data.ChannelViewModel

internal class CategorySelectAction(
    private val viewModel: ChannelViewModel,
    private val cat: String,
    private val showCategoryDropdown: MutableState<Boolean>,
) : Function0<Unit> {
    override fun invoke() {
        viewModel.setSelectedCategory(cat)
        // Shared Compose state; writing false hides the dropdown.
        showCategoryDropdown.value = false
    }
}
