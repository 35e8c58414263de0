/*
 * Turns pasted credential text into Credential records by trying three readings in order: JSON
 * (one object or an array), a comma/tab table whose first non-blank row is a header, and finally
 * whitespace-split lines read by position. parseText drives that order, and the first reading that
 * yields at least one record wins. The public parseRows overload takes an already split table and
 * uses only the header reading. Every reading puts the secret in credentialB64 as Base64 (or as an
 * empty string), fills a blank brand with a default, and stamps updatedAt with the current minute.
 * When nothing is recognised, the result is null rather than an empty list.
 */
package com.ralrorix.workbench.data

import android.util.Base64
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject

/**
 * 把用户粘贴的凭证原始文本解析成 Credential 列表。
 *
 * 兼容三类原始格式：
 * 1. JSON 对象或 JSON 数组
 * 2. CSV / TSV（逗号或制表符分隔）：第一个非空行是表头，按表头字段名取值
 * 3. 每行空格分隔：名称 [区域] 账号 [密码原文]
 */
object CredentialParser {

    // ----------------------------------------------------------------- 入口 -

    fun parseText(text: String): List<Credential>? {
        val trimmed = text.trim()
        if (trimmed.isEmpty()) return null

        // ① 尝试当作 JSON 解析
        tryJson(trimmed)?.let { if (it.isNotEmpty()) return it }

        // ② 按“行”解析：每行拆字段
        val lines = trimmed.split("\r\n", "\n").filter { it.isNotBlank() }
        if (lines.isEmpty()) return null
        // 先试 CSV / TSV（逗号或制表符）
        val rows = lines.map { splitRow(it) }
        // Text without commas or tabs gives one-cell rows, so no header can supply both a name
        // column and an account column; the result is empty and the whitespace fallback runs.
        val parsed = parseRows(rows, fromTextLine = false)
        if (parsed.isNotEmpty()) return parsed

        // 兜底：空格/多空格分隔（至少两列：名称 账号）
        val spaceSplitRows = lines.map { it.split(Regex("""[\s\t]+""")).filter { it.isNotEmpty() } }
        // On this path every line is a record, including any header-like first line.
        return parseRows(spaceSplitRows, fromTextLine = true).takeIf { it.isNotEmpty() }
    }

    /** 输入已拆成二维表格（第一个非空行是表头），识别表头字段 → 用字段名取值。 */
    fun parseRows(rows: List<List<String>>): List<Credential>? {
        if (rows.isEmpty()) return null
        return parseRows(rows, fromTextLine = false).takeIf { it.isNotEmpty() }
    }

    // ------------------------------------------------------------ 内部实现 -

    private fun parseRows(rows: List<List<String>>, fromTextLine: Boolean): List<Credential> {
        if (rows.isEmpty()) return emptyList()

        val result = mutableListOf<Credential>()

        if (!fromTextLine) {
            // 表头 = 第一个含非空白格的行
            val h = rows.indexOfFirst { it.any { c -> c.isNotBlank() } }
            if (h < 0) return emptyList()
            val head = rows[h].map { norm(it) }

            // indexOfFirst scans the header from the left, so when several columns match the list,
            // the leftmost one is used.
            val iName = head.indexOfFirst { it in listOf("送达方描述", "送达方", "客户", "客户名称", "客户名", "客户全称", "客户简称", "客户名字", "name", "customer", "客户账号名称") }
            val iAlias = head.indexOfFirst { it in listOf("别名", "alias", "简称") }
            var iDistrict = head.indexOfFirst { it in listOf("区域", "地区", "district", "region") }
            // The broader region column is only a fallback, used when no finer district column
            // exists.
            if (iDistrict < 0) iDistrict = head.indexOfFirst { it == "大区域" }
            val iAccount = head.indexOfFirst { it in listOf("门户账号", "账号", "account", "用户名", "username") }
            val iPassword = head.indexOfFirst { it in listOf("门户密码", "密码", "password", "pwd") }
            val iCredential = head.indexOfFirst { it in listOf("credentialb64", "凭证", "credential") }
            val iBrand = head.indexOfFirst { it in listOf("品牌", "brand") }

            // 至少要识别到名称 + 账号或凭证
            if (iName < 0 || (iAccount < 0 && iCredential < 0)) return emptyList()

            for (r in rows.drop(h + 1)) {
                // 去掉首尾空格和开头的短横线 “-”
                val name = cell(r, iName).trim().removePrefix("-").trim()
                if (name.isEmpty()) continue
                val account = cell(r, iAccount).trim().removePrefix("-").trim()

                val credential = if (iCredential >= 0 && cell(r, iCredential).isNotBlank()) {
                    // 看看像不像 base64（字符集）；不像就当明文密码 base64 化
                    val compact = cell(r, iCredential).trim()
                    // A value made only of Base64 characters is stored unchanged. Anything else is
                    // encoded as UTF-8, e.g. "p@ss" becomes "cEBzcw==".
                    if (compact.matches(Regex("^[A-Za-z0-9+/=]+$"))) compact
                    else Base64.encodeToString(compact.toByteArray(), Base64.NO_WRAP)
                } else {
                    // 退到密码字段（单独一份密码列）
                    val pwd = cell(r, iPassword).trim().removePrefix("-").trim()
                    // With no password column, or an empty cell, the record keeps an empty
                    // credentialB64.
                    if (iPassword >= 0 && pwd.isNotEmpty()) Base64.encodeToString(pwd.toByteArray(), Base64.NO_WRAP) else ""
                }
                val alias = cell(r, iAlias).trim()
                val district = cell(r, iDistrict).trim().removePrefix("-").trim()
                val brand = normBrand(cell(r, iBrand))

                result.add(
                    Credential(
                        name = name,
                        alias = alias,
                        district = district,
                        account = account,
                        credentialB64 = credential,
                        brand = brand,
                        updatedAt = now(),
                    )
                )
            }
        } else {
            // 单行拆出来：2 列（名称 账号）、3 列（名称 账号 密码）、4 列及以上（名称 区域 账号 密码）
            for (r in rows) {
                // Lines with a single field carry no account and are skipped.
                if (r.size < 2) continue
                val name = r[0].trim()
                // Fields are read by position. "shopA east acc1 pw1" gives district east, account
                // acc1 and secret pw1, while "shopA acc1 pw1" gives account acc1 and secret pw1.
                // Fields after the fourth are ignored.
                val district = if (r.size >= 4) r[1].trim() else ""
                val account = if (r.size >= 4) r[2].trim() else r[1].trim()
                val credential = when {
                    r.size >= 4 -> Base64.encodeToString(r[3].toByteArray(), Base64.NO_WRAP)
                    r.size >= 3 -> Base64.encodeToString(r[2].toByteArray(), Base64.NO_WRAP)
                    else -> ""
                }
                result.add(
                    Credential(
                        name = name,
                        district = district,
                        account = account,
                        credentialB64 = credential,
                        brand = "xinxwang",
                        updatedAt = now(),
                    )
                )
            }
        }
        // This drops empty names on the positional path; the header path has already skipped them.
        return result.filter { it.name.isNotEmpty() }
    }

