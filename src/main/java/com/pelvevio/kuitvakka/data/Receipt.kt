package com.pelvevio.kuitvakka.data

import androidx.room.Entity
import androidx.room.PrimaryKey
import com.squareup.moshi.JsonClass

/**
 * tags and imagePaths are comma-joined lists. warrantyExpiryDate is in epoch milliseconds.
 */
@JsonClass(generateAdapter = true)
@Entity(tableName = "receipts")
data class Receipt(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val storeName: String,
    val amount: Double,
    val date: Long,
    val category: String,
    val tags: String = "",
    val imagePaths: String,
    val warrantyMonths: Int? = null,
    val warrantyExpiryDate: Long? = null,
    val currency: String = "€",
    val folderId: Long? = null
)
