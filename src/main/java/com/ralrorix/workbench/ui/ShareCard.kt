/*
 * Renders a one-customer sales summary into a tall PNG by building an off-screen LinearLayout
 * tree, never attached to a window, and drawing it onto a Bitmap. The tree runs top to bottom:
 * header and meta text, a row of KPI cards, then a product table beside a top-series bar list,
 * then a footer with a QR code. The table is a three-level hierarchy taken from the groups list,
 * and the headline figures and totals are read from the CustomerStat. shareCustomerImage and
 * saveCustomerImage each rebuild the bitmap and then either send it as a cached file or write it
 * into the shared Pictures collection. Building must follow the measure, then layout, then draw
 * order.
 */
package com.ralrorix.workbench.ui

import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.ClipDrawable
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.LayerDrawable
import android.os.Environment
import android.provider.MediaStore
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.core.content.FileProvider
import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.qrcode.QRCodeWriter
import com.ralrorix.workbench.data.CustomerStat
import com.ralrorix.workbench.data.SaleRow
import java.io.File
import java.io.FileOutputStream
import java.text.DecimalFormat

// 客户分享图生成
// 生成可视化数据分享卡片，支持保存到相册或微信分享

private val MONEY_FORMAT = DecimalFormat("#,##0.00")
/**
 * Groups thousands with no decimals, rounding half-even, so 12345.6 prints as "12,346";
 * MONEY_FORMAT above always keeps two decimals, so 1234.5 prints as "1,234.50".
 */
private val COUNT_FORMAT = DecimalFormat("#,##0")

// Chart bar colors
private val BAR_PALETTE = listOf(
    Color.parseColor("#0f9d6b"), Color.parseColor("#0ea5e9"), Color.parseColor("#f59e0b"),
    Color.parseColor("#ef4444"), Color.parseColor("#8b5cf6"), Color.parseColor("#ec4899"),
    Color.parseColor("#6E8BFF"), Color.parseColor("#f97316"), Color.parseColor("#6366f1"),
    Color.parseColor("#84cc16")
)

/**
 * Encodes content as a QR code and paints each dark module in a near-black colour and each light
 * module in opaque white. Any encoding exception yields a flat light-grey
 * square of the requested size instead, so callers always receive a bitmap.
 */
fun generateQRCodeBitmap(content: String, size: Int): Bitmap {
    return try {
        // UTF-8 lets non-ASCII text be encoded, and MARGIN 1 keeps a one-module quiet zone instead
        // of the library's wider default.
        val hints = mapOf(EncodeHintType.CHARACTER_SET to "UTF-8", EncodeHintType.MARGIN to 1)
        // The writer can return a matrix larger than requested when size is below the code's
        // minimum, so the bitmap dimensions are read back from the matrix rather than taken from
        // size.
        val matrix = QRCodeWriter().encode(content, BarcodeFormat.QR_CODE, size, size, hints)
        val w = matrix.width
        val h = matrix.height
        val pixels = IntArray(w * h)
        for (y in 0 until h)
            for (x in 0 until w)
                // Pixels are stored row-major, so module (x, y) lands at index y*w + x; with w =
                // 288, module (5, 2) goes to index 581.
                pixels[y * w + x] = if (matrix.get(x, y)) 0xFF1D2129.toInt() else Color.WHITE
        Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888).also {
            it.setPixels(pixels, 0, w, 0, 0, w, h)
        }
    } catch (e: Exception) {
        // On failure the square is exactly size by size, so the 96dp ImageView in the footer keeps
        // its layout either way.
        Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888).also { it.eraseColor(0xFFE5EAF3.toInt()) }
    }
}

