/*
 * Adapts an (index, item) key function into an index-only key lookup over the list.
 */
package com.app.noodtayoapp.ui.home

internal class ItemsIndexedKeyFn(
    private val key: (Int, Any?) -> Any,
    private val items: List<Any?>,
) : Function1<Int, Any> {
    override fun invoke(index: Int): Any {
        return key(index, items[index])
    }
}
