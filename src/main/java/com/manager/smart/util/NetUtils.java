package com.manager.smart.util;

/**
 * Checks on network address strings.
 */
public class NetUtils {

    /**
     * Whether the text is an IP address a connection can go to: a dotted IPv4 address other than
     * 0.0.0.0, or an IPv6 literal.
     */
    public static boolean isValidAddress(String address) {
        if (address == null || address.isEmpty()) {
            return false;
        }
        if (address.indexOf(':') >= 0) {
            return address.matches("[0-9a-fA-F:.%\\[\\]a-zA-Z]+");
        }
        String[] parts = address.split("\\.", -1);
        if (parts.length != 4) {
            return false;
        }
        for (String part : parts) {
            if (part.isEmpty() || part.length() > 3 || !part.matches("[0-9]+") || Integer.parseInt(part) > 255) {
                return false;
            }
        }
        return !"0.0.0.0".equals(address);
    }
}
