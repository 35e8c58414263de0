package com.ralrorix.workbench.ui

import com.ralrorix.workbench.data.ImportPreview
import com.ralrorix.workbench.data.TableImporter

/** 把外部表格的原始行解析成导入预览。 */
fun parseTableRows(rows: List<List<String>>): ImportPreview = TableImporter.parse(rows)
