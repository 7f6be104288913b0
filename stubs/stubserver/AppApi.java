/*
 * Stands in for the app's server endpoints https://api.exam-app.example/app=hszgks.<name> and
 * adr_version=hszgks (net/TiKuApi): accounts with SMS codes (written to the log), tokens, profiles,
 * the question bank, news, video lists and the community feed. The licence checks always refuse.
 */
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

class AppApi {
    private static final SecureRandom random = new SecureRandom();
    static JsonObject data;
    private static Map<String, User> users;
    private static Map<String, String> codes;   // username -> SMS code
    private static Map<String, String> tokens;  // token -> username
    private static List<Tweet> tweets;          // newest first
    private static Map<Long, JsonObject> questions; // identifier -> question
    private static Map<Long, String> setOf;     // identifier -> abbreviate of its set
    private static long nextTweetId;

    static class User {
        String id, username, password, name = "", age = "", sex = "", header_url = "", mood = "";
    }

    static class Comment {
        String author, text, created_at;
    }

    static class Tweet {
        long id;
        String author, text, created_at;
        List<String> pics = new ArrayList<>();
        Set<String> likes = new HashSet<>();
        List<Comment> comments = new ArrayList<>();
    }

    static synchronized void load() throws IOException {
        data = JsonParser.parseString(new String(Files.readAllBytes(Paths.get("stubs/data/data.json")),
                StandardCharsets.UTF_8)).getAsJsonObject();
        users = new HashMap<>();
        for (User u : StubServer.gson.fromJson(data.get("users"), User[].class)) {
            users.put(u.username, u);
        }
        codes = new HashMap<>();
        tokens = new HashMap<>();
        tweets = new ArrayList<>(Arrays.asList(StubServer.gson.fromJson(data.get("tweets"), Tweet[].class)));
        tweets.sort((a, b) -> Long.compare(b.id, a.id));
        nextTweetId = tweets.isEmpty() ? 1 : tweets.get(0).id + 1;
        questions = new HashMap<>();
        setOf = new HashMap<>();
        for (Map.Entry<String, JsonElement> set : data.getAsJsonObject("questions").entrySet()) {
            for (JsonElement e : set.getValue().getAsJsonArray()) {
                JsonObject q = e.getAsJsonObject();
                defaults(q);
                questions.put(q.get("identifier").getAsLong(), q);
                setOf.put(q.get("identifier").getAsLong(), set.getKey());
            }
        }
        count(data.getAsJsonArray("directories"));
    }

    private static void defaults(JsonObject q) {
        String[][] values = {{"content_type", "1"}, {"analysis", ""}, {"collect", "0"}, {"frequency", "0"}, {"accuracy", "0"}};
        for (String[] v : values) {
            if (!q.has(v[0])) {
                q.addProperty(v[0], v[1]);
            }
        }
        if (q.has("subjs")) {
            for (JsonElement sub : q.getAsJsonArray("subjs")) {
                defaults(sub.getAsJsonObject());
            }
        }
    }

    /** subdirlen: number of children, or of questions for a question set. */
    private static void count(JsonArray dirs) {
        for (JsonElement e : dirs) {
            JsonObject d = e.getAsJsonObject();
            if (d.has("items")) {
                count(d.getAsJsonArray("items"));
                d.addProperty("subdirlen", String.valueOf(d.getAsJsonArray("items").size()));
            } else {
                JsonArray qs = data.getAsJsonObject("questions").getAsJsonArray(d.get("abbreviate").getAsString());
                d.addProperty("subdirlen", String.valueOf(qs == null ? 0 : qs.size()));
            }
        }
    }

    static Object version() {
        JsonObject v = data.getAsJsonObject("version").deepCopy();
        v.addProperty("resultcode", 200);
        return v;
    }

