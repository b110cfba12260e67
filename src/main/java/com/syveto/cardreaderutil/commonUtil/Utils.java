/*
 * Static helpers for hex and decimal conversion, fixed-width number formatting, amounts in cents,
 * a one-byte checksum, shuffled random digits and JSON built from a map. The amount helpers chain
 * the others: parseFloatToHex goes through parseDecToHex and formatNumber, and getMoneyFormHex
 * through parseHexToDec. Because of this, changing those conversions changes amounts too.
 */
package com.syveto.cardreaderutil.commonUtil;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 工具类
 *
 */
public class Utils {

    /**
     * Pattern "0" prints a whole number with no fraction, rounding half-even, which turns a scaled
     * amount into an integer string.
     */
    private static DecimalFormat dfF2H = new DecimalFormat("0");
    private static DecimalFormat df = new DecimalFormat("0.00");

    /**
     * Adds each digit times its power of 16, working right to left; for "1A" that is 10*1 + 1*16 =
     * 26. Null or empty input returns -1, and a character that is not a hex digit makes
     * Integer.parseInt throw NumberFormatException.
     */
    public static long parseHexToDec(String hex) {

        long ret = 0;
        if (hex == null || hex.length() == 0) {
            ret = -1;

        } else {

            for (int i = hex.length() - 1; i >= 0; i--) {
                String sub = hex.substring(i, i + 1);
                if (sub.equals("A") || sub.equals("a")) {
                    ret += 10 * Math.pow(16, hex.length() - i - 1);
                } else if (sub.equals("B") || sub.equals("b")) {
                    ret += 11 * Math.pow(16, hex.length() - i - 1);
                } else if (sub.equals("C") || sub.equals("c")) {
                    ret += 12 * Math.pow(16, hex.length() - i - 1);
                } else if (sub.equals("D") || sub.equals("d")) {
                    ret += 13 * Math.pow(16, hex.length() - i - 1);
                } else if (sub.equals("E") || sub.equals("e")) {
                    ret += 14 * Math.pow(16, hex.length() - i - 1);
                } else if (sub.equals("F") || sub.equals("f")) {
                    ret += 15 * Math.pow(16, hex.length() - i - 1);
                } else {
                    ret += Integer.parseInt(sub) * Math.pow(16, hex.length() - i - 1);

                }
            }
        }
        return ret;
    }

