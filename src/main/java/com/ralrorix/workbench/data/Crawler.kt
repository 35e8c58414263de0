/*
 * Logs into a sales portal with a customer account, pulls monthly report exports as HTML tables,
 * turns them into per-field record maps, and aggregates sale rows into region, customer and series
 * views. crawlCustomer and crawlInvoice call portalLogin first, then the entry pages, then one
 * fetch per month. Each fetch goes through request, which throttles and retries, and then through
 * parseReportGeneric. Session cookies live in the cookie jar of the OkHttpClient passed in, so
 * login and report calls must share one client. lastRequestAt is state on the object, so it spaces
 * requests from every client by at least 500 ms. buildView needs no network: it fills in missing
 * series, then compares the chosen period with the previous month and the same month a year
 * earlier.
 */
package com.ralrorix.workbench.data

import android.util.Base64
import java.util.Calendar
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import okhttp3.Cookie
import okhttp3.CookieJar
import okhttp3.FormBody
import okhttp3.HttpUrl
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody

/**
 * 门户登录 → 按订货人(客户)拉取 SalesReport 报表 → 解析 → 按物料映射系列 → 聚合视图。
 * 每次请求最小间隔 0.5s、串行拉取、429/5xx 退避重试。
 */
object Crawler {

    // The system property ralrorix.portal.url points the crawler at another portal.
    internal val BASE_URL: String = System.getProperty("ralrorix.portal.url", "https://cmpold.example")
    /**
     * portalLogin fetches this page with GET before posting credentials, so the jar holds any
     * cookies it sets before the login POST.
     */
    private const val LOGIN_PAGE = "/sale/jsp/login.action?method=logout"
    private const val LOGIN_SUBMIT = "/sale/jsp/login.action?method=login"
    private const val REPORT_PATH = "/sale/jsp/SalesReport.action"
    // 报表导出：GET expExcleSales，返回 html 表格
    private const val EXPORT_METHOD = "expExcleSales"
    // 表头行定位标记
    private const val HEADER_MARKER = "物料号"
    // 开票对账表（带发票信息）
    private const val INVOICE_REPORT_PATH = "/sale/jsp/SaDetailReport.action"
    private const val INVOICE_EXPORT_METHOD = "expExcleMxDz"
    private const val INVOICE_HEADER_MARKER = "单据日期"  // 表头行定位标记
    /**
     * The filter is matched against a row's cells joined with spaces. Opening-balance and
     * closing-balance lines are dropped, as are rows whose joined text is only whitespace.
     */
    private val INVOICE_ROW_FILTER = Regex("(期初余额|期末余额|^\\s*\$)")
    /**
     * col is used only when no header cell exactly equals label, so a reordered export still maps
     * by header text.
     */
    private val INVOICE_FIELDS = listOf(
        Field(0, "billDate",     "单据日期",    false),
        Field(5, "invoiceNos",   "发票号",      false),
        Field(6, "materialCode", "物料号",      false),
        Field(7, "materialName", "物料名称",    false),
        Field(8, "qtyEA",        "数量",        true),
        Field(10, "totalAmount", "总金额",      true),
        Field(13, "receivable",  "应收金额",    true),
    )
    /**
     * Drops total, subtotal and progress-message rows, plus rows that are blank once joined.
     */
    private val ROW_FILTER = Regex("(合计|小计|正在处理|^\\s*\$)")
    private val FIELDS = listOf(
        Field(0, "materialCode", "物料号", false),
        Field(1, "materialName", "物料名称", false),
        Field(2, "qtyEA", "交货数量(EA)", true),
        Field(3, "qtyPieces", "交货数量(件)", true),
        Field(4, "qtyNetWeight", "交货净重", true),
        Field(5, "qtyGiftEA", "赠品EA", true),
        Field(6, "qtyGiftPieces", "赠品件", true),
        Field(7, "qtyGiftNetWeight", "赠品净重", true),
        Field(8, "netSales", "净销量", true),
        Field(9, "taxableRevenue", "含税收入", true),
        Field(10, "tax", "税额", true),
        Field(11, "netRevenue", "不含税收入", true),
    )
    /**
     * Any of these substrings in a 2xx export body makes the fetch throw instead of parsing. Error
     * pages, expired sessions and verification prompts therefore count as a failed month rather
     * than as empty data.
     */
    private val BLOCK_MARKERS = listOf("系统异常", "访问受限", "访问被拒绝", "验证码", "登录已过期", "未经初始化的对象", "Apache Tomcat", "参数错误", "非法请求", "Session timed out", "session expired")
    // 登录后依次访问的入口页，用于初始化会话
    private val INIT_SCOPE_URLS = listOf(
        "/sale/jsp/login.action?method=enter",
        "/sale/jsp/m-index.jsp",
        "/sale/jsp/login.action?method=main",
    )
    // 首页底部用户栏中的名称
    private val CUSTOMER_NAME_REGEX = Regex("m-user-bottom[\\s\\S]*?<strong>([^<]+)</strong>")

