/*
 * Converts text to pinyin one char at a time. Each char in U+4E00–U+9FA5 is replaced by its first
 * pinyin4j reading, in lower case and without tones. Every other char is appended unchanged, as is
 * any char with no reading.
 */
package com.velteza.smartlife.user.utils;

import net.sourceforge.pinyin4j.PinyinHelper;
import net.sourceforge.pinyin4j.format.HanyuPinyinCaseType;
import net.sourceforge.pinyin4j.format.HanyuPinyinOutputFormat;
import net.sourceforge.pinyin4j.format.HanyuPinyinToneType;
import net.sourceforge.pinyin4j.format.exception.BadHanyuPinyinOutputFormatCombination;

/**
 * Hanyu pinyin of a name (first reading of each character, lower case, no tones); other
 * characters are kept as they are.
 */
public class PinyinUtils {

    /**
     * Shared by all calls and configured once in the static block before any use.
     */
    private static final HanyuPinyinOutputFormat FORMAT = new HanyuPinyinOutputFormat();

    static {
        FORMAT.setCaseType(HanyuPinyinCaseType.LOWERCASE);
        FORMAT.setToneType(HanyuPinyinToneType.WITHOUT_TONE);
    }

    public static String getPinYin(String text) {
        // null gives "" rather than an exception.
        if (text == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        for (char c : text.toCharArray()) {
            String[] readings = null;
            // The check is done per UTF-16 char. Characters outside the basic plane arrive as two
            // surrogate chars, and both are copied as they are.
            if (Character.toString(c).matches("[\\u4E00-\\u9FA5]")) {
                try {
                    readings = PinyinHelper.toHanyuPinyinStringArray(c, FORMAT);
                } catch (BadHanyuPinyinOutputFormatCombination e) {
                    e.printStackTrace();
                }
            }
            // A char with several readings contributes only its first. Mixed input such as "A1"
            // passes through unchanged.
            if (readings != null && readings.length > 0) {
                sb.append(readings[0]);
            } else {
                sb.append(c);
            }
        }
        return sb.toString();
    }
}
