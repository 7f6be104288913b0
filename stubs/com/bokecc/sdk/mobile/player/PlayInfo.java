// Stand-in for the CC-video SDK's play info, read from the playinfo reply (stubs/server serves it):
// {"response":{"result":1,            (0 = invalid request: the player refuses)
//   "resultcode":0,                   (0 = ok, else a failure reason 2/6/7/10/11 sent in the stage-10 report)
//   "upid":"<play session id>", "defaultquality":10,
//   "video":{"title":"…","url":"<cover picture URL>","status":1,"statusinfo":"正常"},   (status 1 = playable; statusinfo "转码中" = transcoding)
//   "qualities":[{"quality":10,"desc":"清晰","copies":[{"node":1,"playurl":"https://…/v.mp4?k=v"}]}]}}
// Each qualities item is read by QualityInfo; a playurl must hold a query, the player appends "&version=".
package com.bokecc.sdk.mobile.player;

import org.json.JSONException;
import org.json.JSONObject;

public class PlayInfo {

    private String name;
    private String url;
    private String upid;
    private int status;
    private int resultCode;
    private int defaultQuality;
    private int currentQuality;
    private int currentNode;

    public PlayInfo() {
    }

    public PlayInfo(JSONObject obj) throws JSONException {
        JSONObject response = obj.getJSONObject("response");
        JSONObject video = response.getJSONObject("video");
        resultCode = response.getInt("resultcode");
        upid = response.getString("upid");
        defaultQuality = response.getInt("defaultquality");
        name = video.getString("title");
        url = video.getString("url");
        status = video.getInt("status");
    }

    public String getName() {
        return name;
    }

    public String getUrl() {
        return url;
    }

    public String getUpid() {
        return upid;
    }

    public int getStatus() {
        return status;
    }

    public int getResultCode() {
        return resultCode;
    }

    public boolean isPlayable() {
        return status == 1;
    }

    public int getDefaultQuality() {
        return defaultQuality;
    }

    public void setDefaultQuality(int defaultQuality) {
        this.defaultQuality = defaultQuality;
    }

    public void setCurrentQuality(int currentQuality) {
        this.currentQuality = currentQuality;
    }

    public void setCurrentNode(int currentNode) {
        this.currentNode = currentNode;
    }
}