    /**
     * 十进制转十六进制
     *
     * @param dec
     * @return
     */
    public static String parseDecToHex(String dec) {

        String ret = "";
        if (dec != null && dec.length() != 0) {
            try {
                // Output is lowercase and unpadded, e.g. "255" gives "ff"; input that is not a
                // long prints a stack trace and returns the empty string.
                ret = Long.toHexString(Long.parseLong(dec));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return ret;
    }

    /**
     * Fits value to the digit counts on each side of the dot in regix. The integer part is
     * left-padded with zeros or cut to its last digits, and the fraction is right-padded or
     * truncated without rounding. With "0.00", "1.5" gives "1.50" and "1.567" gives "1.56"; with
     * "0000000", "123456789" gives "3456789". If regix has no dot, the fraction is dropped.
     */
    public static String formatNumber(String regix, String value) {
        String[] format = regix.split("\\.", -1);
        String[] value_s_f = value.split("\\.", -1);
        String[] value_s = new String[2];
        value_s[0] = value_s_f[0];
        if (value_s_f.length == 1) {
            value_s[1] = "";
        } else {
            value_s[1] = value_s_f[1];
        }

        if (format[0].length() > value_s[0].length()) {
            while (value_s[0].length() < format[0].length()) {
                value_s[0] = "0" + value_s[0];
            }
        } else if (format[0].length() < value_s[0].length()) {
            value_s[0] = value_s[0].substring(value_s[0].length() - format[0].length(), value_s[0].length());
        }

        if (format.length > 1) {
            if (format[1].length() > value_s[1].length()) {
                while (value_s[1].length() < format[1].length()) {
                    value_s[1] = value_s[1] + "0";
                }
            } else if (format[1].length() < value_s[1].length()) {
                value_s[1] = value_s[1].substring(0, format[1].length());
            }
        }

        if (format.length == 1) {
            return value_s[0];
        } else {
            return value_s[0] + "." + value_s[1];
        }

    }

    /**
     * 获取7位随机数
     *
     * @return
     */
    public static String getRandom7() {
        Random r = new Random();
        // The bound is exclusive, so values run from 0 to 9999998; padding to seven digits before
        // shuffling keeps leading zeros as digits.
        int randInt = r.nextInt(9999999);
        String randString = randInt + "";
        randString = formatNumber("0000000", randString);
        randString = randomString(randString);
        return randString;
    }

    /**
     * 字符重新排序
     *
     * @param org
     * @return
     */
    public static String randomString(String org) {
        char[] c = org.toCharArray();
        List<Character> lst = new ArrayList<Character>();

        for (int i = 0; i < org.length(); i++) {
            lst.add(c[i]);
        }

        Collections.shuffle(lst);
        String nagtive = "";
        for (int i = 0; i < org.length(); i++) {
            nagtive += String.valueOf(lst.get(i));
        }
        return nagtive;
    }

    /**
     * 金额float转hex
     *
     * @param m
     * @return
     */
    public static String parseFloatToHex(String m) {
        // Scales the amount to cents, converts to hex and pads to 8 hex digits: "12.34" becomes
        // "1234", then "4d2", then "000004d2". Longer hex keeps only its last 8 digits.
        String str = dfF2H.format(Float.valueOf(m) * 100f);
        if (str.contains(",")) {
            str = str.replace(",", "");
        }
        return formatNumber("00000000", parseDecToHex(str));
    }

    /**
     * 金额hex转float
     *
     * @param m
     * @return m
     */
    public static String getMoneyFormHex(String m) {
        // Inverse of parseFloatToHex: "000004d2" gives 1234 / 100 = "12.34". Null or empty input
        // gets -1 from parseHexToDec and so yields "-0.01".
        return df.format(parseHexToDec(m) / 100f);
    }

    /**
     * 金额dec转float
     *
     * @param m
     * @return
     */
    public static String getMoneyFormDec(String m) {
        // Decimal cents to a two-place amount, e.g. "1234" gives "12.34".
        return df.format(Double.valueOf(m) / 100d);//前面是double，后面是100d
    }

    // 获取校验码
    public static String getCheckCode(String str) {
        // Sums str as two-hex-digit bytes and keeps the low byte of the sum in uppercase: "0102FF"
        // sums to 258 = 0x102, giving "02". str must have even length, or substring throws.
        String out = "";

        int temp = 0;

        for (int i = 0; i < str.length(); i = i + 2) {
            temp += Integer.valueOf(str.substring(i, i + 2), 16).intValue();
        }
        out = Integer.toHexString(temp);
        // pad sums below 0x10 so the last two hex digits can be taken
        if (out.length() < 2) {
            out = "0" + out;
        }
        out = out.substring(out.length() - 2, out.length()).toUpperCase();
        return out;
    }

    /**
     * map转json
     *
     * @param map
     */
    public static String mapToJson(HashMap<String, String> map) {
        // Entries with a null key are skipped and null values are written as empty strings; a put
        // failure is printed and that entry is left out.
        JSONObject obj = new JSONObject();
        Iterator<Map.Entry<String, String>> iter = map.entrySet().iterator();
        while (iter.hasNext()) {
            Map.Entry<String, String> entry = iter.next();
            String key = entry.getKey();
            if (key != null) {
                String value = entry.getValue();
                if (value == null) {
                    value = "";
                }
                try {
                    obj.put(key, value);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        return obj.toString();
    }

}
