/*
 * Formats a decimal string through DecimalFormat, truncating by default so "1.239" becomes "1.23",
 * and returns the input unchanged if parsing throws.
 */
package com.torrofen.ext

import java.math.BigDecimal
import java.math.RoundingMode
import java.text.DecimalFormat

/**
 * description: 字符串扩展方法
 */
/**
 * 将结果格式化为float，格式化失败时返回原字符串
 */
fun String.toFormatFloat(format: String = "0.00", round: RoundingMode = RoundingMode.DOWN): String {
    return try {
        val df = DecimalFormat(format)
        df.roundingMode = round
        df.format(BigDecimal(this))
    } catch (e: Exception) {
        this
    }
}
