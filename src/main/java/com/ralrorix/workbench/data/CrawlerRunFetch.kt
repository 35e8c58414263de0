/*
 * Fetches portal sales for three month windows: this month, last month and the same month a year
 * earlier. It fetches only for credentials whose account and credentialB64 are both non-empty,
 * logging in one customer at a time. Each customer's rows are relabelled with that credential's
 * name and district and collected into one list. The list is then tagged against db's series list,
 * replaces the stored sales, and the fetch time is saved through store. A failure for one customer
 * is recorded and the loop moves on, while any other exception becomes Result.failure.
 */
package com.ralrorix.workbench.data

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

/**
 * 一键抓取最近几个月的销售：本月、上月、去年同月。
 *
 * onlyTheseCreds：非 null 则只抓这几个客户，否则抓全部；均只取账号与密码都不为空的客户。
 */
suspend fun runFetchBody(
    onlyTheseCreds: List<Credential>?,
    creds: List<Credential>,
    db: AppDb,
    onProgress: (done: Int, total: Int, message: String) -> Unit,
    store: Store
): Result<Crawler.FetchOutcome> {
    return try {
        val targets = (onlyTheseCreds ?: creds).filter { it.account.isNotEmpty() && it.credentialB64.isNotEmpty() }
        if (targets.isEmpty()) {
            return Result.success(Crawler.FetchOutcome(false, false, "暂无客户凭证，请先在「客户凭证」中添加客户（含门户账号密码）后重新抓取", emptyList()))
        }

        // 月窗：(年, 两位月份)
        val cal = Calendar.getInstance()
        cal.set(Calendar.DAY_OF_MONTH, 1)
        val year = cal.get(Calendar.YEAR)
        val month0 = cal.get(Calendar.MONTH)
        val thisMonth = month0 + 1
        val current = year.toString() to "%02d".format(thisMonth)
        // January wraps to December of the prior year; otherwise month0 is already the previous
        // month's number, e.g. thisMonth 7 gives "06".
        val previous = if (thisMonth == 1) {
            (year - 1).toString() to "12"
        } else {
            year.toString() to "%02d".format(month0)
        }
        // The same month one year back never needs a wrap.
        val lastYear = (year - 1).toString() to "%02d".format(thisMonth)
        val months = listOf(current, previous, lastYear)

        val monthLabel = months.joinToString("、") { "${it.first}-${it.second}" }
        val series = db.querySeries()
        val rows = ArrayList<SaleRow>()
        val loginFails = ArrayList<String>()
        val client = Crawler.client()
        val t0 = System.currentTimeMillis()

        targets.forEachIndexed { idx, c ->
            val done = idx + 1
            val elapsed = ((System.currentTimeMillis() - t0) / 1000L)
            val avg = if (idx > 0) elapsed.toDouble() / idx else 0.0
            // idx customers have finished before this call, so remaining time is (total − idx) ×
            // average seconds each, e.g. 10 targets, idx 4, 20 s elapsed gives avg 5 and eta 30.
            val eta = if (idx > 0) ((targets.size - idx) * avg).toInt() else 0
            val ts = if (idx == 0) "开始抓取…" else "已用${elapsed}秒，预计还需${eta}秒"
            val monthsStr = months.joinToString("、") { "${it.first}年${it.second}月" }
            // Progress fires before crawling, so done counts the customer about to start, not one
            // already finished.
            onProgress(done, targets.size, "正在抓取第$done/${targets.size}个客户：${c.name}\n抓取月份：$monthsStr\n$ts")
            try {
                val pwd = Crawler.decodePwd(c.credentialB64)
                val got = Crawler.crawlCustomer(client, c.account, pwd, months)
                val mapped = got.map { m ->
                    // 门户返回的客户名会被读取，但行里用的是凭证中的客户名
                    val portalCustomer = (m["customer"] as? String)?.ifEmpty { null }
                    SaleRow(
                        period = (m["period"] as? String) ?: "",
                        customer = c.name, region = c.district,
                        materialCode = (m["materialCode"] as? String) ?: "",
                        materialName = (m["materialName"] as? String) ?: "",
                        qtyEA = (m["qtyEA"] as? Double) ?: 0.0, qtyPieces = (m["qtyPieces"] as? Double) ?: 0.0, qtyNetWeight = (m["qtyNetWeight"] as? Double) ?: 0.0,
                        qtyGiftEA = (m["qtyGiftEA"] as? Double) ?: 0.0, qtyGiftPieces = (m["qtyGiftPieces"] as? Double) ?: 0.0, qtyGiftNetWeight = (m["qtyGiftNetWeight"] as? Double) ?: 0.0,
                        netSales = (m["netSales"] as? Double) ?: 0.0, taxableRevenue = (m["taxableRevenue"] as? Double) ?: 0.0,
                        tax = (m["tax"] as? Double) ?: 0.0, netRevenue = (m["netRevenue"] as? Double) ?: 0.0
                    )
                }
                rows.addAll(mapped)
            } catch (e: Exception) {
                // A password-decode or crawl exception only skips this customer; its message is
                // kept for the outcome.
                loginFails.add("${c.name}：${e.message}")
            }
        }

        // With no rows at all, the stored sales are left untouched and the outcome is reported as
        // not successful.
        if (rows.isEmpty()) {
            val reason = if (loginFails.isNotEmpty()) "失败原因：${loginFails.joinToString("；")}" else ""
            return Result.success(Crawler.FetchOutcome(false, false, "抓取未获得数据。$reason", emptyList()))
        }

        val tagged = Crawler.tagSeries(rows, series)
        // This runs only when at least one row was fetched, so a partial run still replaces the
        // stored sales with whatever rows it fetched.
        db.replaceSales(tagged)
        store.setFetchMeta(Crawler.BASE_URL, SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.CHINA).format(Date()))
        val failMsg = if (loginFails.isNotEmpty()) "；失败：${loginFails.joinToString("；")}" else ""
        // Failures are also returned as a list, so a successful outcome can still name the
        // customers that failed.
        Result.success(Crawler.FetchOutcome(true, false, "抓取完成：销售 ${rows.size} 行（期间 $monthLabel）$failMsg", loginFails))
    } catch (e: Exception) {
        Result.failure(e)
    }
}
