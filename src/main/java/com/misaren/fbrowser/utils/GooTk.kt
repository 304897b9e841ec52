package com.misaren.fbrowser.utils

object GooTk {

    /**
     * Reads key in triplets. First char '+' adds and masks to 32 bits, anything else XORs. Second
     * char '+' shifts right unsigned, anything else shifts left. Third char is the shift count: a
     * digit, or a letter with 'a' = 10, 'b' = 11, 'f' = 15. Leftover chars that don't fill a
     * triplet are ignored.
     */
    private fun calculate(tkStart: Long, key: String): Long {
        var tk = tkStart

        for (i in 0 until key.length - 2 step 3) {
            var num = key[i + 2].toLong()
            num = if ('a'.toLong() <= num) num - 87 else "${key[i + 2]}".toInt().toLong()
            num = if ('+'.toLong() == key[i + 1].toLong()) {
                tk ushr num.toInt()
            } else {
                tk shl num.toInt()
            }

            tk = if ('+'.toLong() == key[i].toLong()) {
                (tk + num) and 0xFFFFFFFF
            } else {
                tk xor num
            }
        }

        return tk
    }

    fun calculate(tk: Long, seed: Long, q: String, reserve: Boolean): String {
        var text = q
        val bytes = ArrayList<Int>()
        var index = 0

        // Cuts long text to 30 chars: first ten, ten around the middle, last ten. For length 40
        // that is 0..10, 15..25 and 30..40.
        if (reserve && text.length > 30) {
            var startIndex = 0
            var endIndex = 10
            var sb = StringBuilder(text.substring(startIndex, endIndex));
//前十个字符串
            sb.append(text.substring(text.length / 2 - 5, text.length / 2 + 5));
//中间十个字符串
            startIndex = text.length - 10;
            endIndex = text.length;
            sb.append(text.substring(startIndex, endIndex));
            text = sb.toString()
            //后十个字符串
        }

        // UTF-8 encode the text into the byte list
        while (index < text.length) {
            var ch = text[index]
            if ('\u0080' > ch) {
                bytes.add(ch.toInt())
            } else {
                if ('\u0800' > ch) {
                    bytes.add(ch.code shr 6 or 192)
                } else {
                    // The index + 1 check keeps a trailing lone high surrogate from reading past
                    // the end; such a char falls to the three-byte branch.
                    if (55296 == ch.toInt() and 64512 && index + 1 < text.length && 56320 == 64512 and text[index + 1].toInt()) {
                        val codePoint = (ch.toInt() and 1023 shl 10) + 65536 + (text[++index].toInt() and 1023)
                        bytes.add(codePoint shr 18 or 240)
                        bytes.add(codePoint shr 12 and 63 or 128)
                        // Only the low twelve bits of ch are read below, and toChar keeps them.
                        ch = codePoint.toChar()
                    } else {
                        bytes.add(ch.code shr 12 or 224)
                    }
                    bytes.add(ch.code shr 6 and 63 or 128)
                }
                bytes.add(ch.code and 63 or 128)
            }
            ++index
        }

        var value = tk

        for (e in bytes) {
            value = calculate(value + e.toLong(), "+-a^+6")
        }

        value = calculate(value, "+-3^+b+-f")
        value = value xor seed

        // Maps a negative result to the unsigned value of its low 32 bits, e.g. -1 becomes
        // 4294967295.
        if (value < 0) {
            value = (value and 2147483647) + 2147483648L
        }

        // Keeps the last six decimal digits; the second part of the result is that number XORed
        // with tk.
        value %= 1000000

        return "${value}.${value xor tk}"
    }
}
