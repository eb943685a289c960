/*
 * Builds the words by recursion: each range adds its largest part and hands the remainder to rest.
 */
package com.qualerix.glass.instruct.type;

/**
 * Builds lower-case English words for 0 to 999999, separated by single spaces: 21 gives
 * "twenty one", 105 gives "one hundred five".
 */
public class NumberToEn {
    private static final String[] ONES = {"zero", "one", "two", "three", "four", "five", "six",
            "seven", "eight", "nine", "ten", "eleven", "twelve", "thirteen", "fourteen", "fifteen",
            "sixteen", "seventeen", "eighteen", "nineteen"};
    /**
     * The first two entries stay unused, since numbers below 20 are looked up in ONES.
     */
    private static final String[] TENS = {"", "", "twenty", "thirty", "forty", "fifty", "sixty",
            "seventy", "eighty", "ninety"};

    public static String numberToEn(int number) {
        if (number < 20) {
            return ONES[number];
        }
        if (number < 100) {
            return TENS[number / 10] + rest(number % 10);
        }
        if (number < 1000) {
            return ONES[number / 100] + " hundred" + rest(number % 100);
        }
        // Thousands reuse the same rules: 123456 gives "one hundred twenty three thousand four
        // hundred fifty six".
        return numberToEn(number / 1000) + " thousand" + rest(number % 1000);
    }

    private static String rest(int number) {
        // A zero remainder adds nothing, so 100 gives "one hundred" with no trailing word.
        return number == 0 ? "" : " " + numberToEn(number);
    }
}
