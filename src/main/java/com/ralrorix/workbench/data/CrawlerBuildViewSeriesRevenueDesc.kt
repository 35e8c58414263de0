/*
 * Sorts series stats by revenueWan, highest first, by swapping arguments.
 */
package com.ralrorix.workbench.data

private class CrawlerBuildViewSeriesRevenueDesc : Comparator<SeriesStat> {
	override fun compare(
		a: SeriesStat,
		b: SeriesStat,
	): Int = compareValues(b.revenueWan, a.revenueWan)
}
