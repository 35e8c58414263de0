package com.ralrorix.workbench.data

import android.util.Xml
import java.io.ByteArrayInputStream
import java.io.InputStream
import java.util.TreeMap
import java.util.zip.ZipInputStream
import org.xmlpull.v1.XmlPullParser

/**
 * 表格导入：解析 csv / xlsx（zip+xml），自动识别列 → 销售结果表 或 任务计划表。
 * 支持“新品任务计划表（物料×客户×目标）”的识别。
 */
object TableImporter {

    /** 解析表格 → ImportPreview */
    fun parse(rows: List<List<String>>): ImportPreview {
        // Only the first row is treated as the header; an empty grid yields a zero-count preview
        // that carries only the message.
        val header = rows.firstOrNull() ?: return ImportPreview("", emptyList(), emptyList(), 0, "表格为空")
        val map = mapColumns(header)
        // A row is kept if at least one cell has non-whitespace text, so a row like ["", " "] is
        // dropped.
        val data = rows.drop(1).filter { r -> r.any { it.isNotBlank() } }
        if (data.isEmpty()) return ImportPreview("", emptyList(), emptyList(), 0, "没有可导入的数据行")

        // A plan table needs a target column and neither a net revenue nor an EA quantity column.
        // For example, the header 期间,客户,物料,目标 gives target=3, netRevenue=-1 and qtyEA=-1, so it is
        // a plan table; adding a 数量 column switches it to the sales path.
        return if (map.target >= 0 && map.netRevenue < 0 && map.qtyEA < 0) {
            // 任务计划表
            val tasks = ArrayList<PlanRow>()
            for (r in data) {
                val period = normPeriod(cell(r, map.period))
                val customer = cell(r, map.customer).trim()
                val material = cell(r, map.task).trim()
                val target = toDouble(cell(r, map.target))
                // Plan rows need period, customer and material, while a blank target still passes
                // as 0.0.
                if (period.isEmpty() || customer.isEmpty() || material.isEmpty()) continue
                tasks += PlanRow(period, customer, material, target)
            }
            ImportPreview("任务计划", emptyList(), tasks, tasks.size,
                "识别为新品任务计划表（物料×客户×目标）")
        } else {
            // 销售结果表
            val sales = ArrayList<SaleRow>()
            for (r in data) {
                val period = normPeriod(cell(r, map.period))
                val customer = cell(r, map.customer).trim()
                // Sales rows only require period and customer; every other missing column becomes
                // "" or 0.0.
                if (period.isEmpty() || customer.isEmpty()) continue
                val materialCode = cell(r, map.materialCode).trim()
                val materialName = cell(r, map.materialName).trim()
                val series = cell(r, map.productSeries).trim()
                val region = cell(r, map.region).trim()
                val qtyEA = toDouble(cell(r, map.qtyEA))
                val qtyGiftEA = toDouble(cell(r, map.qtyGiftEA))
                val qtyNetKg = toDouble(cell(r, map.qtyNetWeight))
                val taxable = toDouble(cell(r, map.taxableRevenue))
                val tax = toDouble(cell(r, map.tax))
                val netRev = toDouble(cell(r, map.netRevenue))
                // The arguments are positional, and the literal 0.0 values fill SaleRow positions
                // that no header alias feeds.
                sales += SaleRow(period, customer, region, materialCode, materialName,
                    qtyEA, 0.0, qtyNetKg, qtyGiftEA, 0.0, 0.0, 0.0,
                    taxable, tax, netRev, productSeries = series)
            }
            // The count is the number of rows kept after the skips above, not the number of data
            // rows.
            ImportPreview("销售数据", sales, emptyList(), sales.size,
                "识别为销售数据表（期间/区域/客户/物料/数量/收入）")
        }
    }

    // —— 列映射 ——
    private class ColMap {
        /**
         * -1 means the column was not found; cell() returns "" for it, so absent columns read as
         * empty rather than failing.
         */
        var period = -1; var region = -1; var customer = -1
        var materialCode = -1; var materialName = -1; var productSeries = -1
        var qtyEA = -1; var qtyGiftEA = -1; var qtyNetWeight = -1
        var taxableRevenue = -1; var tax = -1; var netRevenue = -1
        var target = -1; var task = -1
    }

