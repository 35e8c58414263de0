package com.ralrorix.workbench.data

// Default callback; ignores all of its arguments.
private fun crawlerRunFetchNoOp(
	row: Int,
	column: Int,
	text: String,
) {
}
