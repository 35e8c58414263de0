/*
 * Syncs credentials and sales data with a PC service on the local network over plain HTTP, using
 * the host, port and token the caller supplies. Pulling sends a GET and turns the JSON reply into
 * lists of credentials, product-series entries, sales rows and invoices; pushing serializes
 * credentials and sales rows into one POST body. Both calls run on the IO dispatcher and report
 * every outcome as a SyncResult rather than throwing. parseSale and saleJson use the same JSON
 * keys, so a sales row keeps its fields across a push and a later pull.
 */
package com.ralrorix.workbench.data

import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject

/**
 * LAN sync client talking to the PC sync service:
 *  - pull (GET)  : fetch client credentials + product→series map + sales detail + invoices FROM the PC.
 *  - push (POST) : send locally held credentials + sales detail TO the PC.
 *
 * Credential payloads are passed through as-is; this client never decrypts them.
 */
object SyncClient {

    /**
     * A new client is built for each call. Only pushes, which upload a body, get a 60-second write
     * timeout, next to the 10-second connect and 60-second read limits.
     */
    private fun httpClient(write: Boolean): OkHttpClient =
        OkHttpClient.Builder()
            .connectTimeout(10, TimeUnit.SECONDS)
            .readTimeout(60, TimeUnit.SECONDS)
            .apply { if (write) writeTimeout(60, TimeUnit.SECONDS) }
            .build()

    /**
     * optString gives an empty string for a missing key, and each number defaults to 0.0, so a
     * sparse row still parses.
     */
    private fun parseSale(s: JSONObject) = SaleRow(
        period          = s.optString("period"),
        customer        = s.optString("customer"),
        region          = s.optString("region"),
        materialCode    = s.optString("materialCode"),
        materialName    = s.optString("materialName"),
        qtyEA           = s.optDouble("qtyEA", 0.0),
        qtyNetWeight    = s.optDouble("qtyNetWeight", 0.0),
        qtyGiftEA       = s.optDouble("qtyGiftEA", 0.0),
        taxableRevenue  = s.optDouble("taxableRevenue", 0.0),
        tax             = s.optDouble("tax", 0.0),
        netRevenue      = s.optDouble("netRevenue", 0.0),
        productSeries   = s.optString("productSeries"),
        productCategory = s.optString("productCategory")
    )

    private fun saleJson(s: SaleRow) = JSONObject()
        .put("period", s.period).put("region", s.region).put("customer", s.customer)
        .put("materialCode", s.materialCode).put("materialName", s.materialName)
        .put("qtyEA", s.qtyEA).put("qtyGiftEA", s.qtyGiftEA).put("qtyNetWeight", s.qtyNetWeight)
        .put("taxableRevenue", s.taxableRevenue).put("tax", s.tax).put("netRevenue", s.netRevenue)
        .put("productSeries", s.productSeries).put("productCategory", s.productCategory)

    /**
     * Failures carry only ok=false and a message. The lists default to empty, so only a successful
     * pull fills them.
     */
    data class SyncResult(
        val ok: Boolean,
        val message: String,
        val credentials: List<Credential> = emptyList(),
        val productSeries: List<ProductSeries> = emptyList(),
        val sales: List<SaleRow> = emptyList(),
        val invoices: List<InvoiceRow> = emptyList()
    )

