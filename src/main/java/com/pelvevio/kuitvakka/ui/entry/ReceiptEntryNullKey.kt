/*
 * Key function that ignores its argument and returns null for every item.
 */
package com.pelvevio.kuitvakka.ui.entry

object ReceiptEntryNullKey : (Any?) -> Nothing? {
    override fun invoke(it: Any?): Nothing? = null
}
