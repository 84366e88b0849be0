package com.pelvevio.kuitvakka.util

data class OcrItem(
    val name: String,
    val price: Double,
    val quantity: Double = 1.0
)
