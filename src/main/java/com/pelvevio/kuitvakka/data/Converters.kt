package com.pelvevio.kuitvakka.data

/**
 * Every column maps to a Long, Int, Double or String, so no converter is declared.
 */
class Converters
