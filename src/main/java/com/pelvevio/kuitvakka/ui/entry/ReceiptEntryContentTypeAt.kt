/*
 * Resolves a list index to the content type of the item stored at that index.
 */
package com.pelvevio.kuitvakka.ui.entry

class ReceiptEntryContentTypeAt(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
