// Stands in for the a_vcard library's VCardParser (a_vcard.android.syncml.pim.vcard): a small vCard 2.1/3.0
// parser. Unfolds lines, strips groups, decodes quoted-printable in the card's charset, removes escapes and
// joins structured parts with ";". Returns false on text that holds no complete card.
package a_vcard.android.syncml.pim.vcard;

import a_vcard.android.syncml.pim.PropertyNode;
import a_vcard.android.syncml.pim.VDataBuilder;
import a_vcard.android.syncml.pim.VNode;

import java.io.ByteArrayOutputStream;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class VCardParser {

    public boolean parse(String text, String charset, VDataBuilder builder) throws Exception {
        List<String> lines = unfold(text);
        VNode card = null;
        int depth = 0;
        boolean complete = false;
        for (int i = 0; i < lines.size(); i++) {
            String line = lines.get(i);
            if (line.trim().length() == 0) continue;
            int colon = nameEnd(line);
            if (colon < 0) {
                if (card != null) return false;
                continue;
            }
            String[] params = splitUnescaped(line.substring(0, colon), ';');
            String name = params[0].trim().toUpperCase(Locale.US);
            int dot = name.lastIndexOf('.');
            if (dot >= 0) name = name.substring(dot + 1);
            String value = line.substring(colon + 1);
            if (name.equals("BEGIN")) {
                if (card == null) card = builder.startRecord();
                else depth++; // a nested card (AGENT) is skipped
                continue;
            }
            if (name.equals("END")) {
                if (card == null) return false;
                if (depth > 0) { depth--; continue; }
                card = null;
                complete = true;
                continue;
            }
            if (card == null || depth > 0) continue;

            PropertyNode node = new PropertyNode();
            node.propName = name;
            String encoding = null;
            String cs = charset;
            for (int p = 1; p < params.length; p++) {
                String param = params[p].trim();
                int eq = param.indexOf('=');
                String key = eq < 0 ? null : param.substring(0, eq).trim().toUpperCase(Locale.US);
                String pv = eq < 0 ? param : param.substring(eq + 1).trim();
                if (pv.length() > 1 && pv.startsWith("\"") && pv.endsWith("\"")) pv = pv.substring(1, pv.length() - 1);
                if ("ENCODING".equals(key) || (key == null && isEncoding(pv))) {
                    encoding = pv.toUpperCase(Locale.US);
                } else if ("CHARSET".equals(key)) {
                    cs = pv;
                } else if (key == null || "TYPE".equals(key)) {
                    for (String t : pv.split(",")) {
                        if (t.trim().length() > 0) node.paramMap_TYPE.add(t.trim());
                    }
                }
            }
            if ("QUOTED-PRINTABLE".equals(encoding)) {
                // soft line breaks: a trailing "=" continues on the next line
                while (value.endsWith("=") && i + 1 < lines.size()) {
                    value = value.substring(0, value.length() - 1) + lines.get(++i);
                }
                value = decodeQuotedPrintable(value, cs == null ? "UTF-8" : cs);
            } else if ("BASE64".equals(encoding) || "B".equals(encoding)) {
                node.propValue = value.replaceAll("\\s", "");
                card.propList.add(node);
                continue;
            }
            String[] parts = splitUnescaped(value, ';');
            StringBuilder joined = new StringBuilder();
            for (int p = 0; p < parts.length; p++) {
                if (p > 0) joined.append(';');
                joined.append(unescape(parts[p]));
            }
            node.propValue = joined.toString();
            card.propList.add(node);
        }
        return complete && card == null;
    }

    /** Joins folded lines: a line starting with a space or tab continues the previous one. */
    private static List<String> unfold(String text) {
        List<String> out = new ArrayList<String>();
        for (String line : text.split("\r\n|\r|\n", -1)) {
            if ((line.startsWith(" ") || line.startsWith("\t")) && !out.isEmpty()) {
                out.set(out.size() - 1, out.get(out.size() - 1) + line.substring(1));
            } else {
                out.add(line);
            }
        }
        return out;
    }

    /** Index of the ':' that ends the name and parameters; quoted parameter values may hold ':'. */
    private static int nameEnd(String line) {
        boolean quoted = false;
        for (int i = 0; i < line.length(); i++) {
            char c = line.charAt(i);
            if (c == '"') quoted = !quoted;
            else if (c == ':' && !quoted) return i;
        }
        return -1;
    }

    private static boolean isEncoding(String v) {
        String u = v.toUpperCase(Locale.US);
        return u.equals("QUOTED-PRINTABLE") || u.equals("BASE64") || u.equals("8BIT") || u.equals("7BIT");
    }

    /** Splits on separators not preceded by a backslash; the escapes stay for unescape(). */
    private static String[] splitUnescaped(String s, char sep) {
        List<String> parts = new ArrayList<String>();
        StringBuilder cur = new StringBuilder();
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '\\' && i + 1 < s.length()) {
                cur.append(c).append(s.charAt(++i));
            } else if (c == sep) {
                parts.add(cur.toString());
                cur.setLength(0);
            } else {
                cur.append(c);
            }
        }
        parts.add(cur.toString());
        return parts.toArray(new String[0]);
    }

    private static String unescape(String s) {
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '\\' && i + 1 < s.length()) {
                char n = s.charAt(++i);
                out.append(n == 'n' || n == 'N' ? '\n' : n);
            } else {
                out.append(c);
            }
        }
        return out.toString();
    }

    private static String decodeQuotedPrintable(String s, String charset) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '=' && i + 2 < s.length() && isHex(s.charAt(i + 1)) && isHex(s.charAt(i + 2))) {
                bytes.write(Integer.parseInt(s.substring(i + 1, i + 3), 16));
                i += 2;
            } else if (c == '=') {
                // a soft line break left inside the value
            } else {
                byte[] b = String.valueOf(c).getBytes(Charset.forName(charset));
                bytes.write(b, 0, b.length);
            }
        }
        return new String(bytes.toByteArray(), Charset.forName(charset));
    }

    private static boolean isHex(char c) {
        return Character.digit(c, 16) >= 0;
    }
}
