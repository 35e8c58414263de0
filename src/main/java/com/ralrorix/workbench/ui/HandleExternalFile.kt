/*
 * Turns a picked file into credentials, a table preview or a message, filling at most one slot of
 * the Triple so callers can branch on which one is set.
 */
package com.ralrorix.workbench.ui

import android.content.ContentResolver
import android.net.Uri

import com.ralrorix.workbench.data.Credential
import com.ralrorix.workbench.data.CredentialParser
import com.ralrorix.workbench.data.ImportPreview
import com.ralrorix.workbench.data.TableImporter

/**
 * 读取外部表格文件，结果为「凭证 / 表格预览 / 提示」三者之一。表格内容来自
 * [readExternalRows] 的原始行；先交给 [CredentialParser] 识别凭证，识别不出
 * 再交给 [TableImporter] 解析成预览。
 */
fun handleExternalFile(model: AppViewModel, resolver: ContentResolver, uri: Uri):
    Triple<List<Credential>?, ImportPreview?, String?> {
    val rows = model.readExternalRows(resolver, uri)
        ?: return Triple(null, null, "无法读取文件，请确认格式为 .xlsx/.csv")
    val creds = CredentialParser.parseRows(rows)
    return when {
        // Credentials take priority: rows that parse as credentials never reach TableImporter.
        !creds.isNullOrEmpty() -> Triple(creds, null, null)
        else -> {
            val preview = TableImporter.parse(rows)
            when {
                // A preview with no rows is reduced to its message.
                preview.totalRows > 0 -> Triple(null, preview, null)
                else -> Triple(null, null, preview.message)
            }
        }
    }
}
