/*
 * ErpServer: a stand-in for the tenant's ERP server that the app posts to,
 * for trying the app on this machine. It accepts the webhook events, answers
 * the donation-info, tenant-code and donation-proof calls, and prints one line
 * per request. Everything is kept in memory; the tenant always stays on trial.
 *
 * Run: java stubs/server/ErpServer.java --port 8765 --token demo-token \
 *          --secret s3cret --tenant-code TEN-001
 * The app's webhook URL is then http://127.0.0.1:8765/api/hooks/demo-token
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ErpServer {
    static final int MAX_FILE = 1048576;

    static int port = 8765;
    static String token = "demo-token";
    static String secret = "s3cret";
    static String tenantCode = "TEN-001";
    static String qrisImage = "";
    static String merchantName = "Demo Merchant";
    static String merchantCity = "Jakarta";
    static final Set<String> seenEvents = ConcurrentHashMap.newKeySet();

    public static void main(String[] args) throws IOException {
        for (int i = 0; i + 1 < args.length; i += 2) {
            String v = args[i + 1];
            switch (args[i]) {
                case "--port" -> port = Integer.parseInt(v);
                case "--token" -> token = v;
                case "--secret" -> secret = v;
                case "--tenant-code" -> tenantCode = v;
                case "--qris-image" -> qrisImage = v;
                case "--merchant-name" -> merchantName = v;
                case "--merchant-city" -> merchantCity = v;
                default -> throw new IllegalArgumentException("unknown option " + args[i]);
            }
        }
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", ErpServer::handle);
        server.start();
        System.out.println("ERP stand-in listening on http://127.0.0.1:" + port
                + " (webhook: /api/hooks/" + token + ")");
        System.out.flush();
    }

    static void handle(HttpExchange ex) throws IOException {
        String method = ex.getRequestMethod();
        String path = ex.getRequestURI().getPath();
        byte[] body = ex.getRequestBody().readAllBytes();
        String info = "";
        int status;
        String json;
        boolean secretOk = secret.equals(ex.getRequestHeaders().getFirst("X-Webhook-Secret"));
        if (method.equals("POST") && path.startsWith("/api/hooks/")) {
            String text = new String(body, StandardCharsets.UTF_8).trim();
            String eventId = jsonString(text, "event_id");
            String type = jsonString(text, "type");
            if (!path.equals("/api/hooks/" + token)) {
                status = 404; json = err("notFound");
            } else if (!secretOk) {
                status = 401; json = err("unauthorized");
            } else if (!text.startsWith("{") || !text.endsWith("}") || eventId == null || type == null) {
                status = 400; json = err("badRequest");
            } else {
                info = "type=" + type + " event_id=" + eventId;
                if (type.equals("qris.payment")) {
                    info += " amount=" + jsonRaw(text, "amount") + " merchant_id=" + jsonRaw(text, "merchant_id");
                }
                if (!seenEvents.add(eventId)) {
                    status = 200; json = "{\"ok\":true,\"duplicate\":true}";
                    info += " duplicate";
                } else {
                    status = 200; json = "{\"ok\":true,\"trial\":true,\"tenant_code\":" + q(tenantCode) + "}";
                }
            }
        } else if (method.equals("GET") && path.equals("/api/public/donation-info")) {
            status = 200;
            json = "{\"qris\":{\"image\":" + q(qrisImage) + ",\"merchantName\":" + q(merchantName)
                    + ",\"merchantCity\":" + q(merchantCity) + "}}";
        } else if (method.equals("POST") && path.equals("/api/public/tenant-code/verify")) {
            String text = new String(body, StandardCharsets.UTF_8);
            String code = jsonString(text, "tenantCode");
            if (!secretOk) {
                status = 401; json = err("unauthorized");
            } else if (!token.equals(jsonString(text, "hookToken"))) {
                status = 403; json = err("invalidToken");
            } else if (!tenantCode.equals(code)) {
                status = 404; json = err("invalidCode");
            } else {
                status = 200; json = "{\"ok\":true}";
            }
            info = "tenantCode=" + code;
        } else if (method.equals("POST") && path.equals("/api/public/donation-proof")) {
            Map<String, String> fields = new LinkedHashMap<>();
            String[] file = parseMultipart(body, ex.getRequestHeaders().getFirst("Content-Type"), fields);
            if (!secretOk) {
                status = 401; json = err("unauthorized");
            } else if (!token.equals(fields.get("hookToken"))) {
                status = 403; json = err("invalidToken");
            } else if (file == null) {
                status = 400; json = err("missingFile");
            } else if (file[2].length() > MAX_FILE) {
                status = 400; json = err("tooLarge");
            } else if (!fields.getOrDefault("amount", "").matches("\\d+")) {
                status = 400; json = err("invalidAmount");
            } else {
                status = 200; json = "{\"ok\":true}";
            }
            StringBuilder sb = new StringBuilder();
            fields.forEach((k, v) -> sb.append(k).append('=').append(v).append(' '));
            if (file != null) {
                sb.append("file=").append(file[0]).append(" type=").append(file[1])
                        .append(" size=").append(file[2].length());
            }
            info = sb.toString().trim();
        } else {
            status = 404; json = err("notFound");
        }
        byte[] out = json.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(status, out.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(out);
        }
        System.out.println(method + " " + path + " " + status + (info.isEmpty() ? "" : " " + info));
        System.out.flush();
    }

    /* Multipart: fills text parts into fields; returns {filename, type, content} of the "file" part, or null. */
    static String[] parseMultipart(byte[] body, String contentType, Map<String, String> fields) {
        if (contentType == null || !contentType.contains("boundary=")) {
            return null;
        }
        String boundary = contentType.substring(contentType.indexOf("boundary=") + 9).split(";")[0].trim().replace("\"", "");
        String all = new String(body, StandardCharsets.ISO_8859_1);
        String[] file = null;
        for (String part : all.split(Pattern.quote("--" + boundary))) {
            int split = part.indexOf("\r\n\r\n");
            String headers = split < 0 ? "" : part.substring(0, split);
            String name = headerParam(headers, "name");
            if (name == null) {
                continue;
            }
            String content = part.substring(split + 4);
            content = content.endsWith("\r\n") ? content.substring(0, content.length() - 2) : content;
            if (name.equals("file")) {
                Matcher m = Pattern.compile("(?i)Content-Type:\\s*([^\\r\\n]+)").matcher(headers);
                String filename = headerParam(headers, "filename");
                file = new String[] {filename == null ? "" : utf8(filename), m.find() ? m.group(1).trim() : "", content};
            } else {
                fields.put(name, utf8(content));
            }
        }
        return file;
    }

    static String headerParam(String headers, String key) {
        Matcher m = Pattern.compile("[; ]" + key + "=\"([^\"]*)\"").matcher(headers);
        return m.find() ? m.group(1) : null;
    }

    static String utf8(String latin1) {
        return new String(latin1.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8);
    }

    /* Tolerant JSON reading: first occurrence of "key": value, as raw text (strings unquoted). */
    static String jsonRaw(String text, String key) {
        Matcher m = Pattern.compile("\"" + Pattern.quote(key)
                + "\"\\s*:\\s*(\"((?:[^\"\\\\]|\\\\.)*)\"|-?\\d+(?:\\.\\d+)?(?:[eE][+-]?\\d+)?|true|false|null)").matcher(text);
        return !m.find() ? null : m.group(2) != null ? unescape(m.group(2)) : m.group(1);
    }

    static String jsonString(String text, String key) {
        Matcher m = Pattern.compile("\"" + Pattern.quote(key) + "\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\"").matcher(text);
        return m.find() ? unescape(m.group(1)) : null;
    }

    static String unescape(String s) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            char n = c == '\\' && i + 1 < s.length() ? s.charAt(++i) : 0;
            switch (n) {
                case 0 -> sb.append(c);
                case 'n' -> sb.append('\n');
                case 't' -> sb.append('\t');
                case 'r' -> sb.append('\r');
                case 'u' -> {
                    sb.append((char) Integer.parseInt(s.substring(i + 1, i + 5), 16));
                    i += 4;
                }
                default -> sb.append(n);
            }
        }
        return sb.toString();
    }

    static String q(String s) {
        StringBuilder sb = new StringBuilder("\"");
        for (char c : s.toCharArray()) {
            switch (c) {
                case '"' -> sb.append("\\\"");
                case '\\' -> sb.append("\\\\");
                default -> sb.append(c < 0x20 ? String.format("\\u%04x", (int) c) : String.valueOf(c));
            }
        }
        return sb.append('"').toString();
    }

    static String err(String code) {
        return "{\"error\":\"" + code + "\"}";
    }
}