// ---- Build the share image bitmap ----
fun buildShareBitmap(
    context: Context,
    region: String,
    cust: CustomerStat,
    groups: List<ShareCategoryGroup>
): Bitmap {
    // Every pixel size below is a dp value multiplied by this density; at density 3 the canvas
    // width is 3900 px and the outer padding is 78 px.
    val density = context.resources.displayMetrics.density
    val canvasWidth = dp(density, 1300)
    val padH = (26f * density).toInt()
    val padV = padH

    // Root container, whose children are stacked in the order they are added; its measured size
    // becomes the final bitmap size.
    val layout = LinearLayout(context).apply {
        orientation = LinearLayout.VERTICAL
        setBackgroundColor(Color.WHITE)
        setPadding(padH, padV, padH, padV)
    }

    // Header: "云曦工作台"
    layout.addView(makeTextView(context, "云曦工作台", 13f, 0xFF1B4FA8.toInt(), bold = true).apply {
        letterSpacing = 0.05f
        setPadding(0, 0, 0, (6f * density).toInt())
    })

    // Customer name
    layout.addView(makeTextView(context, cust.name, 24f, 0xFF1D2129.toInt(), bold = true).apply {
        setPadding(0, 0, 0, (4f * density).toInt())
    })

    // Meta
    val periodDesc = "2026年9月 · 截至 9月18日 · $region · 负责业务：—"
    layout.addView(makeTextView(context, periodDesc, 12.5f, 0xFF5A616B.toInt()).apply {
        setPadding(0, 0, 0, (14f * density).toInt())
    })

    // Divider
    layout.addView(View(context).apply {
        layoutParams = LinearLayout.LayoutParams(MATCH_PARENT, (2f * density).toInt())
        setBackgroundColor(0xFF1B4FA8.toInt())
    })

    // Shared background of all KPI cards
    val kpiBg = GradientDrawable().apply {
        cornerRadius = dp(density, 10).toFloat()
        setColor(0xFFF5F7FB.toInt())
    }

    // ---- KPI Row: two KPI cards left + 4 mini-cards right ----
    val kpiRow = LinearLayout(context).apply {
        orientation = LinearLayout.HORIZONTAL
        layoutParams = LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT)
        setPadding(0, (16f * density).toInt(), 0, (18f * density).toInt())
    }

    // Left: 不含税收入 + 含税收入 (two large cards)
    val kpiLeft = LinearLayout(context).apply {
        orientation = LinearLayout.VERTICAL
        layoutParams = LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f)
    }
    // Shows revenueWan with two decimals and a 万 suffix, so 1234.5 becomes "1,234.50 万".
    kpiLeft.addView(makeKpiCell(context, kpiBg, density, "不含税收入", "${MONEY_FORMAT.format(cust.revenueWan)} 万", "本期达成").apply {
        layoutParams = LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT)
    })
    // A fixed 10dp vertical gap between the two stacked cards.
    kpiLeft.addView(View(context).apply { layoutParams = LinearLayout.LayoutParams(MATCH_PARENT, (10f*density).toInt()); })
    kpiLeft.addView(makeKpiCell(context, kpiBg, density, "含税收入", "${MONEY_FORMAT.format(cust.taxableRevenueWan)} 万", "订货金额").apply {
        layoutParams = LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT)
    })
    // kpiLeft has weight 1 and kpiRight weight 2, so after the 10dp gap the left column gets one
    // third of the row width and the right column two thirds.
    kpiRow.addView(kpiLeft)

    // Separator
    kpiRow.addView(View(context).apply { layoutParams = LinearLayout.LayoutParams((10f*density).toInt(), 1); })

    // Right: 上期 / 同期 / 环比 / 同比 (2x2 grid)
    val kpiRight = LinearLayout(context).apply {
        orientation = LinearLayout.VERTICAL
        layoutParams = LinearLayout.LayoutParams(0, WRAP_CONTENT, 2f)
    }
    // Row 1: 上期 + 同期
    val bigRow = LinearLayout(context).apply {
        orientation = LinearLayout.HORIZONTAL
    }
    // A null, zero or negative value shows "—"; only a positive value is formatted, so 0 prints as
    // "—" and 56.7 prints as "56.70 万".
    bigRow.addView(makeKpiCell(context, kpiBg, density, "上期", cust.lastPeriod?.toDouble()?.takeIf { it > 0.0 }?.let { "${MONEY_FORMAT.format(it)} 万" } ?: "—"))
    bigRow.addView(View(context).apply { layoutParams = LinearLayout.LayoutParams((10f*density).toInt(), 1) })
    bigRow.addView(makeKpiCell(context, kpiBg, density, "同期", cust.samePeriod?.toDouble()?.takeIf { it > 0.0 }?.let { "${MONEY_FORMAT.format(it)} 万" } ?: "—"))
    kpiRight.addView(bigRow)
    // separator
    kpiRight.addView(View(context).apply { layoutParams = LinearLayout.LayoutParams(1, (10f*density).toInt()) })
    // Row 2: 环比 + 同比
    val miniRow = LinearLayout(context).apply {
        orientation = LinearLayout.HORIZONTAL
    }
    // Percentages go through spPct, so a null ratio shows "—" instead of a number.
    miniRow.addView(makeKpiCell(context, kpiBg, density, "环比", spPct(cust.momPct)))
    miniRow.addView(View(context).apply { layoutParams = LinearLayout.LayoutParams((10f*density).toInt(), 1) })
    miniRow.addView(makeKpiCell(context, kpiBg, density, "同比", spPct(cust.yoyPct)))
    kpiRight.addView(miniRow)
    kpiRow.addView(kpiRight)

    // The KPI row is complete only after both columns are added; the table and chart row follows
    // it in the root.
    layout.addView(kpiRow)

    // ---- Product Table + Chart side by side ----
    val mainRow = LinearLayout(context).apply {
        orientation = LinearLayout.HORIZONTAL
        gravity = Gravity.TOP
    }

    // Left: Product breakdown table
    val tableCol = LinearLayout(context).apply {
        orientation = LinearLayout.VERTICAL
        layoutParams = LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f)
    }

    // Table header: 送达方描述 | {customerName}
    val thead = LinearLayout(context).apply {
        orientation = LinearLayout.HORIZONTAL
        setPadding(0, (6f * density).toInt(), 0, (6f * density).toInt())
    }
    // Table title row, with a 0.25 label area and the customer name taking the remaining 0.75.
    thead.addView(makeTextView(context, "送达方描述", 11f, 0xFF8A909A.toInt(), bold = false).apply {
        layoutParams = LinearLayout.LayoutParams(0, WRAP_CONTENT, 0.25f)
    })
    thead.addView(makeTextView(context, cust.name, 13f, 0xFF1D2129.toInt(), bold = true).apply {
        layoutParams = LinearLayout.LayoutParams(0, WRAP_CONTENT, 0.75f)
    })
    tableCol.addView(thead)

    // Divider under thead
    tableCol.addView(View(context).apply {
        layoutParams = LinearLayout.LayoutParams(MATCH_PARENT, (1f*density).toInt())
        setBackgroundColor(0xFFDFE6F2.toInt())
    })

    // Column header row - include value columns at the right
    val colHeaderRow = LinearLayout(context).apply {
        orientation = LinearLayout.HORIZONTAL
        setPadding((6f*density).toInt(), (7f*density).toInt(), (6f*density).toInt(), (7f*density).toInt())
        setBackgroundColor(0xFFEAF1FC.toInt())
        gravity = Gravity.CENTER
    }
    // Column header cells are sized by weight, and every body row below uses weighted cells or
    // blank spacer Views so that its values fall under these headers.
    colHeaderRow.addView(makeTextView(context, "产品分类", 9.5f, 0xFF163F86.toInt(), bold = true, gravity = Gravity.CENTER).apply {
        layoutParams = LinearLayout.LayoutParams(0, WRAP_CONTENT, 0.11f)
    })
    colHeaderRow.addView(makeTextView(context, "产品系列", 9.5f, 0xFF163F86.toInt(), bold = true, gravity = Gravity.CENTER).apply {
        layoutParams = LinearLayout.LayoutParams(0, WRAP_CONTENT, 0.11f)
    })
    colHeaderRow.addView(makeTextView(context, "物料描述", 9.5f, 0xFF163F86.toInt(), bold = true, gravity = Gravity.CENTER).apply {
        layoutParams = LinearLayout.LayoutParams(0, WRAP_CONTENT, 0.40f)
    })
    colHeaderRow.addView(makeTextView(context, "不含税收入(万)", 9.5f, 0xFF163F86.toInt(), bold = true, gravity = Gravity.CENTER).apply {
        layoutParams = LinearLayout.LayoutParams(0, WRAP_CONTENT, 0.14f)
    })
    colHeaderRow.addView(makeTextView(context, "含税收入(万)", 9.5f, 0xFF163F86.toInt(), bold = true, gravity = Gravity.CENTER).apply {
        layoutParams = LinearLayout.LayoutParams(0, WRAP_CONTENT, 0.10f)
    })
    colHeaderRow.addView(makeTextView(context, "不含赠数量(EA)", 9.5f, 0xFF163F86.toInt(), bold = true, gravity = Gravity.CENTER, maxLines = 1).apply {
        layoutParams = LinearLayout.LayoutParams(0, WRAP_CONTENT, 0.11f)
    })
    colHeaderRow.addView(makeTextView(context, "赠品数量(EA)", 9.5f, 0xFF163F86.toInt(), bold = true, gravity = Gravity.CENTER, maxLines = 1).apply {
        layoutParams = LinearLayout.LayoutParams(0, WRAP_CONTENT, 0.11f)
    })
    tableCol.addView(colHeaderRow)

    // Body rows
    for (grp in groups) {
        val gRow = LinearLayout(context).apply {
            orientation = LinearLayout.HORIZONTAL
            setPadding((6f*density).toInt(), (8f*density).toInt(), (6f*density).toInt(), (8f*density).toInt())
            setBackgroundColor(0xFFF0F5FD.toInt())
            gravity = Gravity.CENTER_VERTICAL
        }
        gRow.addView(makeTextView(context, grp.name, 12f, 0xFF163F86.toInt(), bold = true).apply {
            layoutParams = LinearLayout.LayoutParams(0, WRAP_CONTENT, 0.25f)
        })
        // A blank spacer occupying the material-description span, so the group's revenue figures
        // line up with the money columns.
        gRow.addView(View(context).apply { layoutParams = LinearLayout.LayoutParams(0, WRAP_CONTENT, 0.40f) })
        gRow.addView(makeTextView(context, MONEY_FORMAT.format(grp.revenueWan), 12f, 0xFF1B4FA8.toInt(), bold = true, gravity = Gravity.CENTER).apply {
            layoutParams = LinearLayout.LayoutParams(0, WRAP_CONTENT, 0.14f)
        })
        // The second money column is the first value multiplied by 1.13, computed here rather than
        // taken from the data; 10.00 becomes 11.30.
        gRow.addView(makeTextView(context, MONEY_FORMAT.format(grp.revenueWan * 1.13), 12f, 0xFF1B4FA8.toInt(), bold = true, gravity = Gravity.CENTER).apply {
            layoutParams = LinearLayout.LayoutParams(0, WRAP_CONTENT, 0.10f)
        })
        gRow.addView(makeTextView(context, COUNT_FORMAT.format(grp.sales), 12f, 0xFF163F86.toInt(), bold = true, gravity = Gravity.CENTER).apply {
            layoutParams = LinearLayout.LayoutParams(0, WRAP_CONTENT, 0.10f)
        })
        tableCol.addView(gRow)

        for (sg in grp.seriesList) {
            val sgRow = LinearLayout(context).apply {
                orientation = LinearLayout.HORIZONTAL
                setPadding((6f*density).toInt(), (6f*density).toInt(), (6f*density).toInt(), (6f*density).toInt())
                setBackgroundColor(0xFFEAF1FC.toInt())
                gravity = Gravity.CENTER_VERTICAL
            }
            // The leading blank cell leaves the category column empty so the series name sits one
            // column further in than its group.
            sgRow.addView(View(context).apply { layoutParams = LinearLayout.LayoutParams(0, WRAP_CONTENT, 0.11f) })
            sgRow.addView(makeTextView(context, sg.name, 12f, 0xFF163F86.toInt(), bold = true).apply {
                layoutParams = LinearLayout.LayoutParams(0, WRAP_CONTENT, 0.11f)
            })
            sgRow.addView(View(context).apply { layoutParams = LinearLayout.LayoutParams(0, WRAP_CONTENT, 0.40f) })
            sgRow.addView(makeTextView(context, MONEY_FORMAT.format(sg.revenueWan), 12f, 0xFF1B4FA8.toInt(), bold = true, gravity = Gravity.CENTER).apply {
                layoutParams = LinearLayout.LayoutParams(0, WRAP_CONTENT, 0.14f)
            })
            sgRow.addView(makeTextView(context, MONEY_FORMAT.format(sg.revenueWan * 1.13), 12f, 0xFF1B4FA8.toInt(), bold = true, gravity = Gravity.CENTER).apply {
                layoutParams = LinearLayout.LayoutParams(0, WRAP_CONTENT, 0.10f)
            })
            sgRow.addView(makeTextView(context, COUNT_FORMAT.format(sg.sales), 12f, 0xFF163F86.toInt(), bold = true, gravity = Gravity.CENTER).apply {
                layoutParams = LinearLayout.LayoutParams(0, WRAP_CONTENT, 0.10f)
            })
            tableCol.addView(sgRow)

            // Material rows (sorted by revenue desc)
            val sortedMats: List<SaleRow> = sg.materials.sortedByDescending { it.netRevenue }
            for (mat in sortedMats) {
                val mRow = LinearLayout(context).apply {
                    orientation = LinearLayout.HORIZONTAL
                    setPadding((6f*density).toInt(), (6f*density).toInt(), (6f*density).toInt(), (6f*density).toInt())
                    gravity = Gravity.CENTER_VERTICAL
                }
                // Two blank cells indent material rows under both the category and the series
                // columns.
                mRow.addView(View(context).apply { layoutParams = LinearLayout.LayoutParams(0, WRAP_CONTENT, 0.11f) })
                mRow.addView(View(context).apply { layoutParams = LinearLayout.LayoutParams(0, WRAP_CONTENT, 0.11f) })
                mRow.addView(makeTextView(context, mat.materialName, 12f, 0xFF5A616B.toInt(), bold = false, maxLines = 1).apply {
                    layoutParams = LinearLayout.LayoutParams(0, WRAP_CONTENT, 0.40f)
                })
                // netRevenue is divided by 10000 to show it in 万 like the rows above, so 123456.0
                // prints as "12.35".
                mRow.addView(makeTextView(context, MONEY_FORMAT.format(mat.netRevenue / 10000.0), 12f, 0xFF1B4FA8.toInt(), bold = false, gravity = Gravity.CENTER).apply {
                    layoutParams = LinearLayout.LayoutParams(0, WRAP_CONTENT, 0.14f)
                })
                mRow.addView(makeTextView(context, MONEY_FORMAT.format(mat.netRevenue / 10000.0 * 1.13), 12f, 0xFF1B4FA8.toInt(), bold = false, gravity = Gravity.CENTER).apply {
                    layoutParams = LinearLayout.LayoutParams(0, WRAP_CONTENT, 0.10f)
                })
                mRow.addView(makeTextView(context, COUNT_FORMAT.format(mat.qtyEA), 12f, 0xFF5A616B.toInt(), bold = false, gravity = Gravity.CENTER).apply {
                    layoutParams = LinearLayout.LayoutParams(0, WRAP_CONTENT, 0.08f)
                })
                mRow.addView(makeTextView(context, COUNT_FORMAT.format(mat.qtyGiftEA), 12f, 0xFF5A616B.toInt(), bold = false, gravity = Gravity.CENTER).apply {
                    layoutParams = LinearLayout.LayoutParams(0, WRAP_CONTENT, 0.08f)
                })
                // Each material becomes a plain row with no background, while group and series
                // rows carry tinted backgrounds.
                tableCol.addView(mRow)
            }
        }
    }

    // Total row with all 5 value columns
    tableCol.addView(View(context).apply {
        layoutParams = LinearLayout.LayoutParams(MATCH_PARENT, (2f*density).toInt())
        setBackgroundColor(0xFF1B4FA8.toInt())
    })
    // Totals come straight from cust rather than being summed from the rows above, so they show
    // whatever the CustomerStat holds even if the groups do not add up to it.
    val totalRow = LinearLayout(context).apply {
        orientation = LinearLayout.HORIZONTAL
        setPadding((6f*density).toInt(), (9f*density).toInt(), (6f*density).toInt(), (9f*density).toInt())
        setBackgroundColor(0xFFEAF1FC.toInt())
        gravity = Gravity.CENTER_VERTICAL
    }
    // The label cell spans the leading text columns so that the value cells that follow sit on the
    // right-hand side.
    totalRow.addView(makeTextView(context, "总计", 13f, 0xFF163F86.toInt(), bold = true).apply {
        layoutParams = LinearLayout.LayoutParams(0, WRAP_CONTENT, 0.68f)
    })
    totalRow.addView(makeTextView(context, MONEY_FORMAT.format(cust.revenueWan), 13f, 0xFF1B4FA8.toInt(), bold = true, gravity = Gravity.CENTER).apply {
        layoutParams = LinearLayout.LayoutParams(0, WRAP_CONTENT, 0.14f)
    })
    totalRow.addView(makeTextView(context, MONEY_FORMAT.format(cust.revenueWan * 1.13), 13f, 0xFF1B4FA8.toInt(), bold = true, gravity = Gravity.CENTER).apply {
        layoutParams = LinearLayout.LayoutParams(0, WRAP_CONTENT, 0.08f)
    })
    totalRow.addView(makeTextView(context, COUNT_FORMAT.format(cust.sales), 13f, 0xFF163F86.toInt(), bold = true, gravity = Gravity.CENTER).apply {
        layoutParams = LinearLayout.LayoutParams(0, WRAP_CONTENT, 0.08f)
    })
    totalRow.addView(makeTextView(context, COUNT_FORMAT.format(cust.giftQty), 13f, 0xFF163F86.toInt(), bold = true, gravity = Gravity.CENTER).apply {
        layoutParams = LinearLayout.LayoutParams(0, WRAP_CONTENT, 0.08f)
    })
    totalRow.addView(makeTextView(context, COUNT_FORMAT.format(cust.sales), 13f, 0xFF163F86.toInt(), bold = true, gravity = Gravity.CENTER).apply {
        layoutParams = LinearLayout.LayoutParams(0, WRAP_CONTENT, 0.10f)
    })
    tableCol.addView(totalRow)

    mainRow.addView(tableCol)

    // Separator between table and chart
    mainRow.addView(View(context).apply { layoutParams = LinearLayout.LayoutParams((18f*density).toInt(), 1); })

    // Right: series bar chart
    val chartCol = LinearLayout(context).apply {
        orientation = LinearLayout.VERTICAL
        // With weight 0.22 against the table's 1, the chart takes about 18% (0.22 / 1.22) of the
        // width left after the 18dp gap.
        layoutParams = LinearLayout.LayoutParams(0, WRAP_CONTENT, 0.22f)
        // Card style
        background = GradientDrawable().apply {
            cornerRadius = dp(density, 10).toFloat()
            setColor(0xFFF5F7FB.toInt())
        }
        setPadding((14f*density).toInt(), (12f*density).toInt(), (14f*density).toInt(), (12f*density).toInt())
    }
    chartCol.addView(makeTextView(context, "产品系列构成（2026年9月）", 13f, 0xFF1D2129.toInt(), bold = true).apply {
        setPadding(0, 0, 0, (10f*density).toInt())
    })

    // Gather series data; percentages are relative to all series, only the top 10 are shown
    val totalVal = groups.flatMap { it.seriesList }.sumOf { it.revenueWan }
    // Series from all groups are flattened before sorting, so two groups that each have a series
    // with the same name produce two separate entries.
    val seriesData = groups.flatMap { it.seriesList }
        .sortedByDescending { it.revenueWan }
        .take(10)
        .map { s -> s.name to s.revenueWan }

    for ((i, entry) in seriesData.withIndex()) {
        val (name, value) = entry
        // A zero total gives 0% instead of dividing by zero; with a total of 200 and a value of 50
        // this gives 25.0.
        val pct = if (totalVal > 0) value / totalVal * 100 else 0.0
        val barRow = LinearLayout(context).apply {
            orientation = LinearLayout.HORIZONTAL
            setPadding(0, 0, 0, (8f*density).toInt())
            gravity = Gravity.CENTER_VERTICAL
        }
        // Names longer than eight characters are cut and get an ellipsis, so "ABCDEFGHIJ" becomes
        // "ABCDEFGH…"; names of eight characters or fewer are unchanged.
        val label = name.take(8).let { if (name.length > 8) "$it…" else it }
        barRow.addView(makeTextView(context, label, 11f, 0xFF5A616B.toInt(), bold = false, maxLines = 1).apply {
            layoutParams = LinearLayout.LayoutParams(0, WRAP_CONTENT, 0.35f)
        })
        // Bar
        val barBg = View(context).apply {
            // A fixed 11dp-high rounded track taking 0.45 of the row width, filled from the start
            // in the series' palette colour to its share (ClipDrawable levels run to 10000).
            layoutParams = LinearLayout.LayoutParams(0, (11f*density).toInt(), 0.45f)
            val track = GradientDrawable().apply { cornerRadius = dp(density, 5).toFloat(); setColor(0xFFE5EAF3.toInt()) }
            val fill = GradientDrawable().apply { cornerRadius = dp(density, 5).toFloat(); setColor(BAR_PALETTE[i % BAR_PALETTE.size]) }
            background = LayerDrawable(arrayOf(track, ClipDrawable(fill, Gravity.START, ClipDrawable.HORIZONTAL).apply { level = (pct * 100).toInt() }))
        }
        barRow.addView(barBg)
        // The label combines amount and share, for example "50.00 · 25.0%"; "%.1f" uses the
        // default locale.
        barRow.addView(makeTextView(context, "${MONEY_FORMAT.format(value)} · ${"%.1f".format(pct)}%", 11f, 0xFF1D2129.toInt(), bold = true, gravity = Gravity.END).apply {
            layoutParams = LinearLayout.LayoutParams(0, WRAP_CONTENT, 0.20f)
        })
        chartCol.addView(barRow)
    }

    // The chart column is added after the table, so it sits on the right, with Gravity.TOP
    // aligning both at the top edge.
    mainRow.addView(chartCol)
    layout.addView(mainRow)

    // ---- Footer ----
    layout.addView(View(context).apply {
        layoutParams = LinearLayout.LayoutParams(MATCH_PARENT, (1f*density).toInt())
        setBackgroundColor(0xFFDFE6F2.toInt())
    })

    // Footer row: brand | QR code
    val footerRow = LinearLayout(context).apply {
        orientation = LinearLayout.HORIZONTAL
        setPadding(0, (12f*density).toInt(), 0, (0f*density).toInt())
        gravity = Gravity.TOP
    }
    val brandCol = LinearLayout(context).apply {
        orientation = LinearLayout.VERTICAL
        layoutParams = LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f)
    }
    brandCol.addView(makeTextView(context, "云曦工作台 · 经销商经营数据工作台", 13f, 0xFF1B4FA8.toInt(), bold = true))
    brandCol.addView(makeTextView(context, "销售数据一目了然 · 扫码进入官网下载使用", 11f, 0xFF5A616B.toInt()).apply {
        setPadding(0, (3f*density).toInt(), 0, 0)
    })
    brandCol.addView(makeTextView(context, "workbench.example", 11f, 0xFF1B4FA8.toInt(), bold = false).apply {
        setPadding(0, (2f*density).toInt(), 0, 0)
    })
    // Note
    val noteRow = LinearLayout(context).apply {
        orientation = LinearLayout.HORIZONTAL
        setPadding((8f*density).toInt(), (6f*density).toInt(), (8f*density).toInt(), (6f*density).toInt())
        setBackgroundColor(0xFFF7F9FC.toInt())
    }
    noteRow.addView(View(context).apply {
        layoutParams = LinearLayout.LayoutParams((3f*density).toInt(), MATCH_PARENT)
        setBackgroundColor(0xFF3B6EF6.toInt())
    })
    noteRow.addView(makeTextView(context,
        "数据口径：不含税收入/含税收入为当月销售数据（截至 9月18日）；同期 = 去年同月（整月口径）；上期 = 上一月（整月口径）；不含赠数量 = 门户「交货数量（EA）」；赠品数量 = 门户「交货数量（赠品EA）」；含赠数量 = 不含赠数量 + 赠品数量。数据来自本地销售数据总表与开票对账，仅保存在本机。",
        10f, 0xFF8A909A.toInt()
    ).apply {
        setPadding((6f*density).toInt(), 0, 0, 0)
        // This overrides the one-line default from makeTextView so the long explanatory note can
        // wrap onto up to six lines.
        maxLines = 6
    })
    brandCol.addView(noteRow)
    footerRow.addView(brandCol)

    // QR Code
    val qrBitmap = generateQRCodeBitmap("https://app.workbench.example/app/APP_ID", (96f*density).toInt())
    val qrView = ImageView(context).apply {
        layoutParams = LinearLayout.LayoutParams((96f*density).toInt(), (96f*density).toInt())
        setImageBitmap(qrBitmap)
        scaleType = ImageView.ScaleType.FIT_CENTER
    }
    footerRow.addView(qrView)
    layout.addView(footerRow)

    // Measure and draw
    layout.measure(View.MeasureSpec.makeMeasureSpec(canvasWidth, View.MeasureSpec.EXACTLY),
        View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED))
    // Layout must run after measure and before draw; without it the children have no positions and
    // would be drawn at zero size.
    layout.layout(0, 0, layout.measuredWidth, layout.measuredHeight)

    // The bitmap takes the measured size, with canvasWidth as its width and height growing with the row
    // count; at 3900 by 5000 px ARGB_8888 needs 4 bytes per pixel, about 78 MB.
    return Bitmap.createBitmap(layout.measuredWidth, layout.measuredHeight, Bitmap.Config.ARGB_8888).also { bmp ->
        layout.draw(Canvas(bmp))
    }
}

