// Stands in for the app's backend server (ApplicationSetting.URL): the API under /index.php/newapi/, the files
// and web pages the app loads from the same address, and a plain stand-in of the translation service's JSON.
// System properties: backend.data (seed file, default stubs/server/data.json), backend.host (default localhost),
// backend.xmppHost / backend.xmppPort (answered by getIpPort, default localhost / 5222),
// backend.prosodyConfig / backend.prosodyData (when set, members' XMPP accounts are created with prosodyctl).
package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

public class BackendServer {
    private static final String API = "/index.php/newapi/";

    private final HttpServer m_server;
    private final ExecutorService m_executor = Executors.newFixedThreadPool(4);
    private final Store m_store;
    private final Path m_files, m_uploads;
    private final String m_base;
    private int m_uploadCount = 0;

    private BackendServer(int p_port) throws Exception {
        m_server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), p_port), 16);
        m_base = "http://" + System.getProperty("backend.host", "localhost") + ":" + port();
        Path w_data = Paths.get(System.getProperty("backend.data", "stubs/server/data.json")).toAbsolutePath();
        m_files = w_data.getParent().resolve("files");
        m_uploads = Files.createTempDirectory("backend-uploads");
        m_store = new Store(w_data, m_base, System.getProperty("backend.xmppHost", "localhost"),
                Integer.parseInt(System.getProperty("backend.xmppPort", "5222")),
                System.getProperty("backend.prosodyConfig"), System.getProperty("backend.prosodyData"));
        m_server.createContext("/", this::handle);
        m_server.setExecutor(m_executor);
        m_server.start();
    }

    public static BackendServer start(int p_port) throws IOException {
        try {
            return new BackendServer(p_port);
        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
            throw new IOException(e);
        }
    }

    public int port() { return m_server.getAddress().getPort(); }

    public void stop() {
        m_server.stop(0);
        m_executor.shutdownNow();
    }

    public static void main(String[] args) throws IOException {
        BackendServer w_server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8090);
        System.out.println("Backend stand-in at " + w_server.m_base);
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String w_raw = ex.getRequestURI().getRawPath();
            if (w_raw.startsWith(API)) {
                send(ex, 200, "application/json; charset=utf-8", api(ex, w_raw.substring(API.length())).toString().getBytes(StandardCharsets.UTF_8));
                return;
            }
            String[] s = ex.getRequestURI().getPath().split("/");
            Map<String, String> q = query(ex.getRequestURI().getRawQuery());
            String w_path = ex.getRequestURI().getPath();
            if (s.length == 3 && ("files".equals(s[1]) || "upload".equals(s[1])) && s[2].matches("[A-Za-z0-9_-][A-Za-z0-9._-]*")) {
                Path f = ("files".equals(s[1]) ? m_files : m_uploads).resolve(s[2]);
                if (!Files.isRegularFile(f) && s[2].startsWith("s_")) // a post picture's thumbnail, as the post lists ask for it
                    f = f.resolveSibling(s[2].substring(2));
                if (Files.isRegularFile(f)) {
                    String w_type = Files.probeContentType(f);
                    send(ex, 200, w_type == null ? "application/octet-stream" : w_type, Files.readAllBytes(f));
                    return;
                }
            } else if ("/language/translate/v2".equals(w_path) && q.containsKey("q") && q.containsKey("target")) {
                String w_text = q.get("q"), w_source = w_text.matches(".*[\\u1100-\\u11ff\\u3130-\\u318f\\uac00-\\ud7a3].*") ? "ko" : "en";
                String w_out = translate(w_text, w_source, q.get("target"));
                JSONObject t = new JSONObject().put("translatedText", w_out).put("detectedSourceLanguage", w_source);
                JSONObject r = new JSONObject().put("data", new JSONObject().put("translations", new org.json.JSONArray().put(t)));
                send(ex, 200, "application/json; charset=utf-8", r.toString().getBytes(StandardCharsets.UTF_8));
                return;
            } else {
                String w_page = page(w_path, s, q);
                if (w_page != null) {
                    send(ex, 200, "text/html; charset=utf-8", w_page.getBytes(StandardCharsets.UTF_8));
                    return;
                }
            }
            send(ex, 404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            e.printStackTrace();
            send(ex, 500, "text/plain", "Server error".getBytes(StandardCharsets.UTF_8));
        } finally {
            ex.close();
        }
    }

    private JSONObject api(HttpExchange ex, String p_rest) throws Exception {
        int i = p_rest.indexOf('/');
        String w_func = i < 0 ? p_rest : p_rest.substring(0, i), w_arg = i < 0 ? "" : p_rest.substring(i + 1);
        byte[] w_body = ex.getRequestBody().readAllBytes();
        try {
            if ("uploadFile".equals(w_func))
                return upload(w_arg, w_body, ex.getRequestHeaders().getFirst("Content-Type"));
            synchronized (m_store) {
                if ("decodeSite".equals(w_func))
                    return m_store.decodeSite(Store.b64(w_arg).split("/", -1));
                return m_store.post(w_func, w_arg.isEmpty() ? new String[0] : Store.b64(w_arg).split("/", -1),
                        query(new String(w_body, StandardCharsets.UTF_8)));
            }
        } catch (Store.Fail f) {
            return f.answer;
        } catch (RuntimeException | org.json.JSONException e) {
            e.printStackTrace();
            return new Store.Fail(10009).answer;
        }
    }

    /** uploadFile/<userId>/<uptype>: multipart part "file", stored and answered with its absolute URL. */
    private JSONObject upload(String p_arg, byte[] p_body, String p_type) throws Exception {
        String[] a = p_arg.split("/");
        int w_uid = Store.num(a[0]), w_upType = Store.num(a[1]);
        synchronized (m_store) {
            m_store.member(w_uid);
        }
        String w_boundary = "--" + p_type.replaceAll(".*boundary=\"?([^\";]+)\"?.*", "$1");
        String s = new String(p_body, StandardCharsets.ISO_8859_1);
        for (int i = s.indexOf(w_boundary), n; i >= 0 && (n = s.indexOf("\r\n" + w_boundary, i + w_boundary.length())) >= 0; i = n + 2) {
            int h = s.indexOf("\r\n\r\n", i);
            String w_head = s.substring(i, h);
            if (!w_head.contains("name=\"file\""))
                continue;
            String w_ext = w_head.replaceAll("(?s).*filename=\"[^\"]*?(\\.[A-Za-z0-9]{1,5})?\".*", "$1");
            String w_name;
            synchronized (this) {
                w_name = w_uid + "-" + w_upType + "-" + (++m_uploadCount) + (w_ext.startsWith(".") ? w_ext.toLowerCase() : ".jpg");
            }
            Files.write(m_uploads.resolve(w_name), java.util.Arrays.copyOfRange(p_body, h + 4, n));
            return Store.ok().put("file_url", m_base + "/upload/" + w_name);
        }
        throw new Store.Fail(10009);
    }

    private static Map<String, String> query(String p_query) {
        Map<String, String> m = new HashMap<>();
        if (p_query != null)
            for (String kv : p_query.split("&"))
                if (kv.contains("="))
                    m.put(URLDecoder.decode(kv.substring(0, kv.indexOf('=')), StandardCharsets.UTF_8),
                            URLDecoder.decode(kv.substring(kv.indexOf('=') + 1), StandardCharsets.UTF_8));
        return m;
    }

    private static String translate(String p_text, String p_source, String p_target) {
        if (p_source.equals(p_target))
            return p_text;
        String[][] w_words = {{"hello", "안녕하세요"}, {"thank you", "감사합니다"}, {"good night", "안녕히 주무세요"}, {"i love you", "사랑해요"}};
        for (String[] w : w_words)
            if (p_target.equals("ko") && w[0].equalsIgnoreCase(p_text.trim()) || p_target.equals("en") && w[1].equals(p_text.trim()))
                return p_target.equals("ko") ? w[1] : w[0];
        return "[" + p_target + "] " + p_text;
    }

    private static String esc(String p_text) {
        return p_text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;").replace("'", "&#39;");
    }

    private static String html(String p_title, String p_body) {
        return "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><meta name=\"viewport\" content=\"width=device-width\"><title>"
                + esc(p_title) + "</title></head><body><h2>" + esc(p_title) + "</h2>" + p_body + "</body></html>";
    }

    /** The pages the app opens in WebViewActivity, PaypalFragment and ImageViewActivity (their buttons call the "Android" bridge), and the app store's page of the app. */
    private String page(String p_path, String[] s, Map<String, String> q) throws Exception {
        switch (p_path) {
            case "/imageview/user_agreement.php":
                return html("Terms of Service", "<p>By using LiveClub you agree to treat other members with respect, not to share "
                        + "unlawful content and to keep your account to yourself. Hearts bought in the shop are not refundable; "
                        + "coins earned from calls and gifts can be cashed out as described in the app.</p>");
            case "/imageview/privacy_agreement.php":
                return html("Privacy Policy", "<p>LiveClub stores your login id, profile, device id and phone number to run your account, "
                        + "your friends and blocks, your posts and comments, and your heart and coin history. Reports you send are "
                        + "kept for review. Leaving the app disables your account.</p>");
            case "/store/apps/details":
                return html("LiveClub", "<div itemprop=\"softwareVersion\">" + m_store.m_storeVersion + "</div>");
            case "/imageview/imageviewer.php":
                return q.containsKey("url") ? html("Image", "<img style=\"max-width:100%\" src=\"http://" + esc(q.get("url")) + "\">") : null;
        }
        if (s.length < 5 || !p_path.startsWith("/index.php/web/"))
            return null;
        JSONObject m;
        synchronized (m_store) {
            m = m_store.m_members.get(Store.num(s[4]));
        }
        if (m == null)
            return null;
        String w_who = "<p>" + esc(m.getString("nickname")) + ": " + m.getInt("heartpoint") + " hearts, " + m.getInt("coin") + " coins</p>";
        String w_close = "<button onclick=\"window.Android.appclose()\">Close</button>";
        switch (s[3]) {
            case "store":
                return html("Heart store", w_who + "<p>51 hearts $0.99 &middot; 104 hearts $1.99 &middot; 540 hearts $9.99 &middot; 1100 hearts $19.99</p>"
                        + "<button onclick=\"window.Android.webViewCall('" + m_base + "/index.php/web/pay/" + m.getInt("id") + "/1')\">Pay</button> "
                        + "<button onclick=\"window.Android.MsgToast('PayPal payments are not available on this server')\">PayPal</button>");
            case "pay":
                return html("Mobile payment", w_who + "<p>Charge 104 hearts to your phone bill (" + esc(m.getString("phone")) + ").</p>"
                        + "<button onclick=\"window.Android.MsgToast('Payment request sent')\">Pay</button> " + w_close);
            case "reward":
                return html("Free hearts", w_who + "<p>Install a partner app and open it to earn 10 hearts.</p><p id=\"r\"></p>"
                        + "<script>function getInstallApp(p_state, p_adId){document.getElementById('r').textContent = "
                        + "(p_state == '0' ? 'Installed: offer ' : 'Opened the store for offer ') + p_adId;}"
                        + "function getCheckApp(p_code){document.getElementById('r').textContent = 'Checked ' + p_code;}</script>"
                        + "<button onclick=\"window.Android.InstallApp('com.example.partner', '1')\">Install</button> "
                        + "<button onclick=\"window.Android.CheckApp('" + m.getInt("id") + "')\">Check</button> " + w_close);
        }
        return null;
    }

    private static void send(HttpExchange ex, int p_status, String p_type, byte[] p_body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", p_type);
        ex.sendResponseHeaders(p_status, p_body.length);
        ex.getResponseBody().write(p_body);
    }
}
