/*
 * Returns a regex match's full matched text and ignores its groups.
 */
package com.ralrorix.workbench.data

private fun crawlerParseReportGenericTables(it: MatchResult): String = it.value
