/*
 * Decimal digits up to 65535 become one char, so "65" gives "A".
 */
package com.ralrorix.workbench.data

private fun crawlerDecodeEntitiesDecimal(m: MatchResult): CharSequence =
	m.groupValues[1].toIntOrNull()?.takeIf { it <= 0xFFFF }?.toChar()?.toString() ?: m.value
