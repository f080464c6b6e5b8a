/*
 * Formats dates with the pattern from the defaultFormat configuration entry and falls back to
 * Date.toString when that entry is empty. The SimpleDateFormat is built on first use and cached in
 * a static field, so a later change to the entry does not reach it.
 */
package ca.pelvirex.util;

import ca.pelvirex.java.config.entry.StringConfigurationEntry;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.log4j.Logger;

public class DateFormatter {

    private static Logger log = Logger.getLogger(DateFormatter.class);
    private static final StringConfigurationEntry CFG_FORMAT = new StringConfigurationEntry(
    "defaultFormat",
    "",
    "Default format for date, as passed into SImpleDateFormat"
    );
    private static DateFormat formatter = null;
    
    private DateFormatter() {
    }

    public static String format(Date toFormat) {
        if (CFG_FORMAT.getStringValue().length() == 0) {
            return toFormat.toString();
        }
        if (formatter == null) {
            formatter = new SimpleDateFormat(CFG_FORMAT.getStringValue());
        }
        return formatter.format(toFormat);

    }
}
