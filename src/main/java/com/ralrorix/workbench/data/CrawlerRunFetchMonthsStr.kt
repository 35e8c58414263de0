/*
 * Puts the 年 suffix after the pair's first value and 月 after its second.
 */
package com.ralrorix.workbench.data

private fun crawlerRunFetchMonthsStr(it: Pair<String, String>): CharSequence = "${it.first}年${it.second}月"
