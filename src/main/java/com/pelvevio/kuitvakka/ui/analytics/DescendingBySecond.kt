/*
 * Orders string-number pairs by their Double value, largest first.
 */
package com.pelvevio.kuitvakka.ui.analytics

import java.util.Comparator
import kotlin.Pair
import kotlin.comparisons.compareValues

internal class DescendingBySecond<T> : Comparator<Pair<String, Double>> {
    /**
     * Passing b before a reverses the natural order, so values 3.0 and 5.0 sort as 5.0 first.
     */
    override fun compare(a: Pair<String, Double>, b: Pair<String, Double>): Int = compareValues(b.second, a.second)
}
