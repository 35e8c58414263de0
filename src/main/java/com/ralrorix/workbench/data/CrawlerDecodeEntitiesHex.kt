package com.ralrorix.workbench.data

/**
 * Digits are parsed as base 16, and invalid text or a code point above FFFF leaves the match
 * unchanged. "41" gives "A".
 */
private fun crawlerDecodeEntitiesHex(m: MatchResult): CharSequence =
	m.groupValues[1].toIntOrNull(16)?.takeIf { it <= 0xFFFF }?.toChar()?.toString() ?: m.value
