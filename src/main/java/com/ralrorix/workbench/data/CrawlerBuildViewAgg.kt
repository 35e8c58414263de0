/*
 * Holds per-customer and per-series number arrays in insertion-ordered maps.
 */
package com.ralrorix.workbench.data

internal data class CrawlerBuildViewAgg(
	val byCustomer: MutableMap<String, DoubleArray> = linkedMapOf(),
	val bySeries: MutableMap<String, DoubleArray> = linkedMapOf(),
)
