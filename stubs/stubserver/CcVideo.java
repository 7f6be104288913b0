/*
 * Stands in for the CC-video hosts the player and the download service call: the server time and the
 * signed play info at p.bokecc.com, the media files at express.play.bokecc.com/<userid>/<videoid>.mp4
 * (every video is stubs/data/files/video.mp4) and the play reports of m-flare/m-click.bokecc.com
 * (accepted and logged). The account and its API key are "cc" in stubs/data/data.json.
 */
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.File;
import java.io.IOException;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Map;
import java.util.UUID;

class CcVideo {

    static void handle(StubServer.Req r) throws IOException {
        JsonObject cc = AppApi.data.getAsJsonObject("cc");
        String userId = cc.get("userid").getAsString();
        if (r.path.equals("/servlet/app/time")) {
            StubServer.send(r.ex, 200, "text/plain", String.valueOf(System.currentTimeMillis()).getBytes(StandardCharsets.UTF_8));
        } else if (r.path.equals("/servlet/app/playinfo")) {
            String query = r.ex.getRequestURI().getRawQuery();
            int i = query == null ? -1 : query.lastIndexOf("&hash=");
            JsonObject video = video(r.p.get("videoid"));
            JsonObject response = new JsonObject();
            if (i < 0 || !md5(query.substring(0, i) + "&salt=" + cc.get("apikey").getAsString()).equals(query.substring(i + 6))) {
                response.addProperty("result", 0);
                response.addProperty("message", "签名错误");
            } else if (video == null || !userId.equals(r.p.get("userid"))) {
                response.addProperty("result", 0);
                response.addProperty("message", "视频不存在");
            } else {
                playInfo(response, video, userId);
            }
            JsonObject root = new JsonObject();
            root.add("response", response);
            StubServer.json(r.ex, root);
        } else if (r.host.equals("express.play.bokecc.com") && r.path.equals("/" + userId + "/" + videoId(r.path) + ".mp4")
                && video(videoId(r.path)) != null) {
            StubServer.file(r.ex, new File(StubServer.FILES, "video.mp4"));
        } else if (r.host.startsWith("m-flare.") || r.host.startsWith("m-click.")) {
            System.out.println("cc report " + r.host + r.path + "?" + r.ex.getRequestURI().getRawQuery());
            StubServer.send(r.ex, 200, "text/plain", "ok".getBytes(StandardCharsets.UTF_8));
        } else {
            StubServer.send(r.ex, 404, "text/plain", new byte[0]);
        }
    }

    private static void playInfo(JsonObject response, JsonObject video, String userId) {
        response.addProperty("result", 1);
        response.addProperty("resultcode", 0);
        response.addProperty("upid", UUID.randomUUID().toString());
        response.addProperty("defaultquality", 10);
        JsonObject videoInfo = new JsonObject();
        videoInfo.add("title", video.get("videoname"));
        videoInfo.add("url", video.get("large_image"));
        videoInfo.addProperty("status", 1);
        videoInfo.addProperty("statusinfo", "正常");
        response.add("video", videoInfo);
        JsonArray qualities = new JsonArray();
        String[] names = {"清晰", "高清"};
        for (int q = 0; q < names.length; q++) {
            JsonObject copy = new JsonObject(), quality = new JsonObject();
            copy.addProperty("node", 1);
            copy.addProperty("playurl", "https://express.play.bokecc.com/" + userId + "/"
                    + video.get("videouri").getAsString() + ".mp4?quality=" + (q + 1) * 10);
            JsonArray copies = new JsonArray();
            copies.add(copy);
            quality.addProperty("quality", (q + 1) * 10);
            quality.addProperty("desc", names[q]);
            quality.add("copies", copies);
            qualities.add(quality);
        }
        response.add("qualities", qualities);
    }

    private static String videoId(String path) {
        return path.substring(path.lastIndexOf('/') + 1).replaceFirst("\\.mp4$", "");
    }

    private static JsonObject video(String id) {
        for (Map.Entry<String, JsonElement> type : AppApi.data.getAsJsonObject("videos").entrySet()) {
            for (JsonElement e : type.getValue().getAsJsonArray()) {
                if (e.getAsJsonObject().get("videouri").getAsString().equals(id)) {
                    return e.getAsJsonObject();
                }
            }
        }
        return null;
    }

    private static String md5(String s) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8));
            return String.format("%032x", new BigInteger(1, digest));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