    // ============ HTTP ============
    // 自带 CookieJar 维持会话
    internal fun client(): OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(30, TimeUnit.SECONDS)
        .cookieJar(object : CookieJar {
            // The store is in memory and tied to this client instance, keyed by host alone. Every
            // stored cookie for a host is sent, with no path or expiry check.
            private val store = mutableMapOf<String, MutableList<Cookie>>()

            override fun saveFromResponse(url: HttpUrl, cookies: List<Cookie>) {
                val list = store.getOrPut(url.host) { mutableListOf() }
                for (c in cookies) {
                    // Removing by name before adding means a re-sent cookie replaces the old
                    // value. Two "JSESSIONID" responses leave one entry, not two.
                    list.removeAll { it.name == c.name }
                    list.add(c)
                }
            }

            // Returns a snapshot copy, so later saves do not change a list OkHttp already holds.
            override fun loadForRequest(url: HttpUrl): List<Cookie> = store[url.host]?.toList() ?: emptyList()
        })
        .build()

    /** 空/占位/非数 → null */
    fun toNumber(v: String?): Double? {
        if (v == null) return null
        val t = v.trim()
        // Dash placeholders count as no value, not zero.
        if (t.isEmpty() || t == "—" || t == "-") return null
        var s = t
        var neg = false
        // Accounting parentheses mean negative: "(1,234.5元)" loses the parentheses, then the comma
        // and 元, which gives 1234.5 and finally -1234.5.
        if (s.startsWith("(") && s.endsWith(")")) { s = s.substring(1, s.length - 1); neg = true }
        if (s.startsWith("-")) { s = s.substring(1); neg = true }
        // Unit characters are removed, not applied, so "3万" gives 3.0 and "12%" gives 12.0.
        s = s.replace(Regex("[,，\\s　元万千%]"), "")
        s = s.replace(Regex("[¥\$￥]"), "")
        // Anything still not numeric after cleanup, for example "N/A", returns null instead of
        // throwing.
        val n = s.toDoubleOrNull() ?: return null
        return if (neg) -n else n
    }