    /**
     * Pull credentials from the PC. Also refreshes invoices + productSeries + sales.
     */
    suspend fun pullCredentials(
        host: String,
        port: Int,
        token: String
    ): SyncResult = withContext(Dispatchers.IO) {
        val cleanHost = host.trim().replace(Regex("^https?://"), "").trimEnd(*charArrayOf())
        if (cleanHost.isEmpty() || token.isEmpty()) {
            // A blank host or an empty token fails at once with an empty message and no network
            // call.
            return@withContext SyncResult(false, "")
        }

        val client = httpClient(false)

        // Network and parsing errors are caught below and become a "cannot connect" message that
        // includes the exception text.
        try {
            val url = "http://$cleanHost:$port/api/credentials?token=${token.trim()}"
            val req = Request.Builder().url(url).build()
            val resp = client.newCall(req).execute()
            // use closes the response once the body is read. A null body becomes "", which
            // JSONObject rejects, so json ends up null.
            val body = resp.use { it.body?.string() }.orEmpty()
            val json = try { JSONObject(body) } catch (_: Exception) { null }

            when {
                // A 403 is checked before the body and returns an empty message, like the
                // missing-token case.
                resp.code == 403 ->
                    return@withContext SyncResult(false, "")
                // Success needs both HTTP 200 and a JSON "code" of 0. A missing code reads as -1
                // and goes to the error branch.
                resp.code == 200 && json?.optInt("code", -1) == 0 -> {
                    val data = json.optJSONObject("data") ?: JSONObject()
                    val arr = data.optJSONArray("credentials") ?: JSONArray()
                    val list = mutableListOf<Credential>()
                    for (i in 0 until arr.length()) {
                        val o = arr.optJSONObject(i) ?: continue
                        // A brand that is missing or empty falls back to "xinxwang". Credential
                        // text is copied as given.
                        list.add(
                            Credential(
                                name = o.optString("name"),
                                alias = o.optString("alias"),
                                district = o.optString("district"),
                                account = o.optString("account"),
                                credentialB64 = o.optString("credential"),
                                brand = o.optString("brand").ifEmpty { "xinxwang" },
                                updatedAt = o.optString("updatedAt")
                            )
                        )
                    }
                    // product → series map
                    val msArr = data.optJSONArray("productSeries") ?: JSONArray()
                    val msList = mutableListOf<ProductSeries>()
                    for (i in 0 until msArr.length()) {
                        val o = msArr.optJSONObject(i) ?: continue
                        // Entries without a material are dropped, because the material is the key
                        // of the series map.
                        if (o.optString("material").isNotEmpty()) {
                            msList.add(ProductSeries(o.optString("material"), o.optString("series"), o.optString("l1")))
                        }
                    }
                    val salesArr = data.optJSONArray("sales") ?: JSONArray()
                    val salesList = mutableListOf<SaleRow>()
                    for (i in 0 until salesArr.length()) {
                        val o = salesArr.optJSONObject(i) ?: continue
                        // A row is kept if it has a customer or a material name. For example, a
                        // row with only a period and numbers is skipped.
                        if (o.optString("customer").isNotEmpty() || o.optString("materialName").isNotEmpty()) {
                            salesList.add(parseSale(o))
                        }
                    }
                    val invArr = data.optJSONArray("invoices") ?: JSONArray()
                    val invList = mutableListOf<InvoiceRow>()
                    for (i in 0 until invArr.length()) {
                        val o = invArr.optJSONObject(i) ?: continue
                        // Invoices are not filtered. optDouble with no default gives NaN when
                        // "receivable" is missing.
                        invList.add(
                            InvoiceRow(
                                period = o.optString("period"),
                                customer = o.optString("customer"),
                                billDate = o.optString("billDate"),
                                receivable = o.optDouble("receivable"),
                                materialCode = o.optString("materialCode"),
                                materialName = o.optString("materialName")
                            )
                        )
                    }
                    // Invoices do not count here, so a reply holding only invoices is reported as
                    // having nothing to sync.
                    if (list.isEmpty() && msList.isEmpty() && salesList.isEmpty()) {
                        return@withContext SyncResult(false, "电脑端没有可同步的数据（请先在桌面版添加客户凭证）")
                    }
                    // Counts distinct non-empty periods. For example, periods A, A, B and "" give
                    // 2 months.
                    val months = salesList.map { it.period }.filter { it.isNotEmpty() }.distinct().size
                    val summary = "${list.size} 个客户凭证、${msList.size} 条产品系列、${salesList.size} 行销售明细" +
                            "（${months} 个月）、${invList.size} 条开票"
                    SyncResult(true, summary, list, msList, salesList, invList)
                }
                else -> {
                    // optString returns "" for a missing key, so valid JSON without a message
                    // gives an empty message. Only an unparsable body falls back to the status
                    // code, for example "500".
                    val err = json?.optString("message") ?: "${resp.code}"
                    SyncResult(false, err)
                }
            }
        } catch (e: Exception) {
            SyncResult(false, "无法连接电脑同步服务：${e.message}")
        }
    }

    /**
     * Push the phone's own credentials AND its sales rows TO the PC
     * (credentials are uploaded verbatim).
     */
    suspend fun pushCredentials(
        host: String,
        port: Int,
        token: String,
        credentials: List<Credential>,
        sales: List<SaleRow> = emptyList()
    ): SyncResult = withContext(Dispatchers.IO) {
        // Uses the same host cleanup and empty-input rule as pullCredentials.
        val cleanHost = host.trim().replace(Regex("^https?://"), "").trimEnd(*charArrayOf())
        if (cleanHost.isEmpty() || token.isEmpty()) {
            return@withContext SyncResult(false, "")
        }
        // Nothing to push fails before any connection is made. Sales alone, or credentials alone,
        // are enough to proceed.
        if (credentials.isEmpty() && sales.isEmpty()) {
            return@withContext SyncResult(false, "手机端没有可推送的数据（请先手动添加、导入或抓取）")
        }
        val client = httpClient(true)

        try {
            val url = "http://$cleanHost:$port/api/credentials/import?token=${token.trim()}"
            val arr = JSONArray()
            // updatedAt is not sent. The PC receives name, alias, district, account, the
            // credential text and brand.
            for (c in credentials) {
                arr.put(
                    JSONObject()
                        .put("name", c.name)
                        .put("alias", c.alias)
                        .put("district", c.district)
                        .put("account", c.account)
                        .put("credential", c.credentialB64)
                        .put("brand", c.brand)
                )
            }
            val salesArr = JSONArray()
            for (s in sales) salesArr.put(saleJson(s))
            // Both arrays are always present in the body, even when one of them is empty.
            val body = JSONObject().put("credentials", arr).put("sales", salesArr).toString()
                .toRequestBody("application/json; charset=utf-8".toMediaType())
            val req = Request.Builder().url(url).post(body).build()
            val resp = client.newCall(req).execute()
            val rb = resp.use { it.body?.string() }.orEmpty()
            val json = try { JSONObject(rb) } catch (_: Exception) { null }
            when {
                // A 403 gives an empty message, as in pullCredentials.
                resp.code == 403 ->
                    SyncResult(false, "")
                // The server's message is shown when there is one; otherwise a default "pushed to
                // PC" text is used.
                resp.code == 200 && json?.optInt("code", -1) == 0 ->
                    SyncResult(true, json.optString("message").ifEmpty { "已推送到电脑" })
                else ->
                    SyncResult(false, json?.optString("message") ?: "${resp.code}")
            }
        } catch (e: Exception) {
            // Any exception from building the body, the call or parsing ends up here as a failed
            // result.
            SyncResult(false, "无法连接电脑同步服务：${e.message}")
        }
    }
}
