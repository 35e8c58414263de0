/*
 * Applies the base ordering first; on a tie, sorts by revenueWan, highest first.
 */
package com.ralrorix.workbench.data

private class CrawlerBuildViewRevenueDesc(
	private val base: Comparator<RegionGroup>,
) : Comparator<RegionGroup> {
	override fun compare(
		a: RegionGroup,
		b: RegionGroup,
	): Int {
		val c = base.compare(a, b)
		return if (c != 0) c else compareValues(b.revenueWan, a.revenueWan)
	}
}
