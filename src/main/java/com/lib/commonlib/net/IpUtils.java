package com.lib.commonlib.net;

import java.util.regex.Pattern;

public class IpUtils {

    private static final Pattern IPV4 = Pattern.compile(
            "((25[0-5]|2[0-4]\\d|1\\d\\d|[1-9]?\\d)\\.){3}(25[0-5]|2[0-4]\\d|1\\d\\d|[1-9]?\\d)");

    /**
     * Whether host is a dotted IPv4 address (four numbers 0-255), not a name.
     */
    public static boolean checkIsIpv4(String host) {
        return host != null && IPV4.matcher(host).matches();
    }
}
