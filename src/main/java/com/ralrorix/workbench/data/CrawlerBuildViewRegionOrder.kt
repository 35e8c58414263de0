/*
 * Sorts groups whose region equals the literal label after all others.
 */
package com.ralrorix.workbench.data

internal class CrawlerBuildViewRegionOrder : Comparator<RegionGroup> {
	override fun compare(
		a: RegionGroup,
		b: RegionGroup,
	): Int = compareValues(a.region == "未分区", b.region == "未分区")
}
