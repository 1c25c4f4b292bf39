/*
 * Per-IP connection statistics kept as strings and serialized to and from a flat JSON object.
 * IpResolver loads them from its store, updates the counters after each ping and saves them back.
 */
package model;

import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONStringer;

public class IpModel {
    /**
     * IpResolver uses this value as the key for store lookups and writes.
     */
    public String ip = "";
    public String priority = "0";
    public String rtt = "0";
    public String successNum = "0";
    public String errNum = "0";
    public String finallySuccessTime = "0";
    public String finallyFailTime = "0";
    //算法评分
    public float grade = 0;

    public IpModel() {

    }

    public IpModel(String ip) {
        this.ip = ip;
    }

    public static IpModel fromJson(String json) {
        if (TextUtils.isEmpty(json)) {
            return null;
        }
        JSONObject obj = null;
        try {
            obj = new JSONObject(json);
            IpModel ipModel = new IpModel();
            // optString yields an empty string for a missing key, so absent fields become ""
            // rather than the "0" defaults; fromJson returns null only for empty input or invalid
            // JSON.
            ipModel.ip = obj.optString("ip");
            ipModel.priority = obj.optString("priority");
            ipModel.rtt = obj.optString("rtt");
            ipModel.successNum = obj.optString("successNum");
            ipModel.errNum = obj.optString("errNum");
            ipModel.finallySuccessTime = obj.optString("finallySuccessTime");
            ipModel.finallyFailTime = obj.optString("finallyFailTime");
            return ipModel;
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    public String toJson() {
        JSONStringer jsonStringer = new JSONStringer();
        try {
            // Writes the seven string fields in a fixed key order. grade is not written, so it is
            // lost across serialization. Returns "{}" if the stringer fails.
            jsonStringer.object();
            jsonStringer.key("ip").value(ip);
            jsonStringer.key("priority").value(priority);
            jsonStringer.key("rtt").value(rtt);
            jsonStringer.key("successNum").value(successNum);
            jsonStringer.key("errNum").value(errNum);
            jsonStringer.key("finallySuccessTime").value(finallySuccessTime);
            jsonStringer.key("finallyFailTime").value(finallyFailTime);
            jsonStringer.endObject();
            return jsonStringer.toString();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return "{}";
    }

    @Override
    public String toString() {
        // Debug form; unlike toJson, it includes grade.
        return "IPModel{" +
                "ip='" + ip + '\'' +
                ", priority='" + priority + '\'' +
                ", rtt='" + rtt + '\'' +
                ", successNum='" + successNum + '\'' +
                ", errNum='" + errNum + '\'' +
                ", finallySuccessTime='" + finallySuccessTime + '\'' +
                ", finallyFailTime='" + finallyFailTime + '\'' +
                ", grade=" + grade +
                '}';
    }
}
