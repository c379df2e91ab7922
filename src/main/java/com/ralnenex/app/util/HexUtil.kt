/*
 * Converts between hex text and byte arrays, and builds two device command frames. The get*HexStr
 * helpers left-pad a value to two, four or eight uppercase hex digits, with a space between bytes.
 * The two generate methods join those pieces into one hex string, and hexStringToBytes turns it
 * into bytes. Every piece must add up to whole two-digit pairs, because the parser reads the
 * string two characters at a time.
 */
package com.ralnenex.app.util

import com.ralnenex.app.model.NotDisturb
import com.ralnenex.common.util.NumberParser

object HexUtil {
    /**
     * 字符串转成16进制数组
     */
    fun hexStringToBytes(hexString: String?): ByteArray {
        // Null input, and input that is empty or only whitespace (characters up to and including
        // space), return an empty array.
        if (hexString == null || hexString.trim { it <= ' ' }.isEmpty()) {
            return ByteArray(0)
        }
        // Only spaces are removed, so "0A 1B" becomes "0A1B" and then [0x0A, 0x1B]. With an odd
        // digit count, the integer division ignores the last digit.
        val hexDigits = hexString.replace(" ", "")
        val bytes = ByteArray(hexDigits.length / 2)
        for (i in 0 until hexDigits.length / 2) {
            val value = hexDigits.substring(i * 2, i * 2 + 2)
            // toInt(16) gives 0..255, and toByte wraps values above 127, so "FF" becomes -1.
            bytes[i] = value.toInt(16).toByte()
        }
        return bytes
    }

    fun byte2int(value: Byte): Int {
        // Masking undoes sign extension, so byte -1 returns 255.
        return value.toInt() and 255
    }

    fun bytes2HexString(byteArray: ByteArray?): String {
        var str = ""
        if (byteArray != null && byteArray.isNotEmpty()) {
            val builder = StringBuffer(byteArray.size)
            for (aByteArray in byteArray) {
                // %02X prints a Byte as its unsigned value, so -1 prints as "FF".
                str = String.format("%02X", aByteArray)
                builder.append(str).append(" ")
            }
            // Drops the trailing separator, giving "0A 1B". Null or empty input returns "".
            builder.deleteCharAt(builder.length - 1)
            str = builder.toString()
        }
        return str
    }

    fun bytes2HexStringWithNoSpace(byteArray: ByteArray?): String {
        var str = ""
        if (byteArray != null && byteArray.isNotEmpty()) {
            val builder = StringBuffer(byteArray.size)
            for (aByteArray in byteArray) {
                str = String.format("%02X", aByteArray)
                builder.append(str)
            }
            str = builder.toString()
        }
        return str
    }

    /**
     * 1 个字节的16进制
     *
     * @param value ：值
     * @return 16进制字符
     */
    fun get1BitHexStr(value: Int): String {
        // Pads only single digits, so 8 gives "08". Integer.toHexString writes negative values as
        // eight digits.
        var str = Integer.toHexString(value)
        if (str.length == 1) {
            str = "0$str"
        }
        return str.uppercase()
    }

    /**
     * 2 个字节的16进制
     *
     * @param value ：值
     * @return 16进制字符
     */
    fun get2BitHexStr(value: Int): String {
        var str = Integer.toHexString(value)
        // Left-pads to four digits and splits them big-endian: 2021 gives "7e5", then "07e5", then
        // "07 E5".
        if (str.length != 4) {
            val builder = StringBuffer("0000")
            str = builder.replace(4 - str.length, 4, str).toString()
        }
        return StringBuilder()
            .append(str.substring(0, 2)).append(" ")
            .append(str.substring(2, 4))
            .toString().uppercase()
    }

    /**
     * 4 个字节的16进制
     *
     * @param value ：值
     * @return 16进制字符
     */
    fun get4BitHexStr(value: Float): String {
        // Encodes the IEEE-754 bit pattern of the float, so 1.0f gives "3F 80 00 00".
        var str = Integer.toHexString(java.lang.Float.floatToIntBits(value))
        if (str.length != 8) {
            val builder = StringBuffer("00000000")
            str = builder.replace(8 - str.length, 8, str).toString()
        }
        return StringBuilder()
            .append(str.substring(0, 2)).append(" ")
            .append(str.substring(2, 4)).append(" ")
            .append(str.substring(4, 6)).append(" ")
            .append(str.substring(6, 8))
            .toString().uppercase()
    }