    // ----------------------------------------------------------- JSON 兼容 -

    private fun tryJson(t: String): List<Credential>? = try {
        // Text not starting with "[" is read as one object. Any syntax error, or an array element
        // that is not an object, throws, and the catch turns the whole input into null.
        val arr = if (t.startsWith("[")) JSONArray(t) else JSONArray().put(JSONObject(t))
        val out = mutableListOf<Credential>()
        for (i in 0 until arr.length()) {
            val o = arr.getJSONObject(i)
            // Each field prefers the English key and falls back to the Chinese one, then to an
            // empty string.
            val name = o.optString("name", o.optString("客户", "")).trim()
            if (name.isEmpty()) continue
            val credential = o.optString("credentialB64", o.optString("credential_b64", ""))
            val password = o.optString("password", o.optString("门户密码", ""))
            val alias = o.optString("alias", o.optString("别名", ""))
            val district = o.optString("district", o.optString("区域", ""))
            val account = o.optString("account", o.optString("门户账号", ""))
            // A supplied credential is used verbatim without any charset check. The password is
            // encoded only when no credential is given.
            val b64 = if (credential.isNotEmpty()) credential
            else if (password.isNotEmpty()) Base64.encodeToString(password.toByteArray(), Base64.NO_WRAP)
            else ""
            out.add(
                Credential(
                    name = name,
                    alias = alias,
                    district = district,
                    account = account,
                    credentialB64 = b64,
                    brand = normBrand(o.optString("brand", "")),
                    updatedAt = now(),
                ),
            )
        }
        out
    } catch (_: Exception) { null }

    // ----------------------------------------------------------- 分行拆列 -

    /** 最简单粗暴的 CSV：逗号或制表符分隔，支持双引号嵌套逗号。 */
    private fun splitRow(line: String): List<String> {
        val out = mutableListOf<String>()
        val sb = StringBuilder()
        var inQ = false
        var i = 0
        while (i < line.length) {
            val c = line[i]
            when {
                inQ -> when {
                    // Inside quotes, a doubled quote yields one literal quote, so "a""b" reads as
                    // a"b.
                    c == '"' && i + 1 < line.length && line[i + 1] == '"' -> { sb.append('"'); i++ }
                    c == '"' -> inQ = false
                    else -> sb.append(c)
                }
                // A quote opens quoting anywhere in a field, not only at its start, and the quote
                // characters themselves are never kept.
                c == '"' -> inQ = true
                // Commas and tabs reach this branch only outside quotes; inside quotes the inQ
                // branch appends them as text.
                c == ',' || c == '\t' -> { out.add(sb.toString()); sb.setLength(0) }
                else -> sb.append(c)
            }
            i++
        }
        // The last field is always added, so "a,b," gives three cells ending in an empty one.
        out.add(sb.toString())
        return out
    }

    /**
     * A missing column (index -1) or a row shorter than the header reads as an empty cell.
     */
    private fun cell(r: List<String>, idx: Int): String =
        if (idx >= 0 && idx < r.size) r[idx] else ""

    /** norm helper：表头比较时忽略全角/半角空格、大小写、括号类型差异 */
    private fun norm(s: String): String =
        s.replace(" ", "").replace("　", "").replace("（", "(").replace("）", ")").lowercase()

    /**
     * Known names, in Chinese or Latin form, map to one code each. Blank maps to the default code,
     * and any other value is kept trimmed.
     */
    private fun normBrand(b: String): String = when (b.trim()) {
        "新希望", "xinxwang" -> "xinxwang"
        "伊利", "yili" -> "yili"
        "蒙牛", "mengniu" -> "mengniu"
        "君乐宝", "junlebao" -> "junlebao"
        "" -> "xinxwang"
        else -> b.trim()
    }

    /**
     * A new formatter is built per call because SimpleDateFormat is not thread-safe. It uses the
     * device's default time zone, so records in one batch can differ if the minute rolls over.
     */
    private fun now(): String = SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.CHINA).format(Date())
}
