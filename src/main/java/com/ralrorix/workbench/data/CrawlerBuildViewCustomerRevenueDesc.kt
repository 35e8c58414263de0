/*
 * Sorts customer stats by revenueWan, highest first, by swapping arguments.
 */
package com.ralrorix.workbench.data

private class CrawlerBuildViewCustomerRevenueDesc : Comparator<CustomerStat> {
	override fun compare(
		a: CustomerStat,
		b: CustomerStat,
	): Int = compareValues(b.revenueWan, a.revenueWan)
}
