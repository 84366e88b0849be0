package com.pelvevio.kuitvakka.util

import com.pelvevio.kuitvakka.data.ReceiptItem

object SmartTagUtils {
    /**
     * Tags drawn from the receipt itself: its items' own categories other than "General", and
     * the store name, in lower case.
     */
    fun suggestTags(items: List<ReceiptItem>, storeName: String): Set<String> =
        (items.map { it.category } + storeName)
            .map { it.trim().lowercase() }
            .filter { it.isNotBlank() && it != "general" }
            .toSet()
}
