/*
 * Enumerates the date windows available for analytics, including a custom range.
 */
package com.pelvevio.kuitvakka.ui.analytics

enum class DateRange {
    ALL_TIME,
    LAST_3_MONTHS,
    LAST_6_MONTHS,
    LAST_YEAR,
    CURRENT_MONTH,
    CUSTOM
}
