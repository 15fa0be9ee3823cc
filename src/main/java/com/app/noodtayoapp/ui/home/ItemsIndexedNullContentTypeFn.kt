package com.app.noodtayoapp.ui.home

// The content type is always null; the item is still read from the list.
internal class ItemsIndexedNullContentTypeFn(private val items: List<Any?>) : Function1<Int, Any?> {
    /**
     * An index outside items throws instead of giving null.
     */
    override fun invoke(index: Int) = items[index]?.let { null }
}
