package com.elraria.panhui.ilionnocatalog;

/**
 * English words of a whole amount, as printed under the A4 invoice total. Plain style: no "and",
 * no hyphens, lower case, e.g. 1234 gives "one thousand two hundred thirty four" and 0 gives
 * "zero". Negative amounts start with "minus".
 */
public class NumberToWords {

    private static final String[] units = {
            "", "one", "two", "three", "four", "five", "six", "seven", "eight", "nine",
            "ten", "eleven", "twelve", "thirteen", "fourteen", "fifteen", "sixteen",
            "seventeen", "eighteen", "nineteen"
    };

    private static final String[] tens = {
            "", "", "twenty", "thirty", "forty", "fifty", "sixty", "seventy", "eighty", "ninety"
    };

    // One name for each group of three digits, from the right.
    private static final String[] groups = {
            "", "thousand", "million", "billion", "trillion", "quadrillion", "quintillion"
    };

    public static String convert(long number) {
        if (number == 0)
            return "zero";

        String words = "";
        int group = 0;
        long n = number;
        // The remainder keeps the sign of n, so Math.abs also works for Long.MIN_VALUE.
        while (n != 0) {
            int part = (int) Math.abs(n % 1000);
            if (part != 0) {
                String s = convertLessThanOneThousand(part);
                if (group > 0)
                    s += " " + groups[group];
                words = (words.length() > 0) ? s + " " + words : s;
            }
            n /= 1000;
            group++;
        }

        return (number < 0) ? "minus " + words : words;
    }

    // 1 to 999, e.g. 115 gives "one hundred fifteen".
    private static String convertLessThanOneThousand(int number) {
        String s = "";
        if (number >= 100) {
            s = units[number / 100] + " hundred";
            number %= 100;
        }
        if (number > 0) {
            String t;
            if (number < 20) {
                t = units[number];
            } else {
                t = tens[number / 10];
                if (number % 10 > 0)
                    t += " " + units[number % 10];
            }
            s = (s.length() > 0) ? s + " " + t : t;
        }
        return s;
    }
}
