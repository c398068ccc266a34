/*
 * Holds the fixed DNS-over-HTTPS provider data as four parallel arrays that share one server
 * index, plus a table of supported locales. An index stored in AppPrefs.serverIndex picks the
 * entry at that position in every array. Adding, removing or reordering a provider must therefore
 * be done in all four arrays at once.
 */
package com.mycompany.app.main;

public class DnsConfig {
    /**
     * These display names are shown as row titles in the server dialog, and hosts supplies the
     * subtitle for the same index.
     */
    public static final String[] names = new String[]{
            "CloudFlare",
            "Quad9",
            "CleanBrowsing",
            "Applied Privacy",
    };

    public static final String[] hosts = new String[]{
            "security.cloudflare-dns.com",
            "dns.quad9.net",
            "doh.cleanbrowsing.org",
            "doh.appliedprivacy.net",
    };

    /**
     * Each full endpoint URL is stored as written because the query paths differ between
     * providers, so none of them can be built from the host alone.
     */
    public static final String[] urls = new String[]{
            "https://security.cloudflare-dns.com/dns-query",
            "https://dns.quad9.net/dns-query",
            "https://doh.cleanbrowsing.org/doh/security-filter/",
            "https://doh.appliedprivacy.net/query",
    };

    /**
     * Each entry is a single comma-separated string that mixes IPv4 and IPv6 addresses. The number
     * of addresses varies (the last entry has two, the others four), so callers must split on
     * commas rather than assume a count.
     */
    public static final String[] ips = new String[]{
            "1.1.1.2,1.0.0.2,2606:4700:4700::1112,2606:4700:4700::1002",
            "9.9.9.9,149.112.112.112,2620:fe::fe,2620:fe::fe:9",
            "185.228.168.9,185.228.169.9,2a0d:2a00:1::2,2a0d:2a00:2::2",
            "37.252.185.229,2a00:63c1:a:229::2",
    };

    // 로캘 정의하기
    public static final String[][] locales = new String[][]{
            // Deutsch
            {"de_DE", "de", "DE", "Deutsch"},
            // English
            {"en_US", "en", "US", "English"},
            // Español
            {"es_ES", "es", "ES", "Español"},
            // Français
            {"fr_FR", "fr", "FR", "Français"},
            // Indonesia
            {"in_ID", "in", "ID", "Indonesia"},
            // Italiano
            {"it_IT", "it", "IT", "Italiano"},
            // Polska
            {"pl_PL", "pl", "PL", "Polska"},
            // Português
            {"pt_PT", "pt", "PT", "Português"},
            // Português (Brasil)
            {"pt_BR", "pt", "BR", "Português (Brasil)"},
            // Русский
            {"ru_RU", "ru", "RU", "Русский"},
            // România
            {"ro_RO", "ro", "RO", "România"},
            // Tiếng Việt
            {"vi_VN", "vi", "VN", "Tiếng Việt"},
            // Türkiye
            {"tr_TR", "tr", "TR", "Türkiye"},
            // Українська
            {"uk_UA", "uk", "UA", "Українська"},
            // ไทย
            {"th_TH", "th", "TH", "ไทย"},
            // 中文 (简体)
            {"zh_CN", "zh", "CN", "中文 (简体)"},
            // 中文 (繁體)
            {"zh_TW", "zh", "TW", "中文 (繁體)"},
            // 日本語
            {"ja_JP", "ja", "JP", "日本語"},
            // 한국어
            {"ko_KR", "ko", "KR", "한국어"},
    };
}
