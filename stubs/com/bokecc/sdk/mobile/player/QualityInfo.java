// Stand-in for the CC-video SDK's quality entry, read from one "qualities" item of the playinfo reply
// (shape in PlayInfo). qualityFlag true keeps every copy as a play node, false only the first one listed.
package com.bokecc.sdk.mobile.player;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.TreeMap;

public class QualityInfo {

    private final String description;
    private final TreeMap<Integer, String> playNodes = new TreeMap<Integer, String>();

    public QualityInfo(JSONObject qualityJson, boolean qualityFlag) throws JSONException {
        description = qualityJson.getString("desc");
        JSONArray copies = qualityJson.getJSONArray("copies");
        for (int i = 0; i < copies.length(); i++) {
            JSONObject copy = copies.getJSONObject(i);
            playNodes.put(copy.getInt("node"), copy.getString("playurl"));
            if (!qualityFlag)
                break;
        }
    }

    public String getDescription() {
        return description;
    }

    public TreeMap<Integer, String> getPlayNodes() {
        return playNodes;
    }
}