    static synchronized void handle(StubServer.Req r, String name) throws IOException {
        Map<String, String> p = r.p;
        switch (name) {
            case "user_login": {
                User u = users.get(p.get("username"));
                if (u == null || !u.password.equals(p.get("password"))) {
                    fail(r, "400", "用户名或密码错误");
                    return;
                }
                String token = UUID.randomUUID().toString().replace("-", "");
                tokens.put(token, u.username);
                JsonObject o = StubServer.gson.toJsonTree(u).getAsJsonObject();
                o.remove("password");
                o.addProperty("phone", u.username);
                o.addProperty("token", token);
                ok(r, o);
                return;
            }
            case "verifycode": {
                String phone = p.get("username");
                if (phone == null || phone.isEmpty()) {
                    fail(r, "400", "请输入手机号");
                    return;
                }
                String code = codes.computeIfAbsent(phone, k -> String.format("%06d", random.nextInt(1000000)));
                StubServer.log("SMS code for " + phone + ": " + code);
                ok(r, "验证码已发送");
                return;
            }
            case "user_register":
            case "replace_password": {
                String phone = p.get("username");
                User u = users.get(phone);
                String code = codes.get(phone);
                if (code == null || !code.equals(p.get("verifycode"))) {
                    fail(r, "400", "验证码错误");
                } else if (name.equals("user_register") && u != null) {
                    fail(r, "400", "该手机号已注册");
                } else if (name.equals("replace_password") && u == null) {
                    fail(r, "400", "该手机号未注册");
                } else {
                    if (u == null) {
                        u = new User();
                        u.id = String.valueOf(users.size() + 1);
                        u.username = phone;
                        users.put(phone, u);
                    }
                    u.password = p.get("password");
                    codes.remove(phone);
                    ok(r, name.equals("user_register") ? "注册成功" : "密码修改成功");
                }
                return;
            }
            case "register_invite_code":
                fail(r, "403", "激活码无效");
                return;
            case "verifyequipment":
            case "video_data":
                fail(r, "403", "本设备未激活，无法观看或下载视频");
                return;
            case "statistics":
                System.out.println("statistics: " + p.get("id"));
                ok(r, "ok");
                return;
            case "appnews": {
                int num = (int) num(p.get("num"), 7);
                int page = (int) num(p.get("page"), 0);
                JsonObject o = new JsonObject();
                if (page == 0) {
                    o.add("banners", data.get("banners"));
                }
                o.add("news", page(data.getAsJsonArray("news"), page * num, num));
                ok(r, o);
                return;
            }
            case "select_v_l":
                ok(r, data.get("videodirs"));
                return;
            case "video": {
                JsonArray list = new JsonArray();
                for (Map.Entry<String, JsonElement> type : data.getAsJsonObject("videos").entrySet()) {
                    for (JsonElement e : type.getValue().getAsJsonArray()) {
                        JsonObject v = e.getAsJsonObject(), m = new JsonObject();
                        m.add("title", v.get("videoname"));
                        m.add("pic", v.get("large_image"));
                        m.add("videoid", v.get("videouri"));
                        list.add(m);
                    }
                }
                ok(r, list);
                return;
            }
            default:
        }
        User u = tokens.containsKey(p.get("token")) ? users.get(tokens.get(p.get("token"))) : null;
        if (u == null && !(name.equals("tweet") && p.get("token") == null)) {
            fail(r, "900011", "登录已过期，请重新登录");
            return;
        }
        switch (name) {
            case "user_info":
                u.name = p.getOrDefault("name", u.name);
                u.age = p.getOrDefault("age", u.age);
                u.sex = p.getOrDefault("sex", u.sex);
                u.mood = p.getOrDefault("mood", u.mood);
                if (r.files.containsKey("inputfile")) {
                    u.header_url = StubServer.store(r.files.get("inputfile"));
                }
                ok(r, u.header_url);
                break;
            case "zy_subj":
                subjects(r);
                break;
            case "update_subj":
                updateSubject(r);
                break;
            case "top_collect":
            case "top_wrong": {
                List<JsonObject> all = new ArrayList<>();
                for (Map.Entry<Long, JsonObject> e : questions.entrySet()) {
                    JsonObject q = e.getValue().deepCopy();
                    String set = setOf.get(e.getKey());
                    q.addProperty("parentAbb", set.substring(set.lastIndexOf('_') + 1));
                    all.add(q);
                }
                if (name.equals("top_collect")) {
                    all.sort((a, b) -> Integer.compare(b.get("collect").getAsInt(), a.get("collect").getAsInt()));
                } else {
                    all.sort((a, b) -> Double.compare(a.get("accuracy").getAsDouble(), b.get("accuracy").getAsDouble()));
                }
                ok(r, all.subList(0, Math.min(10, all.size())));
                break;
            }
            case "selectVideo": {
                JsonArray list = data.getAsJsonObject("videos").getAsJsonArray(p.get("typename"));
                int num = (int) num(p.get("num"), 7);
                ok(r, list == null ? new JsonArray() : page(list, (int) num(p.get("page"), 0) * num, num));
                break;
            }
            case "tweet":
            case "user_tweet": {
                long before = num(p.get("id"), 0);
                JsonArray list = new JsonArray();
                for (Tweet t : tweets) {
                    if ((before == 0 || t.id < before) && list.size() < num(p.get("num"), 7)
                            && (name.equals("tweet") || t.author.equals(p.get("username"))
                            || user(t.author).get("screen_name").getAsString().equals(p.get("username")))) {
                        list.add(status(t, u));
                    }
                }
                JsonObject o = new JsonObject();
                o.add("statuses", list);
                ok(r, o);
                break;
            }
            case "send_tweet": {
                Tweet t = new Tweet();
                t.id = nextTweetId++;
                t.author = u.username;
                t.text = p.getOrDefault("text", "");
                t.created_at = String.valueOf(System.currentTimeMillis() / 1000);
                for (StubServer.Upload f : r.files.values()) {
                    t.pics.add(StubServer.store(f));
                }
                tweets.add(0, t);
                ok(r, "发布成功");
                break;
            }
            case "comment_tweet":
            case "attitudes_tweet":
            case "rmtweet": {
                Tweet t = null;
                for (Tweet each : tweets) {
                    if (String.valueOf(each.id).equals(p.get("id"))) {
                        t = each;
                    }
                }
                if (t == null) {
                    fail(r, "400", "该微博不存在");
                } else if (name.equals("comment_tweet")) {
                    Comment c = new Comment();
                    c.author = u.username;
                    c.text = p.getOrDefault("comments", "");
                    c.created_at = String.valueOf(System.currentTimeMillis() / 1000);
                    t.comments.add(0, c);
                    ok(r, "评论成功");
                } else if (name.equals("attitudes_tweet")) {
                    if (p.containsKey("rm")) {
                        t.likes.remove(u.username);
                    } else {
                        t.likes.add(u.username);
                    }
                    ok(r, "操作成功");
                } else if (name.equals("rmtweet") && t.author.equals(u.username)) {
                    tweets.remove(t);
                    ok(r, "删除成功");
                } else {
                    fail(r, "400", "只能删除自己的微博");
                }
                break;
            }
            default:
                StubServer.send(r.ex, 404, "text/plain", new byte[0]);
        }
    }

