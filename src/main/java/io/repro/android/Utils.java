package io.repro.android;

import java.util.regex.Pattern;

public class Utils {

    private static final Pattern COLOR_PATTERN = Pattern.compile("#([0-9a-fA-F]{6}|[0-9a-fA-F]{8})");

    /**
     * @param color "#RRGGBB" or "#AARRGGBB"
     * @return the color as an ARGB int
     * @throws NumberFormatException when the string is in neither form
     */
    public static int parseColor(String color) {
        if (!COLOR_PATTERN.matcher(color).matches()) {
            throw new NumberFormatException("Unknown color: '" + color + "'");
        }
        long value = Long.parseLong(color.substring(1), 16);
        if (color.length() == 7) {
            value |= 0xff000000L;
        }
        return (int) value;
    }
}