    /**
     * Both -1 and indexes past the end of a short row give "".
     */
    private fun cell(r: List<String>, idx: Int): String = if (idx in r.indices) r[idx] else ""
    /**
     * ASCII and full-width commas are removed as thousands separators, so "1,234.5" becomes
     * 1234.5; unparseable or blank text becomes 0.0.
     */
    private fun toDouble(s: String): Double = s.trim().replace(",", "").replace("，", "").toDoubleOrNull() ?: 0.0
    private fun normPeriod(s: String): String {
        val t = s.trim()
        // 2025-12 / 2025-12-15 / 2025/1/5
        return when {
            // && binds tighter than ||, so either '-' or '/' at index 4 qualifies. For "2025/1/5",
            // the part after index 5 is "1/5"; its leading digits "1" are padded to "01", giving
            // "2025-01". "2025-12-15" gives "2025-12".
            t.length >= 6 && t[4] == '-' || t.length >= 6 && t[4] == '/' ->
                t.substring(0, 4) + "-" + t.substring(5).takeWhile { it.isDigit() }.padStart(2, '0')
            // A purely numeric value keeps its first six digits as year and month, so "20251215"
            // becomes "2025-12".
            t.length >= 6 && t.all { it.isDigit() } -> t.substring(0, 4) + "-" + t.substring(4, 6)
            else -> t.take(7)
        }
    }

    /**
     * The aliases are compared with norm() output, so they are stored without spaces, lowercase,
     * and with ASCII parentheses.
     */
    private val PERIOD = listOf("期间", "period", "月份", "month", "日期", "时间")
    private val REGION = listOf("区域", "region", "地区", "城市")
    private val CUSTOMER = listOf("客户", "客户名称", "客户名", "customer", "客户简称", "客户全称")
    private val MATERIAL_CODE = listOf("物料编码", "materialcode", "编码", "物料代码", "material_code")
    private val MATERIAL_NAME = listOf("物料描述", "物料名称", "物料", "materialname", "品名", "产品名称")
    private val SERIES = listOf("产品系列", "productseries", "系列", "物料系列", "产品类别")
    private val QTY_EA = listOf("不含赠数量(ea)", "数量(ea)", "qtyea", "不含赠数量", "数量", "销量(ea)", "销量", "ea数量", "ea")
    private val QTY_GIFT = listOf("赠品数量(ea)", "qtygiftea", "赠品数量")
    private val NET_W = listOf("净重(kg)", "净重", "qtynetweight", "重量(kg)", "重量")
    private val TAXABLE = listOf("含税收入", "含税金额", "taxablerevenue", "含税销售额")
    private val TAX = listOf("税额", "tax", "税费")
    private val NET_REV = listOf("不含税收入", "不含税金额", "netrevenue", "收入", "金额", "销售额", "不含税销售额", "营业收入")
    private val TARGET = listOf("目标", "target", "任务量", "计划量", "目标量")
    private val TASK = listOf("物料", "任务", "task", "产品", "新品", "物料编码", "物料描述")

    private fun mapColumns(header: List<String>): ColMap {
        val m = ColMap()
        header.forEachIndexed { i, raw ->
            val h = norm(raw)
            // when takes the first branch that matches, so a header found in several lists goes to
            // the earliest. "物料" becomes materialName, not task, and "物料编码" becomes materialCode.
            when {
                // Branches without a < 0 guard let the last matching column win; the guarded ones
                // keep the first match.
                h in PERIOD -> m.period = i
                h in REGION -> m.region = i
                h in CUSTOMER -> m.customer = i
                h in MATERIAL_CODE -> if (m.materialCode < 0) m.materialCode = i
                h in MATERIAL_NAME -> if (m.materialName < 0) m.materialName = i
                h in SERIES -> m.productSeries = i
                h in QTY_EA -> if (m.qtyEA < 0) m.qtyEA = i
                h in QTY_GIFT -> m.qtyGiftEA = i
                h in NET_W -> m.qtyNetWeight = i
                h in TAXABLE -> if (m.taxableRevenue < 0) m.taxableRevenue = i
                h in TAX -> m.tax = i
                h in NET_REV -> if (m.netRevenue < 0) m.netRevenue = i
                h in TARGET -> m.target = i
                h in TASK -> if (m.task < 0) m.task = i
            }
        }
        // 兜底：常见首三列约定
        if (m.period < 0) m.period = 0
        if (m.customer < 0) m.customer = 1
        // The task column falls back to the material code column, then the material name column,
        // then column 2.
        if (m.task < 0) m.task = when { m.materialCode >= 0 -> m.materialCode; m.materialName >= 0 -> m.materialName; else -> 2 }
        return m
    }

