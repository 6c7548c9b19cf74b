package app.prirelin.nfc;

import P3.e_2;

import W3.l_2;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public final class Http {
    private Http() {}

    public static final Http INSTANCE = new Http();

    /**
     * Negative means unknown. For example, 1536 gives "1.5 KB" and 1048576 gives "1.0 MB".
     * Formatting uses the default locale, so the decimal mark may be a comma.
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

    /**
     * Output goes into element text and double-quoted attribute values in landingPage.
     */
    public final String escape(String s) {
        e_2.e("s", s);
        return l_2.c(l_2.c(l_2.c(l_2.c(s, "&", "&amp;"), "<", "&lt;"), ">", "&gt;"), "\"", "&quot;");
    }

    public final String landingPage(String name, long size, String downloadPath) {
        e_2.e("name", name);
        e_2.e("downloadPath", downloadPath);
        // The name and path are escaped because they are placed in HTML. The size text comes from
        // humanSize.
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
     * Builds an ASCII filename for older clients plus a UTF-8 filename* form.
     */
    public final String contentDisposition(String name) throws UnsupportedEncodingException {
        e_2.e("name", name);
        ArrayList ascii = new ArrayList(name.length());
        for (int i = 0; i < name.length(); i++) {
            char ch = name.charAt(i);
            // Quote and backslash would end or alter the quoted filename, so they become '_'. For
            // example, "résumé.pdf" falls back to "r_sum_.pdf". A character outside the BMP is two
            // chars, so it becomes "__".
            if (32 <= (int) ch && ch < '\u007f' && ch != '"' && ch != '\\') {
                // printable ASCII other than quote and backslash is kept as is
            } else {
                ch = '_';
            }
            ascii.add(ch);
        }
        String fallback = F3.j_2.k(ascii, "", null, 62);
        String encoded = URLEncoder.encode(name, "UTF-8");
        e_2.d("encode(...)", encoded);
        // URLEncoder turns a space into '+', which filename* would not read as a space.
        String utf8 = l_2.c(encoded, "+", "%20");
        return "attachment; filename=\"" + fallback + "\"; filename*=UTF-8''" + utf8;
    }

    /** Turns a "GET /path?x=1 HTTP/1.1" line into (method, path) with the query string removed. */
    public final kotlin.Pair<String, String> requestLine(String line) {
        // Returns null for a null line, a line with fewer than two space-separated parts, or a
        // second part the check below rejects.
        if (line == null) return null;
        // trim whitespace and space characters from both ends
        int start = 0;
        int end = line.length() - 1;
        boolean startFound = false;
        while (start <= end) {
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
        List parts = W3.d.m(clean, new String[]{" "});
        if (parts.size() < 2) return null;
        if (!l_2.d((String)parts.get(1), "/")) return null;
        // Locale.ROOT keeps a method like "get" from changing under locale-specific case rules.
        String method = ((String)parts.get(0)).toUpperCase(Locale.ROOT);
        e_2.d("toUpperCase(...)", method);
        String path = (String)parts.get(1);
        e_2.e("<this>", path);
        int q = W3.d.h('?', 6, path);
        String persistPath;
        // For example, "/file?x=1" yields "/file", and "/file" stays unchanged.
        if (q == -1) {
            persistPath = path;
        } else {
            persistPath = path.substring(0, q);
            e_2.d("substring(...)", persistPath);
        }
        return new kotlin.Pair<>(method, persistPath);
    }
}
