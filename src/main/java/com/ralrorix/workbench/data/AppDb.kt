/*
 * Keeps the workbench's credentials, material-to-series mappings, sales lines, sales plans and
 * invoice lines in one local SQLite database, with a schema at version 3. Replace methods write
 * inside a transaction and commit only after every insert succeeds. They differ in scope:
 * credentials and series lose every old row first, plans lose only one period's rows, and sales
 * and invoice only overwrite rows whose primary key matches. Read methods take cursor columns by
 * position, so each CREATE TABLE column order must stay in step with its reader and data
 * constructor.
 */
package com.ralrorix.workbench.data

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper

/**
 * onCreate builds all five tables for a fresh install, while onUpgrade adds only the tables that
 * an older schema version lacked.
 */
class AppDb(context: Context) : SQLiteOpenHelper(context, "ralrorix_workbench.db", null, 3) {
    override fun onCreate(db: SQLiteDatabase) {
        // queryCredentials reads SELECT * by index 0 to 6, so reordering these columns would shift
        // values into the wrong Credential fields.
        db.execSQL("CREATE TABLE credentials (name TEXT PRIMARY KEY, alias TEXT, district TEXT, account TEXT, credential_b64 TEXT, brand TEXT, updated_at TEXT)")
        db.execSQL("CREATE TABLE product_series (material TEXT PRIMARY KEY, series TEXT, l1 TEXT)")
        // The composite key means a second line with the same period, customer and material_code
        // replaces the first under CONFLICT_REPLACE. readSales expects the column indices in
        // exactly this order.
        db.execSQL("CREATE TABLE sales (period TEXT, customer TEXT, region TEXT, material_code TEXT, material_name TEXT, qty_ea REAL, qty_pieces REAL, qty_net_weight REAL, qty_gift_ea REAL, qty_gift_pieces REAL, qty_gift_net_weight REAL, net_sales REAL, taxable_revenue REAL, tax REAL, net_revenue REAL, product_series TEXT, product_category TEXT, PRIMARY KEY(period, customer, material_code))")
        db.execSQL("CREATE TABLE sales_plan (period TEXT, customer TEXT, task TEXT, target REAL, PRIMARY KEY(period, customer, task))")
        // bill_date is part of the key, so one material billed to a customer on two dates within a
        // period stays as two rows.
        db.execSQL("CREATE TABLE invoice (period TEXT, customer TEXT, bill_date TEXT, receivable REAL, product_series TEXT, product_category TEXT, material_name TEXT, material_code TEXT, PRIMARY KEY(period, customer, bill_date, material_code))")
    }
    /**
     * The steps are checked one after another. An upgrade from version 1 runs both, and one from
     * version 2 runs only the invoice step. IF NOT EXISTS makes a step harmless when the table is
     * already there.
     */
    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        if (oldVersion < 2) db.execSQL("CREATE TABLE IF NOT EXISTS sales_plan (period TEXT, customer TEXT, task TEXT, target REAL, PRIMARY KEY(period, customer, task))")
        if (oldVersion < 3) db.execSQL("CREATE TABLE IF NOT EXISTS invoice (period TEXT, customer TEXT, bill_date TEXT, receivable REAL, product_series TEXT, product_category TEXT, material_name TEXT, material_code TEXT, PRIMARY KEY(period, customer, bill_date, material_code))")
    }
    /**
     * If any insert throws, endTransaction runs without setTransactionSuccessful, so the delete
     * rolls back and the old rows remain. An empty list leaves the table empty. With duplicate
     * names in the list, the later entry wins.
     */
    fun replaceCredentials(list: List<Credential>) {
        val db = writableDatabase
        db.beginTransaction()
        try {
            db.delete("credentials", null, null)
            list.forEach { db.insertWithOnConflict("credentials", null, ContentValues().apply {
                put("name", it.name); put("alias", it.alias); put("district", it.district); put("account", it.account); put("credential_b64", it.credentialB64); put("brand", it.brand); put("updated_at", it.updatedAt)
            }, SQLiteDatabase.CONFLICT_REPLACE) }
            db.setTransactionSuccessful()
        } finally { db.endTransaction() }
    }
    /**
     * Rows come back sorted by name, the primary key.
     */
    fun queryCredentials(): List<Credential> = readableDatabase.rawQuery("SELECT * FROM credentials ORDER BY name", null).use { c ->
        buildList { while (c.moveToNext()) add(Credential(c.getString(0), c.getString(1), c.getString(2), c.getString(3), c.getString(4), c.getString(5), c.getString(6))) }
    }
    /**
     * Nothing happens when no row has this name.
     */
    fun deleteCredential(name: String) {
        writableDatabase.delete("credentials", "name=?", arrayOf(name))
    }
    /**
     * Uses the same delete-then-insert transaction as replaceCredentials, so a failed insert keeps
     * the previous mapping.
     */
    fun replaceSeries(list: List<ProductSeries>) {
        val db = writableDatabase
        db.beginTransaction()
        try {
            db.delete("product_series", null, null)
            list.forEach { db.insertWithOnConflict("product_series", null, ContentValues().apply { put("material", it.material); put("series", it.series); put("l1", it.l1) }, SQLiteDatabase.CONFLICT_REPLACE) }
            db.setTransactionSuccessful()
        } finally { db.endTransaction() }
    }
    /**
     * There is no ORDER BY, so callers must not rely on row order.
     */
    fun querySeries(): List<ProductSeries> = readableDatabase.rawQuery("SELECT material, series, l1 FROM product_series", null).use { c ->
        buildList { while (c.moveToNext()) add(ProductSeries(c.getString(0), c.getString(1), c.getString(2))) }
    }
    /**
     * The mapping row is updated when present, otherwise inserted. The sales and invoice updates
     * then run as separate statements outside any transaction.
     */
    fun updateSeriesForMaterial(material: String, newSeries: String, newL1: String) {
        val db = writableDatabase
        val values = ContentValues().apply { put("material", material); put("series", newSeries); put("l1", newL1) }
        // Insert the mapping when no existing row was updated
        if (db.update("product_series", values, "material = ?", arrayOf(material)) == 0) db.insertWithOnConflict("product_series", null, values, SQLiteDatabase.CONFLICT_REPLACE)
        // Propagate the new series/category to stored sales and invoice rows
        val rowValues = ContentValues().apply { put("product_series", newSeries); put("product_category", newL1) }
        // Rows are matched on material_name against the mapping's material key, not on
        // material_code.
        db.update("sales", rowValues, "material_name = ?", arrayOf(material))
        db.update("invoice", rowValues, "material_name = ?", arrayOf(material))
    }
    /**
     * Nothing is deleted first. Rows whose key matches an incoming row are overwritten, and all
     * other stored rows are kept.
     */
    fun replaceSales(rows: List<SaleRow>) {
        val db = writableDatabase
        db.beginTransaction()
        try { rows.forEach { db.insertWithOnConflict("sales", null, ContentValues().apply {
            put("period", it.period); put("customer", it.customer); put("region", it.region); put("material_code", it.materialCode); put("material_name", it.materialName)
            put("qty_ea", it.qtyEA); put("qty_pieces", it.qtyPieces); put("qty_net_weight", it.qtyNetWeight); put("qty_gift_ea", it.qtyGiftEA); put("qty_gift_pieces", it.qtyGiftPieces); put("qty_gift_net_weight", it.qtyGiftNetWeight)
            put("net_sales", it.netSales); put("taxable_revenue", it.taxableRevenue); put("tax", it.tax); put("net_revenue", it.netRevenue); put("product_series", it.productSeries); put("product_category", it.productCategory)
        }, SQLiteDatabase.CONFLICT_REPLACE) }; db.setTransactionSuccessful() } finally { db.endTransaction() }
    }
    fun querySales(): List<SaleRow> = readableDatabase.rawQuery("SELECT * FROM sales", null).use { readSales(it) }
    fun queryCustomerSales(period: String, customer: String): List<SaleRow> = readableDatabase.rawQuery("SELECT * FROM sales WHERE period=? AND customer=?", arrayOf(period, customer)).use { readSales(it) }
    /**
     * Indices 5 to 14 are the numeric quantity and revenue columns. Indices 15 and 16 are series
     * and category, following the CREATE TABLE order.
     */
    private fun readSales(c: Cursor) = buildList { while (c.moveToNext()) add(SaleRow(c.getString(0), c.getString(1), c.getString(2), c.getString(3), c.getString(4), c.getDouble(5), c.getDouble(6), c.getDouble(7), c.getDouble(8), c.getDouble(9), c.getDouble(10), c.getDouble(11), c.getDouble(12), c.getDouble(13), c.getDouble(14), c.getString(15), c.getString(16))) }
    /**
     * Periods are sorted as text, so the descending order is chronological only when every period
     * string shares one fixed-width format.
     */
    fun queryPeriods(): List<String> = readableDatabase.rawQuery("SELECT DISTINCT period FROM sales ORDER BY period DESC", null).use { c -> buildList { while (c.moveToNext()) add(c.getString(0)) } }
    /**
     * Returns the number of deleted rows.
     */
    fun clearSales() = writableDatabase.delete("sales", null, null)
    /**
     * Only rows for the given period are deleted. Each plan is inserted under its own period
     * field, so a plan whose period differs from the argument lands in that other period.
     */
    fun replacePlansByPeriod(period: String, plans: List<PlanRow>) {
        val db = writableDatabase; db.beginTransaction()
        try { db.delete("sales_plan", "period=?", arrayOf(period)); plans.forEach { db.insertWithOnConflict("sales_plan", null, ContentValues().apply { put("period", it.period); put("customer", it.customer); put("task", it.task); put("target", it.target) }, SQLiteDatabase.CONFLICT_REPLACE) }; db.setTransactionSuccessful() } finally { db.endTransaction() }
    }
    /**
     * Sorted newest period first by text order, then by customer within each period.
     */
    fun queryPlans(): List<PlanRow> = readableDatabase.rawQuery("SELECT period, customer, task, target FROM sales_plan ORDER BY period DESC, customer", null).use { c ->
        buildList { while (c.moveToNext()) add(PlanRow(c.getString(0), c.getString(1), c.getString(2), c.getDouble(3))) }
    }
    fun queryPlanPeriods(): List<String> = readableDatabase.rawQuery("SELECT DISTINCT period FROM sales_plan ORDER BY period DESC", null).use { c -> buildList { while (c.moveToNext()) add(c.getString(0)) } }
    /**
     * This is an upsert on the four-column key, like replaceSales. Stored rows absent from the
     * list stay.
     */
    fun replaceInvoice(rows: List<InvoiceRow>) {
        val db = writableDatabase; db.beginTransaction()
        try { rows.forEach { db.insertWithOnConflict("invoice", null, ContentValues().apply {
            put("period", it.period); put("customer", it.customer); put("bill_date", it.billDate); put("receivable", it.receivable)
            put("product_series", it.productSeries); put("product_category", it.productCategory); put("material_name", it.materialName); put("material_code", it.materialCode)
        }, SQLiteDatabase.CONFLICT_REPLACE) }; db.setTransactionSuccessful() } finally { db.endTransaction() }
    }
    fun queryInvoice(): List<InvoiceRow> = readableDatabase.rawQuery("SELECT * FROM invoice", null).use { readInvoice(it) }
    /**
     * The parameter order is customer then period, the reverse of queryCustomerSales.
     */
    fun queryInvoiceCustomerPeriod(customer: String, period: String): List<InvoiceRow> = readableDatabase.rawQuery("SELECT * FROM invoice WHERE customer=? AND period=?", arrayOf(customer, period)).use { readInvoice(it) }
    /**
     * Column indices follow the invoice CREATE TABLE order, with receivable read as a double at
     * index 3.
     */
    private fun readInvoice(c: Cursor) = buildList { while (c.moveToNext()) add(InvoiceRow(c.getString(0), c.getString(1), c.getString(2), c.getDouble(3), c.getString(4), c.getString(5), c.getString(6), c.getString(7))) }
    fun clearInvoice() = writableDatabase.delete("invoice", null, null)
    /**
     * Empties credentials, product_series and sales only, leaving sales_plan and invoice rows in
     * place. The three deletes run as separate statements.
     */
    fun clearAll() {
        val db = writableDatabase
        db.delete("credentials", null, null); db.delete("product_series", null, null); db.delete("sales", null, null)
    }
}