    /**
     * Spaces and ideographic spaces are removed and full-width parentheses become ASCII, so "数量
     * （EA）" becomes "数量(ea)".
     */
    private fun norm(s: String): String =
        s.replace(" ", "").replace("\u3000", "").replace("（", "(").replace("）", ")").lowercase()

    // ============ csv ============
    fun parseCsv(input: InputStream): List<List<String>> {
        val bytes = input.readBytes()
        val text = decodeText(bytes)
        // Both CRLF and LF split lines, and empty lines are discarded before the delimiter is
        // chosen.
        val lines = text.split("\r\n", "\n").filter { it.isNotEmpty() }
        val firstLine = lines.firstOrNull() ?: return emptyList()
        // The delimiter is chosen from counts in the first line only; on a tie, including when
        // neither character appears, the comma is used.
        val delim = if (firstLine.count { it == ',' } >= firstLine.count { it == '\t' }) ',' else '\t'
        return lines.map { parseCsvLine(it, delim) }
    }

    private fun decodeText(bytes: ByteArray): String {
        // UTF-8 BOM
        if (bytes.size >= 3 && bytes[0] == 0xEF.toByte() && bytes[1] == 0xBB.toByte() && bytes[2] == 0xBF.toByte())
            return String(bytes, 3, bytes.size - 3, java.nio.charset.StandardCharsets.UTF_8)
        // Decoding malformed bytes this way inserts U+FFFD instead of throwing, so the check on
        // the next line is what detects non-UTF-8 input and moves on to GBK.
        val utf8 = try { String(bytes, java.nio.charset.StandardCharsets.UTF_8) } catch (_: Exception) { "" }
        if (utf8.isNotEmpty() && !utf8.contains("\uFFFD")) return utf8
        // ISO-8859-1 is used only if creating the GBK decoding throws.
        return try { String(bytes, charset("GBK")) } catch (_: Exception) { String(bytes, java.nio.charset.StandardCharsets.ISO_8859_1) }
    }

    /**
     * A quote outside quoted mode starts quoting, even in the middle of a field. Inside quotes, a
     * doubled quote becomes one literal quote and delimiters are kept as text, so a,"b,""c"""
     * parses to [a, b,"c"].
     */
    private fun parseCsvLine(line: String, delim: Char): List<String> {
        val out = ArrayList<String>()
        val cur = StringBuilder()
        var inQ = false
        var i = 0
        while (i < line.length) {
            val ch = line[i]
            when {
                inQ -> when {
                    ch == '"' && i + 1 < line.length && line[i + 1] == '"' -> { cur.append('"'); i++ }
                    ch == '"' -> inQ = false
                    else -> cur.append(ch)
                }
                ch == '"' -> inQ = true
                ch == delim -> { out.add(cur.toString()); cur.setLength(0) }
                else -> cur.append(ch)
            }
            i++
        }
        // The last field is always added, so a trailing delimiter produces a trailing empty field.
        out.add(cur.toString())
        // A BOM that survived decoding would otherwise become part of the first header name and
        // stop it from matching any alias.
        if (out.isNotEmpty() && out[0].startsWith("\uFEFF")) out[0] = out[0].removePrefix("\uFEFF")
        return out
    }

    // ============ xlsx ============
    fun parseXlsx(input: InputStream): List<List<String>> {
        // Every non-directory entry is read fully into memory and keyed by its path inside the
        // archive.
        val entries = HashMap<String, ByteArray>()
        ZipInputStream(input).use { z ->
            var e = z.nextEntry
            while (e != null) {
                if (!e.isDirectory) entries[e.name] = z.readBytes()
                e = z.nextEntry
            }
        }
        val shared = parseSharedStrings(entries["xl/sharedStrings.xml"])
        // The sheet found through the workbook relationships comes first, then
        // xl/worksheets/sheet1.xml; if neither exists the result is an empty grid.
        val sheetXml = firstSheetPath(entries)?.let { entries[it] } ?: entries["xl/worksheets/sheet1.xml"]
            ?: return emptyList()
        return parseSheet(sheetXml, shared)
    }