    /**
     * 生成系统设置时间指令
     */
    fun generateSystemTimeCmd(time: String): ByteArray? {
        // 从字符串“2021-09-06 11:55:25”中解析年月日时分秒
        return if (time.length == 19) {
            // Tracing "2021-09-06 11:55:25" gives 02 08 07 E5 08 05 0B 37 19. The month and day
            // are sent minus one (9 becomes 08, 6 becomes 05).
            val id = get1BitHexStr(2)
            // 其中“02”是指令编号，标志是设置时间的指令
            val data2 = get1BitHexStr(8)
            // 其中“08”是数据长度，值是固定的一个长度
            val data3 = get2BitHexStr(time.substring(0, 4).toInt())
            // 其中“2021”字符串表示年份，time.substring(0,4)表示从第一位开始裁剪4位
            val data4 = get1BitHexStr(time.substring(5, 7).toInt() - 1)
            // 其中“09”表示月份，time.substring(5,7)表示裁剪从第5位开始，一共裁剪2位
            val data5 = get1BitHexStr(time.substring(8, 10).toInt() - 1)
            // 其中“06”表示天份，time.substring(8,10)表示裁剪从第8位开始，一共裁剪2位
            val data6 = get1BitHexStr(time.substring(11, 13).toInt())
            // 其中“11”表示小时，time.substring(11,13)表示裁剪从第11位开始，一共裁剪2位
            val data7 = get1BitHexStr(time.substring(14, 16).toInt())
            // 其中“55”表示分钟，time.substring(14,16)表示裁剪从第14位开始，一共裁剪2位
            val data8 = get1BitHexStr(time.substring(17, 19).toInt())
            // 其中“25”表示秒数，time.substring(17,19)表示裁剪从第17位开始，一共裁剪2位
            hexStringToBytes(
                id + data2 + data3 + data4 + data5 + data6
                        + data7 + data8
            )
        } else {
            // Any text not exactly 19 characters long returns null. Non-digits inside a field make
            // toInt throw.
            null
        }
    }

    /**
     * 生成屏蔽一段时间范围指令
     */
    fun generateNotDisturbPeriodCmd(
        index: Int,
        items: ArrayList<NotDisturb>
    ): ByteArray {
        val id = get1BitHexStr(2)
        // 其中“02”是指令编号，标志是设置勿扰的指令
        val data2 = get1BitHexStr(32)
        // 其中“20”是数据长度，值是固定的32
        val data3 = get1BitHexStr(0)
        // 其中“00”是指令编号，0是数据长度可变，1确定长度每个菜单项15个长度
        val data4 = get1BitHexStr(index)
        // 其中“01”表示菜单/其他菜单中的数据 ，类型是1，55寸屏幕和小屏的数据类型值不一样

        val startIndex: Int
        val endIndex: Int
        // Index 1 covers items 0..2. Any other index covers items 3..4. Both ranges are inclusive.
        if (index == 1) {
            startIndex = 0
            endIndex = 2
        } else {
            startIndex = 3
            endIndex = 4
        }
        var builder: StringBuilder = StringBuilder()
        builder.append(id)
        builder.append(data2)
        builder.append(data3)
        builder.append(data4)
        // Each slot appends four bytes: start hour, start minute, end hour, end minute.
        for (i in startIndex..endIndex) {
            var notDisturb: NotDisturb? = null
            // A slot past the end of the list is treated like a switched-off entry.
            if (items.size > i) {
                notDisturb = items[i]
            }
            // Absent or disabled entries are sent as four zero bytes.
            if (notDisturb == null || !notDisturb.switchOn) {
                builder.append(get1BitHexStr(0))
                builder.append(get1BitHexStr(0))
                builder.append(get1BitHexStr(0))
                builder.append(get1BitHexStr(0))
            } else {
                val start = notDisturb.start
                val end = notDisturb.end

                // An enabled entry with a null start or end appends nothing for its slot.
                if (start != null && end != null) {
                    // Expects "H:m" text, so "22:30" gives 16 1E. A string with no colon has no
                    // element 1, and reading it throws.
                    val starts = start.split(":")
                    val ends = end.split(":")
                    builder.append(get1BitHexStr(NumberParser.parseInt(starts[0])))
                    builder.append(get1BitHexStr(NumberParser.parseInt(starts[1])))
                    builder.append(get1BitHexStr(NumberParser.parseInt(ends[0])))
                    builder.append(get1BitHexStr(NumberParser.parseInt(ends[1])))
                }
            }
        }
        return hexStringToBytes(builder.toString())
    }
}
