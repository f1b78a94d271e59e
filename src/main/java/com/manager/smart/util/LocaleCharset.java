/*
 * Picks a legacy text charset name for the default locale's language, or null when the language
 * has no mapping or the runtime does not support the chosen charset. The public detect upper-cases
 * the language code before matching, and Chinese is split further by country.
 */
package com.manager.smart.util;

import java.nio.charset.Charset;
import java.util.Locale;

/**
 * locale(language code, country code) -'s default charset roller
 */
public class LocaleCharset {

    public static String detect() {
        String charset = null;
        Locale locale = Locale.getDefault();
        if (locale != null) {
            String language = locale.getLanguage();
            if (language != null) {
                // Country may be empty; it only matters for Chinese.
                charset = detect(language.toUpperCase(), locale.getCountry());
            }
        }
        return charset;
    }

    private static String detect(String language, String country) {
        String charset = null;
        // Cases are upper-case codes because the language was upper-cased; e.g. locale ko_KR gives
        // "KO" and yields EUC-KR.
        switch (language) {
        case "ZH":
            charset = detectChinese(country);
            break;
        case "JA":
            charset = "SHIFT_JIS";
            break;
        case "KO":
            charset = "EUC-KR";
            break;
        case "AR":
            charset = "WINDOWS-1256";
            break;
        case "TH":
            charset = "ISO-8859-11";
            break;
        case "TR":
            charset = "WINDOWS-1254";
            break;
        case "HR":
        case "CS":
        case "HU":
        case "PL":
            charset = "WINDOWS-1250";
            break;
        case "SR":
        case "MK":
        case "RU":
            charset = "WINDOWS-1251";
            break;
        }
        // Unlisted languages fall through as null, and a listed name the platform lacks is also
        // turned into null, so callers get a supported name or null.
        if (charset == null || !Charset.isSupported(charset)) {
            charset = null;
        }
        return charset;
    }

    private static String detectChinese(String country) {
        String charset;
        // Country is matched ignoring case: zh_TW, zh_HK and zh_MO give BIG5, and any other
        // country, including an empty one, gives GBK.
        if ("CN".equalsIgnoreCase(country)) {
            charset = "GBK";
        } else if ("TW".equalsIgnoreCase(country)) {
            charset = "BIG5";
        } else if ("HK".equalsIgnoreCase(country)) {
            charset = "BIG5";
        } else if ("MO".equalsIgnoreCase(country)) {
            charset = "BIG5";
        } else {
            charset = "GBK";
        }
        return charset;
    }
}
