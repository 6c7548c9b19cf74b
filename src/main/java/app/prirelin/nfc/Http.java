/*
 * Helpers for a small HTTP file-sharing server: parsing a request line, formatting sizes,
 * HTML-escaping text, and building the download landing page and a Content-Disposition header.
 * landingPage relies on escape and humanSize; contentDisposition and requestLine stand alone.
 */
package app.prirelin.nfc;

import kotlin.jvm.internal.Intrinsics;

import kotlin.collections.CollectionsKt;
import kotlin.text.StringsKt;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public final class Http {
    private Http() {}

    public static final Http INSTANCE = new Http();

    /**
     * Thresholds are binary, so 1536 gives "1.5 KB" and 1048576 gives "1.0 MB"; a negative size
     * means the size is not known. String.format uses the default locale, so the decimal separator
     * may be a comma.
     */
    public final String humanSize(long bytes) {
        if (bytes < 0L) return "unknown size";
        if (bytes < 1024L) return bytes + " B";
        if (bytes < 1048576L) {
            return String.format("%.1f KB", new Object[]{bytes / 1024.0});
        } else if (bytes < 1073741824L) {
            return String.format("%.1f MB", new Object[]{bytes / 1024.0 / 1024.0});
        } else {
            return String.format("%.2f GB", new Object[]{bytes / 1024.0 / 1024.0 / 1024.0});
        }
    }

    public final String escape(String s) {
        Intrinsics.checkNotNullParameter(s, "s");
        // The ampersand is replaced first; done later, it would turn the &lt; entities just
        // produced into &amp;lt;. Only double quotes are escaped among quote characters, matching
        // the double-quoted href in landingPage.
        return StringsKt.replace(StringsKt.replace(StringsKt.replace(StringsKt.replace(s, "&", "&amp;", false), "<", "&lt;", false), ">", "&gt;", false), "\"", "&quot;", false);
    }

    /**
     * The name goes into both title and body and the path into the href attribute, each escaped
     * first; humanSize output needs no escaping.
     */
    public final String landingPage(String name, long size, String downloadPath) {
        Intrinsics.checkNotNullParameter(name, "name");
        Intrinsics.checkNotNullParameter(downloadPath, "downloadPath");
        String safeName = this.escape(name);
        String safeSize = this.humanSize(size);
        String safePath = this.escape(downloadPath);
        return "<!doctype html><html><head><meta charset=\"utf-8\">"
            + "<meta name=\"viewport\" content=\"width=device-width,initial-scale=1\">\n"
            + "<title>" + safeName + "</title>"
            + "<style>body{font:16px system-ui,sans-serif;margin:0;padding:32px 20px;background:#0f1115;color:#e8eaed}\n"
            + ".c{max-width:420px;margin:auto}.n{font-size:20px;font-weight:600;word-break:break-all}.s{color:#9aa0a6;margin:6px 0 24px}\n"
            + "a{display:block;text-align:center;background:#4fb3b6;color:#0f1115;padding:14px;border-radius:10px;font-weight:600;text-decoration:none}\n"
            + "p{color:#9aa0a6;font-size:13px}</style></head><body><div class=\"c\">"
            + "<div class=\"n\">" + safeName + "</div><div class=\"s\">" + safeSize + " \u00b7 shared from a phone nearby</div>\n"
            + "<a href=\"" + safePath + "\">Download</a>"
            + "<p>The file comes straight from the other phone over this network. "
            + "It stops being available when they stop sharing.</p></div></body></html>";
    }

    /**
     * Builds both forms of the filename parameter: a quoted ASCII fallback and an RFC 5987
     * filename* of percent-encoded UTF-8. For example "résumé.pdf" yields filename="r_sum_.pdf"
     * and filename*=UTF-8''r%C3%A9sum%C3%A9.pdf.
     */
    public final String contentDisposition(String name) throws UnsupportedEncodingException {
        Intrinsics.checkNotNullParameter(name, "name");
        ArrayList ascii = new ArrayList(name.length());
        for (int i = 0; i < name.length(); i++) {
            char ch = name.charAt(i);
            if (32 <= (int) ch && ch < '\u007f' && ch != '"' && ch != '\\') {
                // printable ASCII other than quote and backslash is kept as is
            } else {
                // Control characters, quote, backslash and every non-ASCII char become one
                // underscore per UTF-16 unit, so a surrogate pair gives two.
                ch = '_';
            }
            ascii.add(ch);
        }
        // An empty separator concatenates the chars, and a limit of -1 means no truncation.
        String fallback = CollectionsKt.joinToString(ascii, "", "", "", -1, "...", null);
        String encoded = URLEncoder.encode(name, "UTF-8");
        Intrinsics.checkNotNullExpressionValue(encoded, "encode(...)");
        // URLEncoder does form encoding and turns spaces into '+', which filename* would read
        // literally, so they become %20; a literal plus was already encoded as %2B.
        String utf8 = StringsKt.replace(encoded, "+", "%20", false);
        return "attachment; filename=\"" + fallback + "\"; filename*=UTF-8''" + utf8;
    }

    /** Turns a "GET /path?x=1 HTTP/1.1" line into (method, path) with the query string removed. */
    public final kotlin.Pair<String, String> requestLine(String line) {
        if (line == null) return null;
        // trim whitespace and space characters from both ends
        int start = 0;
        int end = line.length() - 1;
        boolean startFound = false;
        while (start <= end) {
            // Scans from the front until a non-blank char, then switches to the back; an all-blank
            // line ends with start > end and gives an empty string.
            char ch = line.charAt(startFound ? end : start);
            boolean blank = Character.isWhitespace(ch) || Character.isSpaceChar(ch);
            if (!startFound) {
                if (!blank) {
                    startFound = true;
                } else {
                    start++;
                }
            } else {
                if (!blank) break;
                end--;
            }
        }
        String clean = line.subSequence(start, end + 1).toString();
        // Splitting on single spaces means doubled spaces make empty tokens: "GET  /x" has an
        // empty second token and fails the '/' check.
        List parts = StringsKt.split(clean, new String[]{" "}, false, 0);
        if (parts.size() < 2) return null;
        if (!StringsKt.startsWith((String)parts.get(1), "/", false)) return null;
        // Locale.ROOT keeps locale rules such as the Turkish dotted i from altering the method
        // name.
        String method = ((String)parts.get(0)).toUpperCase(Locale.ROOT);
        Intrinsics.checkNotNullExpressionValue(method, "toUpperCase(...)");
        String path = (String)parts.get(1);
        Intrinsics.checkNotNullParameter(path, "<this>");
        // Only the query is cut: "/f?id=2" gives "/f", while a fragment or percent-escapes stay in
        // the path.
        int q = StringsKt.indexOf(path, '?', 0, false);
        String persistPath;
        if (q == -1) {
            persistPath = path;
        } else {
            persistPath = path.substring(0, q);
            Intrinsics.checkNotNullExpressionValue(persistPath, "substring(...)");
        }
        return new kotlin.Pair<>(method, persistPath);
    }
}
