// Stand-in for the Adobe Creative SDK, which no registry serves: reads the storage service's timestamps.
package com.adobe.creativesdk.foundation.internal.storage.model.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class ModelDateUtils {

    /**
     * Reads an RFC 3339 UTC time such as "2015-03-01T10:20:30Z" (fractions of a second allowed);
     * null for null or any other text.
     */
    public static Date parseDate(String date) {
        if (date == null) {
            return null;
        }
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        try {
            return format.parse(date.replaceFirst("(\\.\\d+)?Z$", ""));
        } catch (ParseException e) {
            return null;
        }
    }
}
