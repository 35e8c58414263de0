/*
 * Checks the parsers without any UI: CredentialParser.parseText on JSON, header-led tables and
 * space-split lines, and TableImporter's CSV and xlsx readers with its choice of sales or plan
 * table from the header. Passwords are compared in Base64 through b64. fields flattens each
 * Credential into a list, so whole results compare in one assertion.
 */
package com.ralrorix.workbench

import android.util.Base64
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.ralrorix.workbench.data.Credential
import com.ralrorix.workbench.data.CredentialParser
import com.ralrorix.workbench.data.PlanRow
import com.ralrorix.workbench.data.TableImporter
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class ParsersTest {
    /**
     * NO_WRAP adds no line breaks, so the text compares with credentialB64 as a whole string.
     */
    private fun b64(s: String) = Base64.encodeToString(s.toByteArray(), Base64.NO_WRAP)
    /**
     * Throws on a null result, so it is used only where parsing must succeed.
     */
    private fun fields(list: List<Credential>?) = list!!.map { listOf(it.name, it.district, it.account, it.credentialB64, it.brand) }

    /**
     * The entry with an account but no name is dropped. A given credentialB64 wins over password,
     * a missing brand takes the default code, and a lone object parses as a list of one.
     */
    @Test fun credentialJsonReadsEnglishOrChineseKeys() {
        val json = """[{"name":"甲店","account":"a1","password":"p1","brand":"伊利"},
            {"客户":"乙店","区域":"东区","门户账号":"b1","credentialB64":"cHc=","password":"x"},{"account":"无名"}]"""
        assertEquals(listOf(listOf("甲店", "", "a1", b64("p1"), "yili"), listOf("乙店", "东区", "b1", "cHc=", "xinxwang")),
            fields(CredentialParser.parseText(json)))
        assertEquals(listOf(listOf("丙店", "", "c1", "", "xinxwang")), fields(CredentialParser.parseText("""{"name":"丙店","account":"c1"}""")))
    }

    /**
     * Columns are found by header whatever their order. A quoted comma stays in the name, a
     * leading - is stripped from the account, the password keeps its inner space, and a row with
     * no customer is skipped.
     */
    @Test fun credentialCsvTakesColumnsByHeader() {
        val csv = "序号,客户名称,大区域,门户账号,门户密码,品牌\n1,\"甲店, 一部\",华北,-a1,p 1,蒙牛\n2,,华东,b1,p2,\n"
        assertEquals(listOf(listOf("甲店, 一部", "华北", "a1", b64("p 1"), "mengniu")), fields(CredentialParser.parseText(csv)))
        // abc123 is kept as given while 密码#1 is encoded, so the choice is made for each value.
        val withCredential = "客户\t账号\t凭证\n乙店\tb1\tabc123\n丙店\tc1\t密码#1"
        assertEquals(listOf("abc123", b64("密码#1")), CredentialParser.parseText(withCredential)!!.map { it.credentialB64 })
    }

    /**
     * Two fields give name and account, three add a password, and four put the district second. A
     * fifth field is ignored and a double space splits once. A single column or blank input gives
     * null.
     */
    @Test fun credentialLinesSplitOnSpaces() {
        assertEquals(listOf(listOf("甲店", "", "a1", "", "xinxwang"), listOf("乙店", "", "b1", b64("p2"), "xinxwang"),
            listOf("丙店", "东区", "c1", b64("p3"), "xinxwang")),
            fields(CredentialParser.parseText("甲店 a1\n乙店  b1 p2\n丙店 东区 c1 p3 多余")))
        assertNull(CredentialParser.parseText("只有一列"))
        assertNull(CredentialParser.parseText("  \n "))
    }

    /**
     * The BOM is dropped from the header and blank lines are skipped. Quoted thousands separators
     * leave numbers ("1,200" reads as 1200.0), and 202611 or 2026/9/5 become 2026-11 and 2026-09.
     * A plan row with no customer is dropped.
     */
    @Test fun csvTablesAreSalesOrTaskPlansByTheirColumns() {
        val csv = "\uFEFF期间,客户,物料描述,数量,不含税收入\n202611,甲店,\"奶,250ml\",\"1,200\",300.5\n\n2026/9/5,乙店,酸奶,2,10\n"
        val rows = TableImporter.parseCsv(csv.byteInputStream())
        assertEquals(listOf("期间", "客户", "物料描述", "数量", "不含税收入"), rows[0])
        val sales = TableImporter.parse(rows)
        assertEquals("销售数据", sales.mode)
        assertEquals(listOf(listOf("2026-11", "甲店", "奶,250ml", 1200.0, 300.5), listOf("2026-09", "乙店", "酸奶", 2.0, 10.0)),
            sales.rows.map { listOf(it.period, it.customer, it.materialName, it.qtyEA, it.netRevenue) })
        val plan = TableImporter.parse(TableImporter.parseCsv("期间\t客户\t物料\t目标\n2026-11\t甲店\t新品A\t50\n2026-11\t\t新品B\t9\n".byteInputStream()))
        assertEquals("任务计划" to listOf(PlanRow("2026-11", "甲店", "新品A", 50.0)), plan.mode to plan.plans)
    }

    /**
     * Shared-string indexes resolve to text, the two-run first string included, and the numeric
     * cell yields its cached value as the string "50".
     */
    @Test fun xlsxCellsComeFromSharedStringsAndValues() {
        val rows = TableImporter.parseXlsx(xlsx(listOf("期间", "客户", "目标"), listOf("2026-11", "甲店", 50)).inputStream())
        assertEquals(listOf(listOf("期间", "客户", "目标"), listOf("2026-11", "甲店", "50")), rows)
    }
}