    private fun firstSheetPath(entries: Map<String, ByteArray>): String? {
        // workbook.xml.rels 找 sheet 的 r:id → sheet1 对应的 Target 路径
        return try {
            val rels = entries["xl/_rels/workbook.xml.rels"] ?: return null
            val relsText = String(rels, Charsets.UTF_8)
            val map = HashMap<String, String>()
            // The pattern only matches Relationship tags where Id comes before Target.
            Regex("<Relationship[^>]*Id=\"([^\"]+)\"[^>]*Target=\"([^\"]+)\"").findAll(relsText).forEach {
                map[it.groupValues[1]] = it.groupValues[2]
            }
            val wb = entries["xl/workbook.xml"] ?: return null
            val wbText = String(wb, Charsets.UTF_8)
            // This takes the first <sheet> element in document order, using the literal r:id
            // attribute name.
            val firstRid = Regex("<sheet[^>]*r:id=\"([^\"]+)\"").find(wbText)?.groupValues?.get(1) ?: return null
            val target = map[firstRid] ?: return null
            // Relative targets such as "worksheets/sheet1.xml" are resolved against the xl/
            // folder.
            if (target.startsWith("xl/")) target else "xl/" + target.removePrefix("/")
        } catch (_: Exception) { null }
    }

    /**
     * Text nodes anywhere inside an <si> are joined, so rich-text runs become one string. The list
     * position equals the shared-string index that cells refer to.
     */
    private fun parseSharedStrings(bytes: ByteArray?): List<String> {
        if (bytes == null) return emptyList()
        val out = ArrayList<String>()
        val parser = Xml.newPullParser()
        parser.setInput(ByteArrayInputStream(bytes), "UTF-8")
        var inSi = false
        var buf: StringBuilder? = null
        var event = parser.eventType
        while (event != XmlPullParser.END_DOCUMENT) {
            when (event) {
                XmlPullParser.START_TAG -> if (parser.name == "si") { inSi = true; buf = StringBuilder() }
                XmlPullParser.TEXT -> if (inSi) buf?.append(parser.text ?: "")
                XmlPullParser.END_TAG -> if (parser.name == "si") { out.add(buf?.toString() ?: ""); inSi = false }
            }
            event = parser.next()
        }
        return out
    }

    private fun parseSheet(bytes: ByteArray, shared: List<String>): List<List<String>> {
        val rows = ArrayList<List<String>>()
        val parser = Xml.newPullParser()
        parser.setInput(ByteArrayInputStream(bytes), "UTF-8")
        // maxCol is not reset per row, so each row is padded to the widest column seen so far.
        var row = TreeMap<Int, String>()
        var maxCol = -1
        var type: String? = null   // attr t
        var curCol = -1
        var buf: StringBuilder? = null
        var event = parser.eventType
        while (event != XmlPullParser.END_DOCUMENT) {
            when (event) {
                XmlPullParser.START_TAG -> when (parser.name) {
                    "row" -> row = TreeMap()
                    "c" -> { type = parser.getAttributeValue(null, "t"); curCol = colIndex(parser.getAttributeValue(null, "r")); buf = StringBuilder() }
                    "v", "t" -> if (buf == null) buf = StringBuilder()
                    // A formula's text is skipped; its cached value follows in <v>.
                    "f" -> parser.nextText()
                }
                // Text is collected only while a cell buffer exists, which covers <v> values and
                // inline <t> text.
                XmlPullParser.TEXT -> buf?.append(parser.text ?: "")
                XmlPullParser.END_TAG -> when (parser.name) {
                    "c" -> {
                        val raw = buf?.toString() ?: ""
                        // For t="s", raw is an index into the shared strings, and a bad index
                        // yields "". Other types such as numbers keep their raw text.
                        val value = if (type == "s") raw.toIntOrNull()?.let { shared.getOrNull(it) } ?: "" else raw
                        // Empty cells are not stored, so padding later turns them into "".
                        if (curCol >= 0 && value.isNotEmpty()) { row[curCol] = value; if (curCol > maxCol) maxCol = curCol }
                        buf = null
                    }
                    "row" -> {
                        val arr = ArrayList<String>(maxCol + 1)
                        for (c in 0..maxCol) arr.add(row[c] ?: "")
                        // Rows with no non-empty cell are not added.
                        if (row.isNotEmpty()) rows.add(arr)
                    }
                }
            }
            event = parser.next()
        }
        return rows
    }

    /**
     * Only leading uppercase letters are read, as base-26 with A=1. "B3" gives 1 and "AA10" gives
     * 26+1-1=26; a null or empty reference gives -1, and that cell is ignored.
     */
    private fun colIndex(ref: String?): Int {
        if (ref.isNullOrEmpty()) return -1
        var n = 0
        for (ch in ref) {
            if (ch in 'A'..'Z') n = n * 26 + (ch - 'A' + 1) else break
        }
        return n - 1
    }
}