    private fun decodeEntities(s: String): String {
        // Named entities are replaced first, then decimal and hex numeric ones, so "&#65;" and
        // "&#x41;" both become "A".
        var r = s.replace("&nbsp;", " ").replace("&amp;", "&").replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"")
        // A numeric entity too large for Int, or not a valid code point, throws. That exception
        // propagates out of the parse that called it.
        r = r.replace(Regex("&#(\\d+);")) { String(Character.toChars(it.groupValues[1].toInt())) }
        r = r.replace(Regex("&#x([0-9a-fA-F]+);")) { String(Character.toChars(it.groupValues[1].toInt(16))) }
        return r
    }

    private fun stripTags(s: String): String {
        // Tags become spaces so text from adjacent elements does not run together. Whitespace is
        // collapsed before entity decoding, so a decoded &nbsp; can leave a double space inside
        // the text.
        var r = s.replace(Regex("<[^>]+>"), " ")
        r = decodeEntities(r.replace(Regex("\\s+"), " ")).trim()
        return r
    }

    private fun cellTexts(trHtml: String): List<String> {
        val out = mutableListOf<String>()
        // td and th are treated alike and matched case-insensitively, so header rows built from th
        // still yield cells.
        val re = Regex("<t[dh][^>]*>([\\s\\S]*?)</t[dh]>", RegexOption.IGNORE_CASE)
        for (m in re.findAll(trHtml)) out.add(stripTags(m.groupValues[1]))
        return out
    }

    /** 从 html 扫所有 <table>，按「标记出现在某行 td」+「列数」自选最佳表 */
    fun parseReportGeneric(html: String, headerMarker: String, fields: List<Field>, rowFilter: Regex): List<Map<String, Any?>> {
        val tableRe = Regex("<table[^>]*>[\\s\\S]*?</table>", RegexOption.IGNORE_CASE)
        val rowRe = Regex("<tr[\\s\\S]*?</tr>", RegexOption.IGNORE_CASE)
        val tables = tableRe.findAll(html).map { it.value }.toList()
        // Output with no table at all gives an empty result, never an exception.
        if (tables.isEmpty()) return emptyList()

        data class Cand(val rows: List<String>, val headerIdx: Int, val headerCells: List<String>, val score: Double)
        val cands = mutableListOf<Cand>()
        for (t in tables) {
            val rows = rowRe.findAll(t).map { it.value }.toList()
            var bestIdx = -1; var bestCells: List<String> = emptyList(); var bestScore = -1.0
            // Only the first 8 rows of each table are checked as a header. A row with the marker
            // scores 10 plus min(cells,20)/20, so 12 cells with the marker score 10.6 and 20 cells
            // without it score 1.0. The marker always outranks width.
            for (i in 0 until minOf(rows.size, 8)) {
                val c = cellTexts(rows[i])
                // Rows with fewer than 2 cells cannot be a header.
                if (c.size < 2) continue
                val marker = if (headerMarker.isNotEmpty() && c.any { it.contains(headerMarker) }) 10.0 else 0.0
                val sc = marker + minOf(c.size, 20) / 20.0
                // The strict > keeps the earliest row when two rows score the same.
                if (sc > bestScore) { bestScore = sc; bestIdx = i; bestCells = c }
            }
            if (bestIdx >= 0) cands.add(Cand(rows, bestIdx, bestCells, bestScore))
        }
        if (cands.isEmpty()) return emptyList()
        // cands is non-empty here, so this cannot be null. maxByOrNull returns the first table
        // with the top score.
        val best = cands.maxByOrNull { it.score }!!
        val headerCells = best.headerCells
        val nameToIndex = mutableMapOf<String, Int>()
        for ((i, h) in headerCells.withIndex()) {
            val k = h.trim()
            // With duplicate header text, the first column with that text wins the name.
            if (k.isNotEmpty() && !nameToIndex.containsKey(k)) nameToIndex[k] = i
        }
        val rows = mutableListOf<Map<String, Any?>>()
        for (i in (best.headerIdx + 1) until best.rows.size) {
            val cells = cellTexts(best.rows[i])
            // Rows with fewer than 3 cells, such as titles or notes, are skipped before filtering.
            if (cells.size < 3) continue
            if (rowFilter.containsMatchIn(cells.joinToString(" "))) continue
            val rec = mutableMapOf<String, Any?>()
            var any = false
            for (f in fields) {
                // Example: if the header puts 物料号 at index 2, materialCode reads cells[2] rather
                // than its fallback col 0.
                val idx = if (f.label.isNotEmpty() && nameToIndex.containsKey(f.label)) nameToIndex[f.label]!! else f.col
                val raw = cells.getOrNull(idx)
                // A short row leaves the missing fields null instead of shifting columns.
                if (raw == null) { rec[f.name] = null; continue }
                val v: Any? = if (f.numeric) toNumber(raw) else raw
                rec[f.name] = v
                // A record is kept only if at least one field parsed to a non-null, non-empty
                // value. Rows whose numbers all fail toNumber and whose text is empty are dropped.
                if (v != null && v != "") any = true
            }
            if (any) rows.add(rec)
        }
        return rows
    }

    /** 按销售报表的表头标记、字段与过滤行解析 */
    fun parseReport(html: String): List<Map<String, Any?>> = parseReportGeneric(html, HEADER_MARKER, FIELDS, ROW_FILTER)

    // ============ 节流 / 请求 ============
    private var lastRequestAt = 0L

    private suspend fun throttle() {
        // With the last request at 1000 ms and now at 1200 ms, wait is 300 ms. On the first call
        // lastRequestAt is 0, so no delay happens.
        val wait = 500 - (System.currentTimeMillis() - lastRequestAt)
        if (wait > 0) delay(wait)
        // The stamp is taken after the delay, so the spacing is measured between starts of
        // requests.
        lastRequestAt = System.currentTimeMillis()
    }

    /**
     * retries counts extra attempts, so the default 2 allows up to 3 sends. Each attempt,
     * including each retry, passes through throttle first.
     */
    private suspend fun request(client: OkHttpClient, method: String, url: String, form: Map<String, String>? = null, retries: Int = 2): Pair<Int, String> {
        var attempt = 0
        while (true) {
            throttle()
            try {
                val req = Request.Builder()
                    .url(url)
                    .header("User-Agent", "Portal-Internal-DataSync/1.0 (+responsible-crawler)")
                    .header("Accept", "text/html,application/xhtml+xml,application/xml;q=0.9,*/*;q=0.8")
                    .header("Accept-Language", "zh-CN,zh;q=0.9,en;q=0.8")
                    .header("Referer", "$BASE_URL/")
                // A null form gives a null body, which is how the GET calls go out.
                val body: RequestBody? = form?.let { f -> FormBody.Builder().apply { f.forEach { (k, v) -> add(k, v) } }.build() }
                req.method(method, body)
                // execute blocks, so it runs on the IO dispatcher.
                val resp = withContext(Dispatchers.IO) { client.newCall(req.build()).execute() }
                // use closes the response after the body is read in full. A missing body becomes
                // "".
                val (code, text) = resp.use { r -> r.code to (r.body?.string() ?: "") }
                // A 429 waits a fixed 2 s. Once retries run out, the 429 is returned to the
                // caller, not thrown.
                if (code == 429 && attempt < retries) { delay(2000); attempt++; continue }
                // 5xx backoff doubles per attempt: 1 s, then 2 s.
                if (code >= 500 && attempt < retries) { delay((1000L shl attempt)); attempt++; continue }
                return code to text
            } catch (e: Exception) {
                if (attempt >= retries) throw e
                // Network exceptions back off like 5xx, plus up to 400 ms of random jitter. The
                // last failure is rethrown.
                delay((1000L shl attempt) + (400 * Math.random()).toLong())
                attempt++
            }
        }
    }

    // ============ 业务拉取 ============
    /** 门户登录（订货人账号）。 */
    private suspend fun portalLogin(client: OkHttpClient, id: String, pwd: String) {
        // No retries here, so a failure on the login page aborts the whole login.
        request(client, "GET", BASE_URL + LOGIN_PAGE, retries = 0)
        // The status code is ignored; only the body text decides success.
        val (_, body) = request(client, "POST", BASE_URL + LOGIN_SUBMIT, form = mapOf("id" to id, "pwd" to pwd, "asyncFlag" to "true"))
        // Any body containing the substring "err" counts as a failed login.
        if (body.contains("err")) throw Exception("登录失败：账号或密码错误")
    }

    /** 拉取并解析某月报表。返回各行记录。 */
    private suspend fun fetchReport(client: OkHttpClient, year: String, month: String): List<Map<String, Any?>> {
        // year, month and the empty ami value are concatenated unencoded, so they must already be
        // plain digits.
        val url = BASE_URL + REPORT_PATH + "?method=" + EXPORT_METHOD + "&year=" + year + "&month=" + month + "&ami="
        val (code, html) = request(client, "GET", url)
        // A non-2xx result that remains after request's retries becomes an exception, which
        // crawlCustomer turns into a skipped month.
        if (code !in 200..299) throw Exception("报表导出请求失败 HTTP $code")
        for (m in BLOCK_MARKERS) if (html.contains(m)) throw Exception("报表导出被拒绝($year-$month)：$m")
        return parseReport(html)
    }

    /** 按月为一个客户(订货人)拉取（先门户登录并维持该会话）。 */
    internal suspend fun crawlCustomer(client: OkHttpClient, account: String, pwd: String, months: List<Pair<String, String>>): List<Map<String, Any?>> {
        // Login must run first on this same client, because the report calls rely on the session
        // cookies it leaves in the jar.
        portalLogin(client, account, pwd)
        // Entry-page failures are swallowed, so a flaky page does not stop the month loop.
        for (u in INIT_SCOPE_URLS) { try { request(client, "GET", BASE_URL + u, retries = 0) } catch (_: Exception) {} }
        val all = mutableListOf<Map<String, Any?>>()
        for ((year, month) in months) {
            try {
                // Each record is copied and tagged with period "yyyy-MM", which buildView later
                // matches against.
                for (rec in fetchReport(client, year, month)) { val r = rec.toMutableMap(); r["period"] = "$year-$month"; all.add(r) }
            } catch (e: Exception) { /* 单月失败跳过，不中断整批 */ }
        }
        // Months that threw add nothing, so the list can be empty even after a successful login.
        return all
    }

    // ============ 开票对账表（带发票信息）============
    private suspend fun fetchInvoiceReport(client: OkHttpClient, year: String, month: String): List<Map<String, Any?>> {
        val url = BASE_URL + INVOICE_REPORT_PATH + "?method=" + INVOICE_EXPORT_METHOD + "&year=" + year + "&month=" + month + "&ami="
        val (code, html) = request(client, "GET", url)
        if (code !in 200..299) throw Exception("开票对账表导出请求失败 HTTP $code")
        for (m in BLOCK_MARKERS) if (html.contains(m)) throw Exception("开票对账表导出被拒绝($year-$month)：$m")
        // Uses the invoice header marker, fields and filter, but the same block-marker and status
        // checks as fetchReport.
        return parseInvoiceReport(html)
    }

    private fun parseInvoiceReport(html: String): List<Map<String, Any?>> = parseReportGeneric(html, INVOICE_HEADER_MARKER, INVOICE_FIELDS, INVOICE_ROW_FILTER)

    private suspend fun crawlInvoice(client: OkHttpClient, account: String, pwd: String, months: List<Pair<String, String>>, customerName: String, region: String): List<InvoiceRow> {
        portalLogin(client, account, pwd)
        for (u in INIT_SCOPE_URLS) { try { request(client, "GET", BASE_URL + u, retries = 0) } catch (_: Exception) {} }
        val rows = mutableListOf<InvoiceRow>()
        for ((year, month) in months) {
            try {
                for (rec in fetchInvoiceReport(client, year, month)) {
                    // A missing or non-string field becomes "". receivable from toNumber is a
                    // Double or null, and null becomes 0.0. Parsed fields not read here, such as
                    // invoiceNos and totalAmount, are not carried into InvoiceRow.
                    val billDate = rec["billDate"] as? String ?: ""
                    val receivable = (rec["receivable"] as? Double) ?: 0.0
                    val material = rec["materialName"] as? String ?: ""
                    val materialCode = rec["materialCode"] as? String ?: ""
                    rows.add(InvoiceRow("$year-$month", customerName, billDate, receivable, materialName = material, materialCode = materialCode))
                }
            } catch (e: Exception) { /* 单月失败跳过，不中断整批 */ }
        }
        return rows
    }

    /** 在 IO 线程执行拉取。 */
    suspend fun runFetch(
        db: AppDb, store: Store, creds: List<Credential>,
        forceCmp: Boolean = true, onlyTheseCreds: List<Credential>? = null,
        onProgress: (step: Int, total: Int, msg: String) -> Unit = { _, _, _ -> },
    ): Result<FetchOutcome> = withContext(Dispatchers.IO) { runFetchBody(onlyTheseCreds, creds, db, onProgress, store) }

    /**
     * Any decode failure returns "", and the decoded bytes use the platform default charset.
     */
    fun decodePwd(b64: String): String = try { String(Base64.decode(b64, Base64.DEFAULT)).trim() } catch (e: Exception) { "" }

    fun recentMonths(n: Int): List<Pair<String, String>> {
        val out = mutableListOf<Pair<String, String>>()
        val cal = Calendar.getInstance()
        // Pinning the day to 1 makes each step back land in the previous calendar month, with no
        // day clamping.
        cal.set(Calendar.DAY_OF_MONTH, 1)
        repeat(n) {
            val y = cal.get(Calendar.YEAR).toString()
            // Calendar.MONTH is zero-based, hence the +1. Zero-padding matches the "yyyy-MM"
            // periods. Starting in January with n=3 gives that January, then December and November
            // of the prior year.
            val m = "%02d".format(cal.get(Calendar.MONTH) + 1)
            out.add(y to m)
            cal.add(Calendar.MONTH, -1)
        }
        return out  // recentMonths(2)=[当月, 上月]
    }

    /** 视图往期：期 → (期, 上月, 同期去年) */
    private fun periodTriple(period: String): Triple<String, String, String> {
        // A period that is not exactly yyyy-MM gets empty comparison periods, so only rows with an
        // empty period would match them. For "Y-01" the result is last "(Y-1)-12" and same
        // "(Y-1)-01".
        val mm = Regex("""^(\d{4})-(\d{2})$""").find(period) ?: return Triple(period, "", "")
        val y = mm.groupValues[1].toInt(); val m = mm.groupValues[2].toInt()
        val lastM = if (m == 1) "${y - 1}-12" else "$y-${"%02d".format(m - 1)}"
        val sameY = "${y - 1}-${"%02d".format(m)}"
        return Triple(period, lastM, sameY)
    }

    /** 去掉空格并把全角括号/冒号/逗号换成半角，用于物料名称比对 */
    private fun normMaterial(name: String): String =
        name.replace(" ", "").replace("　", "").replace("（", "(").replace("）", ")").replace("：", ":").replace("，", ",")

    private fun matchSeries(name: String, map: Map<String, ProductSeries>): ProductSeries? {
        val key = normMaterial(name)
        // An exact match on the normalized name is tried first.
        map[key]?.let { return it }
        // A name of 8 or more characters falls back to prefix matching on its first up to 12
        // characters. The first map entry starting with that prefix wins, in insertion order. For
        // a 9-character name the whole name is the prefix; names under 8 characters need an exact
        // match.
        if (key.length >= 8) {
            val pre = key.substring(0, minOf(12, key.length))
            for ((mk, ps) in map) if (mk.length >= pre.length && mk.startsWith(pre)) return ps
        }
        return null
    }

    /** 按物料名称映射产品系列，返回带 productSeries/productCategory 的拷贝 */
    internal fun tagSeries(rawSales: List<SaleRow>, seriesList: List<ProductSeries>): List<SaleRow> {
        val m = mutableMapOf<String, ProductSeries>()
        // A later series with the same normalized material replaces an earlier one.
        for (ps in seriesList) m[normMaterial(ps.material)] = ps
        return rawSales.map { s ->
            val ps = matchSeries(s.materialName, m)
            // An unmatched row keeps its material name as its series, or 未分类 when the name is
            // empty, and gets an empty category.
            val series = ps?.series ?: s.materialName.ifEmpty { "未分类" }
            val cat = ps?.l1 ?: ""
            s.copy(productSeries = series, productCategory = cat)
        }
    }

    /** 从原始明细聚合出视图数据（按区域×客户×产品系列）。currentPeriod=null→取最新期；无数据→null */
    fun buildView(
        rawSales: List<SaleRow>,
        creds: List<Credential>,
        currentPeriod: String?,
        seriesList: List<ProductSeries> = emptyList(),
    ): ViewResult? {
        // Empty input gives null, so callers can tell "no data" apart from an empty view.
        if (rawSales.isEmpty()) return null
        // Series with no material cannot match anything and are left out.
        val mapped = seriesList.filter { it.material.isNotEmpty() }
        // 缺系列信息的行按系列映射逐行匹配
        val sales = rawSales.map { s ->
            if (s.productCategory.isEmpty() && s.materialName.isNotEmpty()) {
                val ps = matchSeries(s.materialName, mapped.associateBy { p: ProductSeries -> normMaterial(p.material) })
                if (ps != null) s.copy(productSeries = ps.series, productCategory = ps.l1) else s
            } else s
        }
        // Periods compare as "yyyy-MM" strings, so the string max is the latest month. If every
        // period is empty, period becomes "".
        val period = currentPeriod ?: (sales.map { it.period }.maxOrNull() ?: "")
        val (_, last, sameY) = periodTriple(period)
        // When names repeat, the last credential wins. Empty districts are dropped so that row
        // regions can fill in for them.
        val custMap = creds.associate { it.name to it.district }.filterValues { it.isNotEmpty() }

        data class Agg(
            val byCustomer: MutableMap<String, DoubleArray> = linkedMapOf(),
            val bySeries: MutableMap<String, DoubleArray> = linkedMapOf(),
        )

        fun aggregate(rows: List<SaleRow>): Pair<Agg, DoubleArray> {
            var rev = 0.0; var taxable = 0.0; var qty = 0.0; var gift = 0.0
            val agg = Agg()
            for (s in rows) {
                val r = s.netRevenue; val sl = s.taxableRevenue; val q = s.qtyEA; val gf = s.qtyGiftEA
                rev += r; taxable += sl; qty += q; gift += gf
                val c = s.customer.ifEmpty { "未分区" }
                // Per-customer slots: [0] net revenue, [1] qtyEA, [2] gift EA, [3] taxable
                // revenue. Per-series slots use the first three in the same order.
                val a = agg.byCustomer.getOrPut(c) { DoubleArray(4) }; a[0] += r; a[1] += q; a[2] += gf; a[3] += sl
                val sr = s.productSeries.ifEmpty { "未分类" }
                val a2 = agg.bySeries.getOrPut(sr) { DoubleArray(3) }; a2[0] += r; a2[1] += q; a2[2] += gf
            }
            /**
             * summary holds [revenue, taxable, qty, gift] in that order, read below as summary[0]
             * and summary[2].
             */
            return agg to doubleArrayOf(rev, taxable, qty, gift)
        }

        // pct(120, 100) gives 20.0. A null or zero baseline gives null rather than infinity.
        fun pct(cur: Double, p: Double?) = if (p == null || p == 0.0) null else (cur - p) / p * 100

        val (agg, summary) = aggregate(sales.filter { it.period == period })
        val (lastAgg, _) = aggregate(sales.filter { it.period == last })
        val (yoyAgg, _) = aggregate(sales.filter { it.period == sameY })
        val custDistrict = mutableMapOf<String, String>()
        for (s in sales) {
            // Each customer takes the first non-empty region seen across all periods.
            if (s.customer.isNotEmpty() && s.region.isNotEmpty() && !custDistrict.containsKey(s.customer)) custDistrict[s.customer] = s.region
        }
        // Credential names with no sales still appear, with zeros. distinct keeps first-seen
        // order.
        val customerNames = (agg.byCustomer.keys + lastAgg.byCustomer.keys + yoyAgg.byCustomer.keys + creds.map { it.name }.filter { it.isNotEmpty() }).distinct()
        val groupOrder = mutableMapOf<String, MutableList<String>>()
        for (n in customerNames) {
            // District priority: credential district, then row region, then 未分区.
            val key = custMap[n] ?: custDistrict[n] ?: "未分区"
            groupOrder.getOrPut(key) { mutableListOf() }.add(n)
        }
        val regions = groupOrder.map { (region, names) ->
            val customers = names.map { c ->
                val s = agg.byCustomer[c] ?: DoubleArray(4); val l = lastAgg.byCustomer[c]; val y = yoyAgg.byCustomer[c]
                // Series figures are recomputed from this period's rows, with revenue divided by
                // 1e4. For example, 25000 becomes 2.5.
                val series = sales.filter { it.period == period && it.customer == c }
                    .groupBy { it.productSeries.ifEmpty { "未分类" } }
                    .map { (name, rs) -> SeriesStat(name, rs.sumOf { it.netRevenue } / 1e4, rs.sumOf { it.qtyEA }, rs.sumOf { it.qtyGiftEA }) }
                    .sortedByDescending { it.revenueWan }
                CustomerStat(
                    name = c,
                    revenueWan = s[0] / 1e4,
                    taxableRevenueWan = s[3] / 1e4,
                    lastPeriod = l?.let { it[0] / 1e4 },
                    samePeriod = y?.let { it[0] / 1e4 },
                    sales = s[1],
                    sharePct = if (summary[0] != 0.0) s[0] / summary[0] * 100 else 0.0,
                    giftQty = s[2],
                    momPct = pct(s[0], l?.get(0)),
                    yoyPct = pct(s[0], y?.get(0)),
                    series = series,
                )
            }.sortedByDescending { it.revenueWan }
            val rev = customers.sumOf { it.revenueWan }
            val sal = customers.sumOf { it.sales }
            val gf = customers.sumOf { it.giftQty }
            // The sum is null unless some customer has a previous-month value, so the region's
            // month-on-month pct is null rather than computed against 0.
            val lvSum = customers.mapNotNull { it.lastPeriod }.sum().takeIf { customers.any { c -> c.lastPeriod != null } }
            val sdSum = customers.mapNotNull { it.samePeriod }.sum().takeIf { customers.any { c -> c.samePeriod != null } }
            RegionGroup(region, rev, customers, sal, gf, lvSum, sdSum, pct(rev, lvSum), pct(rev, sdSum))
        }.sortedWith(compareBy<RegionGroup> { it.region }.thenByDescending { it.revenueWan })

        // customerCount includes credential-only customers with no rows in this period.
        val meta = ViewMeta(
            customerCount = customerNames.size,
            seriesCount = agg.bySeries.size,
            rowCount = sales.count { it.period == period },
            revenueWan = summary[0] / 1e4,
            sales = summary[2],
        )
        return ViewResult(period, meta, "", "", regions)
    }

    data class FetchOutcome(val ok: Boolean, val demo: Boolean, val message: String, val failures: List<String>)

    /**
     * col is the fallback column index, label is the exact header text looked up first, and
     * numeric routes the value through toNumber.
     */
    data class Field(val col: Int, val name: String, val label: String, val numeric: Boolean)
}
