package com.zalralix.node;

import java.net.InetAddress;
import java.net.URI;
import java.util.Locale;

/**
 * Checks we aren't handing OSM a URL that points at something on the user's own
 * network. Without this, OSM becomes a proxy into the user's home network -- a
 * request for http://192.168.0.1/admin would hit their router, for example.
 *
 * Doing it here means we refuse without ever making the request.
 *
 * Resolves DNS to catch a public-looking hostname that actually resolves to a
 * private address. One known gap: DNS rebinding (a host that resolves public at
 * check time but private when the request is made) cannot be closed at the
 * application layer.
 */
public class UrlGuard {

    private UrlGuard() {}

    /**
     * @return null if the URL is acceptable, otherwise a short plain-English
     *         reason it was refused (safe to show the user).
     */
    public static String checkPublic(String url) {
        URI uri;
        try {
            // A malformed string throws here. So does a null url, and both are caught by the broad
            // catch.
            uri = new URI(url);
        } catch (Exception e) {
            return "that is not a valid URL";
        }

        // http/https only -- no file://, javascript:, etc.
        String scheme = uri.getScheme();
        if (scheme == null
                || (!scheme.equalsIgnoreCase("http") && !scheme.equalsIgnoreCase("https"))) {
            return "only http:// and https:// pages can be opened";
        }

        // The host. getHost() is authoritative for a well-formed URL, but it is
        // null when the authority doesn't parse as a server-based host -- so fall
        // back to the raw authority rather than treating a failed getHost() as "fine".
        String host = uri.getHost();
        if (host == null || host.isEmpty()) {
            String authority = uri.getRawAuthority();
            if (authority != null) {
                // Strip userinfo@ if present, then the :port.
                int at = authority.lastIndexOf('@');
                // lastIndexOf drops everything up to the last '@'. For example, "a@b@host:80"
                // leaves "host:80".
                if (at >= 0) authority = authority.substring(at + 1);
                // The port follows the last ':'. For example, "host:80" becomes "host".
                int colon = authority.lastIndexOf(':');
                host = (colon >= 0) ? authority.substring(0, colon) : authority;
            }
        }
        if (host == null || host.isEmpty()) {
            return "the URL has no host";
        }

        // Locale.US keeps case folding independent of the device locale. In a Turkish locale
        // "LOCALHOST" would not fold to "localhost".
        String h = host.toLowerCase(Locale.US);
        // These names are refused by suffix alone, before any DNS lookup.
        if (h.equals("localhost")
                || h.endsWith(".localhost")
                || h.endsWith(".local")
                || h.endsWith(".internal")
                || h.endsWith(".lan")
                || h.endsWith(".home")) {
            return "local network addresses can't be opened";
        }

        // Resolve and check every address the name maps to. If anything resolves
        // to a private range, refuse.
        InetAddress[] addrs;
        try {
            addrs = InetAddress.getAllByName(host);
        } catch (Exception e) {
            return "the host \"" + host + "\" could not be resolved";
        }
        // A host with several addresses is refused if even one of them is non-public.
        for (InetAddress a : addrs) {
            if (!isPublic(a)) {
                return "that address is on a private/local network and can't be opened";
            }
        }
        return null;
    }

    // Whether an address is safe for a shared OSM node to fetch on the user's behalf.
    static boolean isPublic(InetAddress a) {
        // For IPv4, site-local covers 10/8, 172.16/12 and 192.168/16.
        if (a.isLoopbackAddress()
                || a.isLinkLocalAddress()
                || a.isSiteLocalAddress()
                || a.isMulticastAddress()
                || a.isAnyLocalAddress()) {
            return false;
        }
        byte[] b = a.getAddress();
        // A 16-byte address in fc00::/7, the unique-local (private) range, is refused too. Only
        // 4-byte addresses get the range checks below.
        if (b.length == 16 && (b[0] & 0xFE) == 0xFC) return false;
        if (b.length == 4) {
            // Java bytes are signed, so the mask is needed. Without it, octet 240 would read as
            // -16.
            int o1 = b[0] & 0xFF;
            int o2 = b[1] & 0xFF;
            if (o1 == 0) return false;                           // 0.0.0.0/8
            // A /10 fixes the top two bits of the second octet, which gives 64..127.
            if (o1 == 100 && o2 >= 64 && o2 <= 127) return false; // 100.64.0.0/10 CGNAT
            if (o1 == 240) return false;                         // 240.0.0.0/8 reserved
        }
        return true;
    }
}
