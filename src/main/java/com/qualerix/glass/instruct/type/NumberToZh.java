/*
 * Spells a non-negative int of one to five digits as Chinese numerals. It takes the leading digit,
 * adds its place unit, and then recurses on the remainder. A 零 is inserted when the remainder is
 * shorter than the place below. Zero and anything longer than five digits give an empty string.
 */
package com.qualerix.glass.instruct.type;

public class NumberToZh {
    public static String numberToZh(int number, boolean tensOneStrip) {
        String zhValue = "";
        String number_str = String.valueOf(number);
        int cnt = number_str.length();
        if (cnt == 1) {
            zhValue += getSingleZh(number);
        } else if (number_str.length() == 2) {
            // With tensOneStrip, a leading 1 in a two-digit number is dropped, so 15 gives 十五, not
            // 一十五. Recursive calls always pass false, so 110 gives 一百一十.
            if (number_str.substring(0, 1).equals("1") && tensOneStrip) {
                zhValue = "十";
            } else {
                zhValue = getSingleZh(number / 10) + "十";
            }
            // A units digit of 0 maps to an empty string, so 20 gives 二十 with nothing after it.
            zhValue = zhValue + numberToZh(number % 10, false);
        } else if (number_str.length() == 3) {
            zhValue = getSingleZh(number / 100) + "百";
            int left = number % 100;
            // 105 leaves 5, a single nonzero digit, so 零 is added: 一百零五. 110 leaves 10, two
            // digits, so no 零 is added.
            if (String.valueOf(left).length() == 1 && left != 0) {
                zhValue = zhValue + "零";
            }
            zhValue = zhValue + numberToZh(left, false);
        } else if (number_str.length() == 4) {
            zhValue = getSingleZh(number / 1000) + "千";
            int left = number % 1000;
            int len = String.valueOf(left).length();
            // 1005 leaves 5 and 1050 leaves 50; both get 零, giving 一千零五 and 一千零五十. 1500 leaves
            // 500, three digits, so no 零: 一千五百.
            if (len < 3 && len > 0 && left != 0) {
                zhValue = zhValue + "零";
            }
            zhValue = zhValue + numberToZh(left, false);
        } else if (number_str.length() == 5) {
            zhValue = getSingleZh(number / 10000) + "万";
            int left = number % 10000;
            int len = String.valueOf(left).length();
            if (len < 4 && len > 0 && left != 0) {
                zhValue = zhValue + "零";
            }
            zhValue = zhValue + numberToZh(left, false);
        }

        return zhValue;
    }

    /**
     * Anything outside 1 to 9, including 0, returns an empty string; the callers rely on this for
     * zero digits.
     */
    private static String getSingleZh(int number) {
        String zh = "";
        switch (number) {
            case 1: zh = "一"; break;
            case 2: zh = "二"; break;
            case 3: zh = "三"; break;
            case 4: zh = "四"; break;
            case 5: zh = "五"; break;
            case 6: zh = "六"; break;
            case 7: zh = "七"; break;
            case 8: zh = "八"; break;
            case 9: zh = "九"; break;
        }

        return zh;
    }
}
