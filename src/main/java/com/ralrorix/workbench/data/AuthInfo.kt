/*
 * Groups four read-only strings into one value compared by content.
 */
package com.ralrorix.workbench.data

data class AuthInfo(
    val token: String,
    val username: String,
    val account: String,
    val server: String,
)
