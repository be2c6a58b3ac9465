/*
 * Static helpers for cookie text, URLs, JavaScript snippets, the user agent and integer parsing;
 * none keeps state. The cookie parsers split on ';' and build BasicClientCookie objects bound to
 * the caller's domain, which getCookieKey turns into a string key. The URL helpers extract scheme
 * and host with regexes, and formalizeUrl prefixes relative paths with App's remote base URL.
 */
package com.garritra.util;

import android.text.TextUtils;

import com.garritra.global.App;
import com.garritra.global.VersionCode;

import cz.msebera.android.httpclient.cookie.Cookie;
import cz.msebera.android.httpclient.impl.cookie.BasicClientCookie;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class xrUtils {

    /**
     * Returns null, not an empty list, for null or empty input.
     */
    public static List<Cookie> parseCookies(String domain, String cookieStr) {
        List<Cookie> cookies = new ArrayList<>();
        if (cookieStr != null && !TextUtils.isEmpty(cookieStr)) {

            String[] strs = cookieStr.split(";");
            for (String s : strs) {
                // Greedy groups split at the last '=': " a=b=c" gives name "a=b" and value "c".
                // Segments without '=' or a value, like "secure" or "x=", are skipped, while
                // attributes such as "Path=/" become cookies of their own.
                Pattern p = Pattern.compile("(.+)=(.+)");
                Matcher m = p.matcher(s);
                if (m.find()) {
                    String name = m.group(1).trim();
                    String value = m.group(2);
                    BasicClientCookie cookie = new BasicClientCookie(name, value);
                    cookie.setDomain(domain);
                    cookies.add(cookie);
                }
            }
        } else {
            cookies = null;
        }
        return cookies;
    }

    /**
     * Only the first segment is the name/value pair, and only the second is checked for a
     * case-sensitive Path: "sid=abc; Path=/app; HttpOnly" gives sid=abc with path /app, but a Path
     * in the third segment is ignored.
     */
    public static Cookie parseCookie(String domain, String cookieStr) {
        BasicClientCookie cookie = null;
        if (cookieStr != null && !TextUtils.isEmpty(cookieStr)) {
            String[] strs = cookieStr.split(";");

            Pattern p = Pattern.compile("(.+)=(.+)");
            Matcher m = p.matcher(strs[0]);
            if (m.find()) {
                String name = m.group(1).trim();
                String value = m.group(2);

                cookie = new BasicClientCookie(name, value);
                cookie.setDomain(domain);

                Pattern ps = Pattern.compile("(Path)=(.+)");
                if (strs.length >= 2) {
                    Matcher ms = ps.matcher(strs[1].trim());

                    if (ms.find()) {
                        String path = ms.group(2);
                        cookie.setPath(path);
                    }

                }

            }
        } else {
            cookie = null;
        }
        return cookie;
    }

    public static String getCookieKey(Cookie cookie) {
        return cookie.getName() + "@" + cookie.getDomain() + "/" + cookie.getPath();
    }

    public static String getUrlFullDomain(String url) {
        String domain = "";

        Pattern p = Pattern.compile("[\\w]+:[/]+([\\w\\.\\-]*)");
        Matcher m = p.matcher(url);
        if (m.find()) {
            domain = m.group(1);
        }
        return domain;
    }

    public static String getUrlLevel1Domain(String url) {
        String domain = getUrlFullDomain(url);
        String level1Domain = domain;

        Pattern pa = Pattern.compile("^([\\d]+)\\.([\\d]+)\\.([\\d]+)\\.([\\d]+)$");
        Matcher ma = pa.matcher(domain);
        if (!ma.find()) {
            Pattern p = Pattern.compile("([\\w\\-]+)\\.([\\w\\-]+)$");
            Matcher m = p.matcher(domain);
            if (m.find()) {
                level1Domain = ("." + m.group(1) + "." + m.group(2));
            }
        }

        return level1Domain;
    }

    public static String getProtocol(String url) {
        String protocol = "http";
        Pattern p = Pattern.compile("([\\w]+):[/]+([\\w\\.\\-]*)");
        Matcher m = p.matcher(url);
        if (m.find()) {
            protocol = m.group(1);
        }

        return protocol;
    }

    public static String formalizeUrl(String url) {
        String result = url;

        Pattern p = Pattern.compile("(http|https)://([\\w\\.\\-]*)");
        Matcher m = p.matcher(url);
        // Anything without "http(s)://" is treated as relative and prefixed with the remote
        // base URL.
        if (!m.find()) {
            result = App.remoteWebBaseUrl() + url;
        }
        return result;
    }


    // Removes // and /* */ comments line by line, keeping string literals whole.
    public static String formalizeJSFunctionBody(String funcBody) {
        String returnValue = funcBody;
        String s = funcBody.trim();
        Pattern p = Pattern.compile("^\\((.*\\))$");
        Matcher m = p.matcher(s);
        if (m.find()) {
            m.group(1);
        }
        String[] lines = returnValue.split("\n");
        StringBuilder sb = new StringBuilder();

        for (int i = 0; i < lines.length; i++) {
            // Drops the CR of CRLF endings; lines are rejoined with a bare newline.
            if (lines[i].endsWith("\r")) {
                lines[i] = lines[i].substring(0, lines[i].length() - 1);
            }
            // String literals land in group 1 and are put back unchanged; comment matches leave it
            // empty and are removed. (?<!:) keeps a "//" that follows a colon, and a block comment
            // goes only if it closes on the same line: var u = "a//b"; // note becomes var u =
            // "a//b"; .
            lines[i] = lines[i]
                    .replaceAll("(\"(?:\\\\.|[^\"\\\\])*\"|'(?:\\\\.|[^'\\\\])*')|(?<!:)\\/\\/.*|\\/\\*(\\s|.)*?\\*\\/", "$1");
            sb.append(lines[i]);
            if (i < lines.length - 1) {
                sb.append("\n");
            }
        }

        return sb.toString();
    }

    /**
     * E.g. "function(){}" becomes "(function(){})", which JavaScript evaluates as an expression.
     */
    public static String formalizeJSFunction(String funcBody) {
        String formalized = formalizeJSFunctionBody(funcBody);
        return "(" + formalized + ")";
    }

    /**
     * For example "GARRITRA-ANDROID;Ver:12;DeviceId:<IMEI>;".
     */
    public static String getUserAgentString() {
        String ua_prefix = "GARRITRA-ANDROID;";
        String version = "Ver:" + VersionCode.getVersionCode() + ";";
        String id = "DeviceId:" + App.getInstance().getIMEI() + ";";
        return ua_prefix + version + id;
    }

    /**
     * Returns 0 for null or non-numeric input, so a failure looks the same as a real "0".
     */
    public static int parseInteger(String v) {
        int result = 0;
        try {
            result = Integer.parseInt(v);
        } catch (NumberFormatException e) {

        }
        return result;
    }


}