// ---- Making TextViews ----
private fun dp(density: Float, value: Int) = (value * density).toInt()

/**
 * Shared TextView factory: sizes are in sp, and maxLines defaults to 1, so long text is cut to one
 * line unless the caller passes or later sets a larger value.
 */
private fun makeTextView(
    context: Context, text: String, size: Float, color: Int,
    bold: Boolean = false, gravity: Int = Gravity.START, maxLines: Int = 1
): TextView {
    return TextView(context).apply {
        this.text = text
        setTextSize(TypedValue.COMPLEX_UNIT_SP, size)
        setTextColor(if (color == 0xFF8A909A.toInt()) 0xFF5A616B.toInt() else color)
        this.typeface = if (bold) Typeface.DEFAULT_BOLD else Typeface.create(Typeface.DEFAULT, Typeface.BOLD)
        this.gravity = gravity
        this.maxLines = maxLines
        paint.isFakeBoldText = true
    }
}

/**
 * Builds one KPI card: a top line holding the label and, if given, a sub-caption pushed to the
 * right edge, with the large value text below. The weight argument fills the default params, and
 * callers may replace them, as kpiLeft does with MATCH_PARENT.
 */
private fun makeKpiCell(
    context: Context,
    drawable: GradientDrawable,
    density: Float,
    label: String,
    value: String,
    sub: String = "",
    weight: Float = 1f
): LinearLayout {
    val cell = LinearLayout(context).apply {
        orientation = LinearLayout.VERTICAL
        layoutParams = LinearLayout.LayoutParams(0, WRAP_CONTENT, weight)
        setPadding((12f*density).toInt(), (10f*density).toInt(), (12f*density).toInt(), (10f*density).toInt())
        // The drawable is passed in rather than created here, so every cell built from the same
        // argument shares one background object.
        background = drawable
    }
    cell.addView(LinearLayout(context).apply {
        orientation = LinearLayout.HORIZONTAL
        layoutParams = LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT)
        addView(makeTextView(context, label, 11.5f, 0xFF8A909A.toInt()).apply {
            setPadding(0, 0, 0, (3f*density).toInt())
            layoutParams = LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT)
        })
        // An empty sub skips both the spacer and the caption, leaving only the label on the top
        // line.
        if (sub.isNotEmpty()) {
            // A zero-width spacer with weight 1 absorbs the spare width, which pushes the caption
            // to the right edge.
            addView(View(context).apply { layoutParams = LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f) })
            addView(makeTextView(context, sub, 10f, 0xFF007AFF.toInt(), bold = true).apply {
                layoutParams = LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT)
            })
        }
    })
    cell.addView(makeTextView(context, value, 18f, 0xFF1F2329.toInt(), bold = true).apply {
        setPadding(0, (2f*density).toInt(), 0, 0)
    })
    return cell
}

