/*
 * One scored table candidate: its rows, header row index and header cells.
 */
package com.ralrorix.workbench.data

private data class CrawlerParseReportGenericCand(
	val rows: List<String>,
	val headerIdx: Int,
	val headerCells: List<String>,
	val score: Double,
)
