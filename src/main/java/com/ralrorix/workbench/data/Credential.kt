/*
 * Customer entry: name and district label fetched rows, and fetching needs non-empty account and
 * credentialB64.
 */
package com.ralrorix.workbench.data

data class Credential(
    val name: String,             // 客户名称
    val alias: String = "",       // 客户别名
    val district: String = "",
    val account: String = "",     // 门户登录账号
    val credentialB64: String = "", // Base64 编码后的门户密码
    val brand: String = "xinxwang",
    val updatedAt: String = ""
)
