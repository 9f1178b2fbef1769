// Stands in for the app's backend server: the members, balances, friends, blocks, posts and logs it keeps
// in memory while it runs, and every API function (server-api.md section 4) computed from them.
package backend;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.*;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class Store {
    static final int PAGE = 20, START_HEARTS = 100, REFERRER_HEARTS = 50, COINS_PER_HEART = 10;
    static final String LOCALS = "kr1 jp1 cn1 in1 ph1 us2 ca2 mx2 br3 gb4 de4 fr4 au5 za6";
    static final String[] CARD = {"id", "nickname", "flagcode", "local", "sex", "age", "job", "motto", "videostate", "callheart", "vip", "category"};

    static class Fail extends RuntimeException {
        final JSONObject answer = new JSONObject();
        Fail(int p_code) {
            super("server_error_" + p_code);
            try {
                answer.put("result_code", p_code).put("result_msg", getMessage());
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    final String m_base, m_xmppHost, m_prosodyCfg, m_prosodyData, m_storeVersion;
    final int m_xmppPort;
    final Map<Integer, JSONObject> m_members = new LinkedHashMap<>();
    final Map<Integer, Set<Integer>> m_friends = new HashMap<>(), m_blocks = new HashMap<>(), m_recommends = new HashMap<>();
    final TreeMap<Integer, JSONObject> m_posts = new TreeMap<>(), m_comments = new TreeMap<>();
    final Map<Integer, JSONObject> m_calls = new HashMap<>(), m_gifts = new HashMap<>();
    final List<JSONObject> m_cashouts = new ArrayList<>(), m_charges = new ArrayList<>(), m_reports = new ArrayList<>();
    final Map<String, Integer> m_purchases = new HashMap<>();
    final Map<String, String> m_smsKeys = new HashMap<>();
    final List<String> m_emoticons = new ArrayList<>();
    int m_nextMember = 1001, m_seq = 0;

    Store(Path p_data, String p_base, String p_xmppHost, int p_xmppPort, String p_prosodyCfg, String p_prosodyData) throws Exception {
        m_base = p_base;
        m_xmppHost = p_xmppHost;
        m_xmppPort = p_xmppPort;
        m_prosodyCfg = p_prosodyCfg;
        m_prosodyData = p_prosodyData;
        JSONObject w_data = new JSONObject(new String(Files.readAllBytes(p_data), StandardCharsets.UTF_8));
        m_storeVersion = w_data.getString("store_version");
        JSONArray w_arr = w_data.getJSONArray("members");
        for (int i = 0; i < w_arr.length(); i++) {
            JSONObject w_seed = w_arr.getJSONObject(i);
            JSONObject m = newMember(w_seed.getInt("id"), w_seed.optString("kind", "liveclub"), w_seed.getString("memberId"),
                    w_seed.getString("password"), w_seed.getString("flagcode"));
            for (Iterator<String> k = w_seed.keys(); k.hasNext(); ) {
                String w_key = k.next();
                m.put(w_key, w_seed.get(w_key));
            }
            m_nextMember = Math.max(m_nextMember, m.getInt("id") + 1);
            registerXmpp(m);
        }
        for (String w_kind : new String[]{"friends", "blocks"}) {
            JSONArray w_pairs = w_data.getJSONArray(w_kind);
            for (int i = 0; i < w_pairs.length(); i++)
                set("friends".equals(w_kind) ? m_friends : m_blocks, w_pairs.getJSONArray(i).getInt(0)).add(w_pairs.getJSONArray(i).getInt(1));
        }
        w_arr = w_data.getJSONArray("posts");
        for (int i = 0; i < w_arr.length(); i++)
            m_seq = Math.max(m_seq, w_arr.getJSONObject(i).getInt("post_id"));
        for (int i = 0; i < w_arr.length(); i++) {
            JSONObject w_seed = w_arr.getJSONObject(i);
            int w_id = w_seed.getInt("post_id");
            m_posts.put(w_id, new JSONObject().put("post_id", w_id).put("user_id", w_seed.getInt("user_id")).put("content", w_seed.getString("content"))
                    .put("image", w_seed.optString("image")).put("regtime", w_seed.getLong("regtime"))
                    .put("pcategory", member(w_seed.getInt("user_id")).getInt("category")));
            JSONArray w_recs = w_seed.getJSONArray("recommends");
            for (int j = 0; j < w_recs.length(); j++)
                set(m_recommends, w_id).add(w_recs.getInt(j));
            JSONArray w_cmts = w_seed.getJSONArray("comments");
            for (int j = 0; j < w_cmts.length(); j++) {
                JSONObject c = w_cmts.getJSONObject(j);
                addComment(w_id, c.getInt("user_id"), c.getString("comment"), c.getLong("regtime"));
            }
        }
        w_arr = w_data.getJSONArray("emoticons");
        for (int i = 0; i < w_arr.length(); i++)
            m_emoticons.add(w_arr.getString(i));
    }

    // ---------------------------------------------------------------- helpers

    static long now() { return System.currentTimeMillis() / 1000; }

    static JSONObject ok() throws JSONException { return new JSONObject().put("result_code", 0); }

    static <T> Set<T> set(Map<Integer, Set<T>> p_map, int p_key) { return p_map.computeIfAbsent(p_key, k -> new LinkedHashSet<>()); }

    /** Integer written with %d, in any locale's digits. */
    static int num(String p_value) {
        StringBuilder b = new StringBuilder();
        for (char c : p_value.trim().toCharArray())
            b.append(Character.isDigit(c) ? (char) ('0' + Character.digit(c, 10)) : c);
        try {
            return Integer.parseInt(b.toString());
        } catch (NumberFormatException e) {
            throw new Fail(10009);
        }
    }

    /** Percent-decoding without the '+' rule (URLEncoder output with "+" already turned into "%20"). */
    static String unq(String p_value) {
        return java.net.URLDecoder.decode(p_value.replace("+", "%2B"), StandardCharsets.UTF_8);
    }

    /** Base64 text (URL-encoded, possibly with line breaks) to its UTF-8 string. */
    static String b64(String p_value) {
        return new String(Base64.getDecoder().decode(unq(p_value).replaceAll("\\s", "")), StandardCharsets.UTF_8);
    }

    /** An "enc" field; the client appends one raw space after a value ending in "..". */
    static String text(String p_value) {
        return unq(p_value.endsWith(" ") ? p_value.substring(0, p_value.length() - 1) : p_value);
    }

    /** A "b64img" field; " " means no image. */
    static String img(String p_value) {
        String w_url = b64(p_value);
        return w_url.trim().isEmpty() ? "" : w_url;
    }

    static int local(String p_flag) {
        int i = LOCALS.indexOf(p_flag.toLowerCase());
        return p_flag.length() == 2 && i >= 0 && i % 4 == 0 ? LOCALS.charAt(i + 2) - '0' : 0;
    }

    String url(String p_file) {
        return p_file.isEmpty() || p_file.startsWith("http") ? p_file : m_base + "/files/" + p_file;
    }

    JSONObject member(int p_id) {
        JSONObject m = m_members.get(p_id);
        if (m == null)
            throw new Fail(10005);
        return m;
    }

    JSONObject find(String p_kind, String p_memberId) throws JSONException {
        for (JSONObject m : m_members.values())
            if (m.getString("kind").equals(p_kind) && m.getString("memberId").equals(p_memberId))
                return m;
        return null;
    }

    JSONObject newMember(int p_id, String p_kind, String p_memberId, String p_password, String p_flag) throws JSONException {
        JSONObject m = new JSONObject().put("id", p_id).put("kind", p_kind).put("memberId", p_memberId).put("password", p_password)
                .put("signed", true).put("status", 0).put("status_time", "0").put("nickname", "").put("sex", 0).put("age", 1990)
                .put("job", " ").put("motto", "").put("user_image", "").put("flagcode", p_flag).put("local", local(p_flag))
                .put("videostate", 1).put("callheart", 0).put("category", 1).put("heartpoint", 0).put("coin", 0).put("vip", 0)
                .put("last_login", now()).put("phone", "");
        m_members.put(p_id, m);
        return m;
    }

    void add(JSONObject p_member, String p_key, int p_amount) throws JSONException {
        p_member.put(p_key, p_member.getInt(p_key) + p_amount);
    }

    /** Creates the member's XMPP account (user = id, password = login password) when a Prosody config is set. */
    void registerXmpp(JSONObject m) throws JSONException {
        if (m_prosodyCfg == null)
            return;
        ProcessBuilder b = new ProcessBuilder("prosodyctl", "--config", m_prosodyCfg, "register", String.valueOf(m.getInt("id")), "localhost",
                m.getString("password")).redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD);
        if (m_prosodyData != null)
            b.environment().put("PROSODY_DATA", m_prosodyData);
        try {
            if (b.start().waitFor() != 0)
                System.err.println("prosodyctl register " + m.getInt("id") + " failed");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    boolean listed(JSONObject m) throws JSONException {
        int w_status = m.getInt("status");
        return m.getBoolean("signed") && w_status != 2 && w_status != 5;
    }

    int fstatus(int p_me, int p_other) {
        return !set(m_friends, p_me).contains(p_other) ? 0 : set(m_friends, p_other).contains(p_me) ? 2 : 1;
    }

    int followers(int p_id) {
        int n = 0;
        for (Set<Integer> s : m_friends.values())
            n += s.contains(p_id) ? 1 : 0;
        return n;
    }

    long loginKey(JSONObject m) throws JSONException {
        return m.getLong("last_login") * 100000 + m.getInt("id") % 100000;
    }

    JSONObject card(JSONObject m, JSONObject p_me) throws JSONException {
        JSONObject c = new JSONObject();
        for (String k : CARD)
            c.put(k, m.get(k));
        String w_flag = m.getString("flagcode");
        c.put("user_image", url(m.getString("user_image"))).put("login", String.valueOf(loginKey(m)))
                .put("rankpoint", String.valueOf(followers(m.getInt("id"))))
                .put("national_name", new Locale("", w_flag.toUpperCase()).getDisplayCountry(Locale.ENGLISH));
        if (p_me != null)
            c.put("fstatus", fstatus(p_me.getInt("id"), m.getInt("id")));
        return c;
    }

    /** Adds the author's card fields (as user_id ... category) to a post or comment row. */
    JSONObject author(JSONObject p_row, int p_uid) throws JSONException {
        JSONObject c = card(member(p_uid), null);
        for (Iterator<String> k = c.keys(); k.hasNext(); ) {
            String w_key = k.next();
            if (!"id login rankpoint".contains(w_key))
                p_row.put(w_key, c.get(w_key));
        }
        return p_row.put("user_id", p_uid);
    }

    JSONObject profile(JSONObject p_out, JSONObject m) throws JSONException {
        for (String k : new String[]{"id", "heartpoint", "coin", "nickname", "sex", "age", "callheart", "local", "flagcode", "motto", "job", "videostate"})
            p_out.put(k, m.get(k));
        return p_out.put("user_image", url(m.getString("user_image")));
    }

    JSONObject post(JSONObject p) throws JSONException {
        int w_id = p.getInt("post_id");
        int n = 0;
        for (JSONObject c : m_comments.values())
            n += c.getInt("post_id") == w_id ? 1 : 0;
        return new JSONObject().put("post_id", w_id).put("user_id", p.getInt("user_id")).put("image", url(p.getString("image")))
                .put("content", p.getString("content")).put("regtime", p.getLong("regtime")).put("recommends", set(m_recommends, w_id).size())
                .put("comments", n).put("category", p.getInt("pcategory"));
    }

    JSONObject postRow(int p_id) {
        JSONObject p = m_posts.get(p_id);
        if (p == null)
            throw new Fail(10006);
        return p;
    }

    void addComment(int p_post, int p_uid, String p_text, long p_time) throws JSONException {
        int w_id = ++m_seq;
        m_comments.put(w_id, new JSONObject().put("comment_id", w_id).put("post_id", p_post).put("user_id", p_uid).put("comment", p_text).put("regtime", p_time));
    }

    static JSONObject page(String p_key, List<JSONObject> p_rows, int p_offset) throws JSONException {
        JSONArray a = new JSONArray();
        for (int i = Math.max(p_offset, 0); i < p_rows.size() && a.length() < PAGE; i++)
            a.put(p_rows.get(i));
        return ok().put(p_key, a);
    }

    List<JSONObject> cards(Collection<Integer> p_ids, JSONObject p_me) throws JSONException {
        List<JSONObject> l = new ArrayList<>();
        for (int w_id : p_ids)
            if (m_members.containsKey(w_id) && listed(m_members.get(w_id)))
                l.add(card(m_members.get(w_id), p_me));
        return l;
    }

    // ---------------------------------------------------------------- requests

    /** A decodeSite payload, split on "/": doOrgRequest (func first) or doRequest (uid/password/func). */
    JSONObject decodeSite(String[] a) throws JSONException {
        switch (a[0]) {
            case "login": return login(a);
            case "signup_ready": return signupReady(a);
            case "getIpPort": return ok().put("ip", m_xmppHost).put("port", m_xmppPort);
            case "getCoupleCnt": {
                int w_yesterday = 0;
                for (JSONObject c : m_calls.values())
                    w_yesterday += LocalDate.ofInstant(Instant.ofEpochSecond(c.getLong("start")), ZoneId.systemDefault())
                            .equals(LocalDate.now().minusDays(1)) ? 1 : 0;
                return ok().put("yesterday", w_yesterday).put("total", m_calls.size());
            }
        }
        int w_uid = num(a[0]);
        JSONObject me = m_members.get(w_uid);
        if (w_uid > 0 && (me == null || !me.getString("password").equals(a[1])))
            throw new Fail(10002);
        if (w_uid <= 0 && !"getUserList".equals(a[2]))
            throw new Fail(10002);
        return call(a[2], w_uid > 0 ? me : null, Arrays.copyOfRange(a, 3, a.length));
    }

    JSONObject login(String[] a) throws JSONException {
        JSONObject m = find(a[1], text(a[2]));
        if (m == null)
            throw new Fail(10005);
        if (!m.getString("password").equals(text(a[3])))
            throw new Fail(10001);
        m.put("device", a[4]).put("gcm", text(a[5])).put("ver", a[6]).put("phone", text(a[7])).put("last_login", now());
        if (!m.getBoolean("signed")) {
            Fail f = new Fail(900);
            f.answer.put("id", m.getInt("id")).put("status", m.getInt("status"));
            throw f;
        }
        int w_status = m.getInt("status");
        if ((w_status == 3 || w_status == 4 || w_status > 10) && Long.parseLong(m.getString("status_time")) <= now())
            m.put("status", w_status = 0);
        JSONObject r = ok().put("status", w_status).put("status_time", m.getString("status_time"));
        return w_status == 0 || w_status == 1 ? profile(r, m).put("category", m.getInt("category")) : r;
    }

    JSONObject signupReady(String[] a) throws JSONException {
        String w_memberId = text(a[2]), w_password = text(a[3]);
        if (w_memberId.trim().isEmpty() || w_password.isEmpty())
            throw new Fail(10012);
        if (find(a[1], w_memberId) != null)
            throw new Fail(10003);
        JSONObject m = newMember(m_nextMember++, a[1], w_memberId, w_password, a[4]).put("signed", false).put("device", a[5])
                .put("gcm", text(a[6])).put("phone", text(a[7])).put("user_image", img(a[8])).put("referrer_id", num(a[9]))
                .put("referrer_class", text(a[10]));
        registerXmpp(m);
        return ok().put("id", m.getInt("id"));
    }

    JSONObject call(String p_func, JSONObject me, String[] p) throws JSONException {
        int my = me == null ? 0 : me.getInt("id");
        switch (p_func) {
            case "signup": {
                me.put("device", p[1]).put("gcm", text(p[2])).put("phone", text(p[3])).put("nickname", text(p[4])).put("sex", num(p[5]))
                        .put("age", num(p[6])).put("job", text(p[7])).put("user_image", img(p[8])).put("flagcode", p[9])
                        .put("local", local(p[9])).put("motto", text(p[10])).put("callheart", num(p[11]));
                if (!me.getBoolean("signed")) {
                    me.put("signed", true).put("heartpoint", START_HEARTS);
                    int w_referrer = p.length > 13 ? num(p[13]) : 0;
                    if (w_referrer != my && m_members.containsKey(w_referrer))
                        add(m_members.get(w_referrer), "heartpoint", REFERRER_HEARTS);
                }
                return profile(ok(), me);
            }
            case "setUserInfo":
                me.put("nickname", text(p[1])).put("sex", num(p[2])).put("age", num(p[3])).put("job", text(p[4])).put("user_image", img(p[5]))
                        .put("motto", text(p[6])).put("callheart", num(p[7]));
                return ok().put("heartpoint", me.getInt("heartpoint"));
            case "getUserList": {
                int w_sex = num(p[1]), w_local = num(p[2]), w_sort = num(p[3]);
                long w_cursor = Long.parseLong(p[4].trim());
                String w_search = p.length > 5 ? text(p[5]).trim().toLowerCase() : "";
                List<JSONObject> l = new ArrayList<>();
                for (JSONObject m : m_members.values()) {
                    int w_id = m.getInt("id");
                    if (w_id == my || !listed(m) || set(m_blocks, my).contains(w_id) || (w_sex >= 0 && m.getInt("sex") != w_sex)
                            || (w_local > 0 && m.getInt("local") != w_local)
                            || (!w_search.isEmpty() && !m.getString("nickname").toLowerCase().contains(w_search) && !String.valueOf(w_id).equals(w_search))
                            || (w_sort == 0 && w_cursor > 0 && loginKey(m) >= w_cursor) || (w_sort == 1 && w_cursor > 0 && w_id >= w_cursor))
                        continue;
                    l.add(card(m, me));
                }
                String w_key = w_sort == 0 ? "login" : w_sort == 1 ? "id" : "rankpoint";
                l.sort(Comparator.comparingLong((JSONObject x) -> Long.parseLong(x.optString(w_key))).thenComparingInt(x -> x.optInt("id")).reversed());
                return page("users", l, w_sort == 2 ? (int) w_cursor : 0);
            }
            case "getFriendList": return page("users", cards(set(m_friends, my), me), num(p[1]));
            case "getFriendBlockList": return page("users", cards(set(m_blocks, my), me), num(p[1]));
            case "getFriendIdList":
            case "getFriendBlockIdList": {
                boolean w_friends = "getFriendIdList".equals(p_func);
                JSONArray a = new JSONArray();
                for (int w_id : set(w_friends ? m_friends : m_blocks, my))
                    a.put(w_friends ? new JSONObject().put("userid", w_id).put("fstatus", fstatus(my, w_id)) : new JSONObject().put("userid", w_id));
                return ok().put("users", a);
            }
            case "addFriend":
            case "addFriendBlock": {
                int w_other = num(p[1]);
                if (member(w_other) == me)
                    throw new Fail(10012);
                set("addFriend".equals(p_func) ? m_friends : m_blocks, my).add(w_other);
                return "addFriend".equals(p_func) ? ok().put("friend", fstatus(my, w_other)) : ok();
            }
            case "removeFriend":
                set(m_friends, my).remove(num(p[1]));
                return ok();
            case "removeFriendBlock":
                set(m_blocks, my).remove(num(p[1]));
                return ok();
            case "getUserInfo": {
                JSONObject m = member(num(p[0]));
                JSONObject c = card(m, null);
                c.remove("login");
                c.remove("rankpoint");
                return c.put("result_code", 0).put("status", m.getInt("status"));
            }
            case "setUserVideoState":
                me.put("videostate", num(p[1]) == 0 ? 0 : 1);
                return ok();
            case "getVideoUrl":
                member(num(p[1]));
                return ok().put("roomid", m_base + "/room");
            case "getVideoLog": {
                int w_to = num(p[1]), w_from = num(p[2]);
                member(w_to);
                member(w_from);
                if (my != w_to && my != w_from)
                    throw new Fail(10007);
                int w_id = ++m_seq;
                m_calls.put(w_id, new JSONObject().put("to", w_to).put("from", w_from).put("time", p[0]).put("start", now()).put("ended", false)
                        .put("room", String.join("/", Arrays.copyOfRange(p, 3, p.length))));
                return ok().put("logid", w_id);
            }
            case "getVideoEndLog": {
                // The payer is the end log's fromUser, the payee its toUser (the AI path sends them the other way round).
                JSONObject c = m_calls.get(num(p[4]));
                int w_to = num(p[1]), w_from = num(p[2]), w_sec = num(p[3]);
                if (c == null)
                    throw new Fail(10006);
                if (!new HashSet<>(Arrays.asList(w_to, w_from)).equals(new HashSet<>(Arrays.asList(c.getInt("to"), c.getInt("from")))) || (my != w_to && my != w_from))
                    throw new Fail(10007);
                if (!c.getBoolean("ended")) {
                    JSONObject w_payer = member(w_from), w_payee = member(w_to);
                    int w_hearts = Math.min(w_payer.getInt("heartpoint"), (w_sec < 0 ? 0 : w_sec / 60 + 1) * w_payee.getInt("callheart"));
                    add(w_payer, "heartpoint", -w_hearts);
                    add(w_payee, "coin", w_hearts);
                    c.put("ended", true).put("seconds", w_sec + 1).put("hearts", w_hearts);
                }
                return ok();
            }
            case "requestRefund": {
                int w_coin = num(p[3]);
                if (!Arrays.asList(1500, 5000, 10000, 50000, 100000).contains(w_coin))
                    throw new Fail(10012);
                if (me.getInt("coin") < w_coin)
                    throw new Fail(10026);
                add(me, "coin", -w_coin);
                m_cashouts.add(new JSONObject().put("user_id", my).put("paypal_id", text(p[1])).put("email", text(p[2])).put("coin", w_coin)
                        .put("name", text(p[4])).put("bank", text(p[5])).put("social_no", text(p[6])).put("time", now()));
                return ok().put("coin", me.getInt("coin"));
            }
            case "transferCoin": {
                int w_coin = num(p[1]);
                if (w_coin < COINS_PER_HEART)
                    throw new Fail(10012);
                if (me.getInt("coin") < w_coin)
                    throw new Fail(10026);
                add(me, "coin", -w_coin);
                add(me, "heartpoint", w_coin / COINS_PER_HEART);
                return ok().put("heartpoint", me.getInt("heartpoint")).put("coin", me.getInt("coin"));
            }
            case "leaveApp":
                if (!me.getString("password").equals(text(p[1])))
                    throw new Fail(10001);
                me.put("status", 2);
                return ok();
            case "getUserItem": return ok().put("heartpoint", me.getInt("heartpoint")).put("coin", me.getInt("coin"));
            case "createPost": {
                int w_id = ++m_seq;
                m_posts.put(w_id, new JSONObject().put("post_id", w_id).put("user_id", my).put("content", text(p[1]).trim()).put("image", img(p[2]))
                        .put("regtime", now()).put("pcategory", me.getInt("category")));
                return ok();
            }
            case "getPosts": {
                List<JSONObject> l = new ArrayList<>();
                for (JSONObject w_post : m_posts.descendingMap().values())
                    if (w_post.getInt("user_id") == num(p[0]))
                        l.add(post(w_post));
                return page("posts", l, num(p[1]));
            }
            case "getPostsOne": {
                JSONObject r = post(postRow(num(p[0])));
                return r.put("result_code", 0);
            }
            case "deletePost": {
                int w_id = num(p[1]);
                if (postRow(w_id).getInt("user_id") != my)
                    throw new Fail(10007);
                m_posts.remove(w_id);
                m_recommends.remove(w_id);
                m_comments.values().removeIf(c -> c.optInt("post_id") == w_id);
                return ok();
            }
            case "recommendPost":
                postRow(num(p[1]));
                if (!set(m_recommends, num(p[1])).add(my))
                    throw new Fail(10008);
                return ok();
            case "writePostComment": {
                JSONObject w_post = postRow(num(p[1]));
                if (set(m_blocks, w_post.getInt("user_id")).contains(my))
                    throw new Fail(10029);
                String w_text = text(p[2]).trim();
                if (w_text.isEmpty())
                    throw new Fail(10012);
                addComment(w_post.getInt("post_id"), my, w_text, now());
                return ok();
            }
            case "getPostComments": {
                int w_post = num(p[0]);
                postRow(w_post);
                List<JSONObject> l = new ArrayList<>();
                for (JSONObject c : m_comments.values())
                    if (c.getInt("post_id") == w_post)
                        l.add(author(new JSONObject().put("comment_id", c.getInt("comment_id")).put("comment", c.getString("comment"))
                                .put("regtime", c.getLong("regtime")), c.getInt("user_id")));
                return page("comments", l, num(p[1]));
            }
            case "deletePostComment": {
                JSONObject c = m_comments.get(num(p[1]));
                if (c == null)
                    throw new Fail(10006);
                if (c.getInt("user_id") != my && postRow(c.getInt("post_id")).getInt("user_id") != my)
                    throw new Fail(10007);
                m_comments.remove(c.getInt("comment_id"));
                return ok();
            }
            case "getPostList": {
                int w_select = num(p[1]), w_cursor = num(p[2]);
                Set<Integer> w_friends = set(m_friends, my), w_commented = new HashSet<>();
                for (JSONObject c : m_comments.values())
                    if (w_friends.contains(c.getInt("user_id")))
                        w_commented.add(c.getInt("post_id"));
                List<JSONObject> l = new ArrayList<>();
                for (JSONObject w_post : m_posts.descendingMap().values()) {
                    int w_id = w_post.getInt("post_id"), w_author = w_post.getInt("user_id");
                    if ((w_cursor > 0 && w_id >= w_cursor) || set(m_blocks, my).contains(w_author) || !listed(member(w_author))
                            || (w_select == 1 && !w_friends.contains(w_author)) || (w_select == 2 && !w_commented.contains(w_id)))
                        continue;
                    l.add(author(post(w_post), w_author).put("pcategory", w_post.getInt("pcategory")));
                }
                return page("posts", l, 0);
            }
            case "getCheckPayByMobile": return ok().put("check", "kr".equals(me.getString("flagcode")) ? 1 : 0);
            case "PresentHeartpointLogOnMsg": {
                int w_to = num(p[0]), w_heart = num(p[2]);
                member(w_to);
                if (w_heart <= 0 || w_to == my)
                    throw new Fail(10012);
                if (me.getInt("heartpoint") < w_heart)
                    throw new Fail(10004);
                add(me, "heartpoint", -w_heart);
                int w_id = ++m_seq;
                m_gifts.put(w_id, new JSONObject().put("from", my).put("to", w_to).put("heart", w_heart).put("claimed", false).put("time", now()));
                return ok().put("heartpoint", me.getInt("heartpoint")).put("logid", w_id);
            }
            case "checkPresentOnMsg": {
                JSONObject g = m_gifts.get(num(p[2]));
                boolean w_ok = g != null && g.getInt("to") == my && g.getInt("from") == num(p[1]) && g.getInt("heart") == num(p[3]);
                return ok().put("check", w_ok ? 1 : 0);
            }
            case "PresentCoinLogOnMsg": {
                JSONObject g = m_gifts.get(num(p[2]));
                if (g == null || g.getInt("to") != my || g.getInt("from") != num(p[1]) || g.getBoolean("claimed"))
                    throw new Fail(10011);
                g.put("claimed", true);
                add(me, "coin", g.getInt("heart"));
                return ok().put("coin", me.getInt("coin"));
            }
            case "getEmoticonList": {
                JSONArray a = new JSONArray();
                for (String e : m_emoticons)
                    a.put(new JSONObject().put("emoticon_url", url(e)));
                return ok().put("emoticons", a);
            }
            case "getAddressPromoteKey": {
                String w_phone = p[1].replaceAll("[^0-9+]", "");
                for (JSONObject m : m_members.values())
                    if (w_phone.isEmpty() || m.getString("phone").replaceAll("[^0-9+]", "").equals(w_phone))
                        return ok().put("key", "0");
                return ok().put("key", m_smsKeys.computeIfAbsent(my + "/" + w_phone, k -> my + "k" + (++m_seq)));
            }
            case "setUserCategory": {
                int w_category = num(p[1]);
                if (w_category < 1 || w_category > 9)
                    throw new Fail(10012);
                me.put("category", w_category);
                return ok();
            }
            case "getCategoryFriend": {
                int[] n = new int[10];
                for (JSONObject m : m_members.values())
                    if (m.getInt("id") != my && listed(m))
                        n[m.getInt("category")]++;
                JSONObject r = ok();
                for (int i = 1; i <= 9; i++)
                    r.put(String.valueOf(i), String.valueOf(n[i]));
                return r;
            }
        }
        throw new Fail(10009);
    }

    /** The direct POSTs: boughtHeartpoint and registerDirect (URL part "<userId>/<password>") and report (no URL part). */
    JSONObject post(String p_func, String[] a, Map<String, String> f) throws JSONException {
        if ("report".equals(p_func)) {
            member(num(f.get("userid")));
            member(num(f.get("peer_userid")));
            m_reports.add(new JSONObject().put("userid", num(f.get("userid"))).put("peer_userid", num(f.get("peer_userid")))
                    .put("content", unq(f.get("content"))).put("category", num(f.get("category"))).put("report", unq(f.get("report"))).put("time", now()));
            return ok();
        }
        JSONObject me = m_members.get(num(a[0]));
        if (me == null || !me.getString("password").equals(String.join("/", Arrays.copyOfRange(a, 1, a.length))))
            throw new Fail(10002);
        if ("boughtHeartpoint".equals(p_func)) {
            String w_signature = unq(f.get("DataSignature"));
            JSONObject w_purchase = new JSONObject(unq(f.get("PurchaseData")));
            String w_token = w_purchase.getString("purchaseToken");
            int w_hearts = Arrays.asList("heart_5", "heart_10", "heart_50", "heart_100").indexOf(w_purchase.getString("productId"));
            if (w_signature.isEmpty() || "DataSignature".equals(w_signature) || w_token.isEmpty() || w_hearts < 0 || w_purchase.optInt("purchaseState", 0) != 0)
                throw new Fail(10010);
            if (m_purchases.containsKey(w_token))
                throw new Fail(999);
            w_hearts = new int[]{51, 104, 540, 1100}[w_hearts];
            m_purchases.put(w_token, me.getInt("id"));
            add(me, "heartpoint", w_hearts);
            return ok().put("heartpoint", me.getInt("heartpoint")).put("purchased_heartpoint", w_hearts);
        }
        if ("registerDirect".equals(p_func)) {
            String w_name = f.get("name").trim(), w_phone = f.get("phone"), w_money = f.get("money");
            if (w_name.isEmpty() || !w_phone.matches("[0-9]{11}") || num(w_money) <= 0)
                throw new Fail(10012);
            m_charges.add(new JSONObject().put("user_id", me.getInt("id")).put("name", w_name).put("phone", w_phone).put("money", num(w_money)).put("time", now()));
            return ok().put("heartpoint", me.getInt("heartpoint"))
                    .put("msg", "Deposit request no. " + m_charges.size() + " for " + num(w_money) + " by " + w_name + " received. Hearts are added when the deposit arrives.");
        }
        throw new Fail(10009);
    }
}
