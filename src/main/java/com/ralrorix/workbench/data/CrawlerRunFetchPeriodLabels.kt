package com.ralrorix.workbench.data

import kotlin.Pair

/**
 * Joins the two parts with a hyphen, with no padding.
 */
private fun crawlerRunFetchPeriodLabels(it: Pair<String, String>): CharSequence = "${it.first}-${it.second}"