    /** .zy_subj: questions of a set (subjtype 6), else a directory by id ("j") or abbreviate ("f", "d"), else the whole tree. */
    private static void subjects(StubServer.Req r) throws IOException {
        Map<String, String> p = r.p;
        if ("6".equals(p.get("subjtype"))) {
            JsonArray qs = data.getAsJsonObject("questions").getAsJsonArray(p.get("abbreviate"));
            JsonObject o = new JsonObject();
            o.add("subjs", qs == null ? new JsonArray() : qs);
            ok(r, o);
            return;
        }
        JsonObject root = new JsonObject();
        root.add("items", data.get("directories"));
        String sel = p.get("selecttype");
        JsonObject d = "j".equals(sel) ? find(root, "id", p.get("id"))
                : "f".equals(sel) || "d".equals(sel) ? find(root, "abbreviate", p.get("abbreviate")) : root;
        if (d == null) {
            fail(r, "400", "目录不存在");
        } else {
            ok(r, d);
        }
    }

    private static JsonObject find(JsonObject dir, String key, String value) {
        if (dir.has(key) && dir.get(key).getAsString().equals(value)) {
            return dir;
        }
        if (dir.has("items")) {
            for (JsonElement e : dir.getAsJsonArray("items")) {
                JsonObject found = find(e.getAsJsonObject(), key, value);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * .update_subj: status "d" (question gone), "u" (newer in the data than the client's update_date,
     * sent in update) or "n"; with last=1 the later questions of its type (newsubject); the question
     * types named by emptytypes (nexttype) or first (beforetype).
     */
    private static void updateSubject(StubServer.Req r) throws IOException {
        Map<String, String> p = r.p;
        long id = num(p.get("identifier"), -1);
        JsonObject q = questions.get(id);
        JsonObject o = new JsonObject();
        if (q == null) {
            o.addProperty("status", "d");
            ok(r, o);
            return;
        }
        String set = setOf.get(id);
        if (q.get("update_date").getAsLong() > num(p.get("update_date"), 0)) {
            o.addProperty("status", "u");
            JsonArray update = new JsonArray();
            update.add(q);
            o.add("update", update);
        } else {
            o.addProperty("status", "n");
        }
        if ("1".equals(p.get("last"))) {
            JsonArray later = new JsonArray();
            for (JsonElement e : data.getAsJsonObject("questions").getAsJsonArray(set)) {
                JsonObject other = e.getAsJsonObject();
                if (other.get("type").equals(q.get("type")) && other.get("identifier").getAsLong() > id) {
                    later.add(other);
                }
            }
            if (later.size() > 0) {
                o.add("newsubject", later);
            }
        }
        o.add("nexttype", byTypes(set, p.get("emptytypes")));
        o.add("beforetype", byTypes(set, p.get("first")));
        ok(r, o);
    }

    /** NewSubj {"type1":[…],…} for the types in "2_3", or null when the set has none of them. */
    private static JsonObject byTypes(String set, String types) {
        if (types == null) {
            return null;
        }
        JsonObject o = new JsonObject();
        for (String type : types.split("_")) {
            JsonArray list = new JsonArray();
            for (JsonElement e : data.getAsJsonObject("questions").getAsJsonArray(set)) {
                if (e.getAsJsonObject().get("type").getAsString().equals(type)) {
                    list.add(e);
                }
            }
            if (list.size() > 0) {
                o.add("type" + type, list);
            }
        }
        return o.size() == 0 ? null : o;
    }

    private static JsonObject status(Tweet t, User viewer) {
        JsonObject o = new JsonObject();
        o.addProperty("id", String.valueOf(t.id));
        o.addProperty("author", t.author);
        o.addProperty("text", t.text);
        o.addProperty("created_at", t.created_at);
        o.addProperty("attitudes_count", t.likes.size());
        o.addProperty("comments_count", t.comments.size());
        o.addProperty("attitudes_status", viewer != null && t.likes.contains(viewer.username) ? 1 : 0);
        o.add("user", user(t.author));
        JsonArray pics = new JsonArray();
        for (String url : t.pics) {
            JsonObject size = new JsonObject(), pic = new JsonObject();
            size.addProperty("url", url);
            pic.add("bmiddle", size);
            pic.add("original", size);
            pics.add(pic);
        }
        o.add("pics", pics);
        JsonArray comments = new JsonArray();
        for (Comment c : t.comments) {
            JsonObject co = user(c.author);
            co.remove("id");
            co.remove("avatar_hd");
            co.addProperty("text", c.text);
            co.addProperty("created_at", c.created_at);
            comments.add(co);
        }
        o.add("comments", comments);
        return o;
    }

    private static JsonObject user(String username) {
        User u = users.get(username);
        JsonObject o = new JsonObject();
        o.addProperty("id", u.id);
        o.addProperty("screen_name", u.name.isEmpty() ? u.username : u.name);
        o.addProperty("avatar_large", u.header_url);
        o.addProperty("avatar_hd", u.header_url);
        return o;
    }

    private static JsonArray page(JsonArray all, int from, int num) {
        JsonArray part = new JsonArray();
        for (int i = Math.max(from, 0); i < all.size() && i < from + num; i++) {
            part.add(all.get(i));
        }
        return part;
    }

    private static long num(String s, long def) {
        try {
            return Long.parseLong(s);
        } catch (NumberFormatException e) {
            return def;
        }
    }

    private static void ok(StubServer.Req r, Object result) throws IOException {
        reply(r, "200", result);
    }

    private static void fail(StubServer.Req r, String code, String message) throws IOException {
        reply(r, code, message);
    }

    private static void reply(StubServer.Req r, String code, Object result) throws IOException {
        Map<String, Object> body = new LinkedHashMap<>();
        body.put("resultcode", code);
        body.put("result", result);
        StubServer.json(r.ex, body);
    }
}
