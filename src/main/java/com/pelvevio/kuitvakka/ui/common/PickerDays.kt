package com.pelvevio.kuitvakka.ui.common

import java.util.TimeZone

// A Material date picker gives UTC midnight of the chosen day; receipts are dated in local time.
fun localDay(utcMillis: Long) = utcMillis - TimeZone.getDefault().getOffset(utcMillis)

/** The last millisecond of the chosen local day. */
fun localDayEnd(utcMillis: Long) = localDay(utcMillis) + 24 * 60 * 60 * 1000 - 1