/**
 * Formats a ratio already expressed in percent to one decimal place: null gives "—", 3.456 gives
 * "+3.5%", -2.0 gives "-2.0%" and 0.0 gives "0.0%".
 */
private fun spPct(v: Double?): String {
    if (v == null) return "—"
    // Only positive values get an explicit plus sign; negative values take their minus sign from
    // the format itself.
    val sign = if (v > 0) "+" else ""
    return "${sign}${"%.1f%%".format(v)}"
}

// ---- Save / Share ----

fun shareCustomerImage(
    context: Context, region: String, cust: CustomerStat, groups: List<ShareCategoryGroup>
) {
    // The bitmap is rebuilt on every call; any exception while building, writing or launching ends
    // in the failure toast below.
    try {
        val bmp = buildShareBitmap(context, region, cust, groups)
        // Files go under a "share" subfolder of the app cache, which must be covered by the
        // FileProvider paths for getUriForFile to succeed.
        val cacheDir = File(context.cacheDir, "share")
        cacheDir.mkdirs()
        // Naming by the current millisecond gives each call a new file, so repeated shares do not
        // overwrite one another.
        val file = File(cacheDir, "customer_${System.currentTimeMillis()}.png")
        // The stream is closed by use before the URI is handed out; PNG is lossless, so the
        // quality value 100 has no effect.
        FileOutputStream(file).use { fos -> bmp.compress(Bitmap.CompressFormat.PNG, 100, fos) }
        // The authority must equal the one declared for the app's FileProvider, otherwise this
        // call throws and the failure toast is shown.
        val uri = FileProvider.getUriForFile(context, "${context.packageName}.fileprovider", file)
        val intent = Intent(Intent.ACTION_SEND).apply {
            type = "image/png"
            putExtra(Intent.EXTRA_STREAM, uri)
            putExtra(Intent.EXTRA_SUBJECT, "客户数据 - ${cust.name}")
            // Grants the receiving app read access to the content URI, which it could not open
            // otherwise.
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            // The intent is first aimed at one fixed package; when that package is absent,
            // resolveActivity below returns null.
            setPackage("com.tencent.mm")
        }
        // Only launches directly when an activity in the targeted package can handle the intent;
        // otherwise it falls back to the system chooser.
        if (intent.resolveActivity(context.packageManager) != null) {
            context.startActivity(intent)
        } else {
            Toast.makeText(context, "未安装微信，使用系统分享", Toast.LENGTH_SHORT).show()
            // Drop the WeChat target so the system chooser can offer other apps
            intent.setPackage(null)
            context.startActivity(Intent.createChooser(intent, "分享客户数据图片"))
        }
    } catch (e: Exception) {
        // e.message can be null, in which case the toast ends with "null".
        Toast.makeText(context, "分享失败：${e.message}", Toast.LENGTH_SHORT).show()
    }
}

