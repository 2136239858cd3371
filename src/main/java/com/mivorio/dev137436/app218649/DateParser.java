package com.mivorio.dev137436.app218649;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Parses the publication dates of feeds: RFC 822 (with or without the day name and seconds) and
 * ISO 8601 dates.
 */
public final class DateParser {
    private static final String[] PATTERNS = {
        "EEE, d MMM yyyy HH:mm:ss Z", "EEE, d MMM yyyy HH:mm:ss zzz", "d MMM yyyy HH:mm:ss Z",
        "d MMM yyyy HH:mm:ss zzz", "EEE, d MMM yyyy HH:mm Z", "EEE, d MMM yyyy HH:mm zzz",
        "yyyy-MM-dd'T'HH:mm:ssXXX", "yyyy-MM-dd'T'HH:mm:ss", "yyyy-MM-dd"
    };

    private DateParser() {}

    /** Returns null if the text is null or in none of the known forms. */
    public static Date parse(String date) {
        if (date == null) {
            return null;
        }
        String text = date.trim();
        for (String pattern : PATTERNS) {
            SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
            format.setLenient(false);
            try {
                return format.parse(text);
            }
            catch (ParseException e) {
                // try the next form
            }
        }
        return null;
    }
}
