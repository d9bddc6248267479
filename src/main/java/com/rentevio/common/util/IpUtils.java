/*
 * Converts between dotted IPv4 strings and int values and checks whether a string is a valid IPv4
 * address.
 */
package com.rentevio.common.util;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class IpUtils {
    public static int ipToInt(String value) {
        try {
            return bytesToInt(getAddressBytes(value));
        } catch (Exception e) {
            throw new IllegalArgumentException(value + " is invalid IP");
        }
    }

    private static int bytesToInt(byte[] bytes) {
        return bytes[0] & 0xFF | (bytes[1] << 8) & 0xFF00 | (bytes[2] << 16) & 0xFF0000 | (bytes[3] << 24) & 0xFF000000;
    }

    public static String intToIp(int ip) {
        int b = ip >> 24 & 0xFF;
        int c = ip >> 16 & 0xFF;
        int d = ip >> 8 & 0xFF;
        int e = ip & 0xFF;
        return e + "." + d + "." + c + "." + b;
    }

    /**
     * 判断是否为合法IP
     */
    public static boolean isValidIp(String ip) {
        boolean valid = false;
        if (ip != null && ip.length() != 0 && ip.length() >= 7 && ip.length() <= 15) {
            Matcher matcher = Pattern
                    .compile("([1-9]|[1-9]\\d|1\\d{2}|2[0-4]\\d|25[0-5])(\\.(\\d|[1-9]\\d|1\\d{2}|2[0-4]\\d|25[0-5])){3}")
                    .matcher(ip);
            // find accepts a match anywhere in the string, so the split and parse below check that
            // the whole string has four parts each in 0 to 255; a non-numeric part throws and
            // leaves valid false.
            if (matcher.find()) {
                String[] res = ip.split("\\.");
                if (res.length == 4) {
                    try {
                        for (String one : res) {

                            if (Integer.parseInt(one) < 0 || Integer.parseInt(one) > 255) {
                                return false;
                            }
                        }
                        valid = true;
                    } catch (Exception e) {
                        e.printStackTrace();
                    }


                }
            }
        }
        return valid;
    }


    private static byte[] getAddressBytes(String value) {
        try {
            // getByName may resolve a host name; a result that is not IPv4 fails the cast and,
            // like a lookup failure, becomes IllegalArgumentException.
            Inet4Address address = (Inet4Address) InetAddress.getByName(value);
            return address.getAddress();
        } catch (Exception e) {
            throw new IllegalArgumentException(value + " is invalid IP");
        }
    }

}