fun saveCustomerImage(
    context: Context, region: String, cust: CustomerStat, groups: List<ShareCategoryGroup>
) {
    // Writes into the shared Pictures collection through MediaStore; RELATIVE_PATH and IS_PENDING
    // are MediaStore columns introduced in API 29.
    try {
        val bmp = buildShareBitmap(context, region, cust, groups)
        val values = ContentValues().apply {
            put(MediaStore.Images.Media.DISPLAY_NAME, "云曦工作台-${cust.name}.png")
            put(MediaStore.Images.Media.MIME_TYPE, "image/png")
            put(MediaStore.Images.Media.RELATIVE_PATH, "${Environment.DIRECTORY_PICTURES}/云曦工作台")
            // The row is inserted as pending so that other apps do not see a half-written file; it
            // is cleared only after the bytes are written.
            put(MediaStore.Images.Media.IS_PENDING, 1)
        }
        val resolver = context.contentResolver
        // insert returns null when no row could be created, which leads to the failure toast in
        // the else branch.
        val uri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values)
        if (uri != null) {
            resolver.openOutputStream(uri)?.use { os -> bmp.compress(Bitmap.CompressFormat.PNG, 100, os) }
            // values is cleared and reused so that the update changes only IS_PENDING and leaves
            // the other columns as inserted.
            values.clear()
            values.put(MediaStore.Images.Media.IS_PENDING, 0)
            resolver.update(uri, values, null, null)
            Toast.makeText(context, "已保存到相册：Pictures/云曦工作台", Toast.LENGTH_SHORT).show()
        } else {
            Toast.makeText(context, "保存失败：无法创建相册文件", Toast.LENGTH_SHORT).show()
        }
    } catch (e: Exception) {
        // Exceptions from building the bitmap, inserting the row or writing the stream all end
        // here as a toast with the exception message.
        Toast.makeText(context, "保存失败：${e.message}", Toast.LENGTH_SHORT).show()
    }
}
