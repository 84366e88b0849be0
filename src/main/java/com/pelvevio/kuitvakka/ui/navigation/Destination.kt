package com.pelvevio.kuitvakka.ui.navigation

import kotlinx.serialization.Serializable

@Serializable
sealed interface Destination {

    @Serializable
    data object Dashboard : Destination

    @Serializable
    data object ReceiptEntry : Destination

    /**
     * @param showOnlyWarranties  When true the list is pre-filtered to
     *                            warranty receipts.
     * @param initialQuery        If non-null, the list opens with this value
     *                            pre-filled in its free-text search field.
     */
    @Serializable
    data class ReceiptList(
        val showOnlyWarranties: Boolean = false,
        val initialQuery: String? = null,
    ) : Destination

    @Serializable
    data object Analytics : Destination

    /**
     * Edit screen — carries the ID of the receipt being edited.
     */
    @Serializable
    data class ReceiptEdit(val receiptId: Long) : Destination

    @Serializable
    data object Settings : Destination

    /**
     * Carries only the receipt ID, not the receipt itself.
     */
    @Serializable
    data class ReceiptDetail(val receiptId: Long) : Destination
}
