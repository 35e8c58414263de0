/*
 * Joins the pair's two values with a hyphen, so ("a", "b") gives "a-b".
 */
package com.ralrorix.workbench.data

private fun crawlerRunFetchPeriodLabels(it: Pair<String, String>): CharSequence = "${it.first}-${it.second}"
