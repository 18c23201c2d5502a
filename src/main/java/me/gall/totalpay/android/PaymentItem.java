/*
 * Builds one immutable billing point from a JSON object and exposes its fields read-only. The
 * constructor is the only place any value is set, and params is filled once from the nested object
 * and is afterwards only queried through getParam and containsKey.
 */
package me.gall.totalpay.android;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One billing point of totalpay.conf: {"id", "type", "mode", "carrier", "price" (fen),
 * "repeatable", "remark", "params": {key: value}}.
 */
public class PaymentItem {

    private final String id;
    private final String type;
    private final int mode;
    private final int carrier;
    private final int price;
    private final boolean repeatable;
    private final String remark;
    private final Map<String, String> params = new HashMap<String, String>();

    /**
     * "id" and "type" are required, so a missing one makes getString throw JSONException and no
     * item is built. Every other field falls back to a default: an object with only id and type
     * gives mode 0, carrier 0 (SdkUtils.CARRIER_UNKNOWN), price 0, repeatable true and an empty
     * remark.
     */
    public PaymentItem(JSONObject json) throws JSONException {
        id = json.getString("id");
        type = json.getString("type");
        mode = json.optInt("mode", 0);
        carrier = json.optInt("carrier", 0);
        price = json.optInt("price", 0);
        repeatable = json.optBoolean("repeatable", true);
        remark = json.optString("remark", "");
        // An absent or non-object "params" leaves the map empty, so getParam then returns null and
        // containsKey false for every key.
        JSONObject values = json.optJSONObject("params");
        if (values != null) {
            for (Iterator<String> keys = values.keys(); keys.hasNext(); ) {
                String key = keys.next();
                params.put(key, values.getString(key));
            }
        }
    }

    public boolean isRepeatable() {
        return repeatable;
    }

    public String getId() {
        return id;
    }

    public int getMode() {
        return mode;
    }

    public int getCarrier() {
        return carrier;
    }

    public String getType() {
        return type;
    }

    public int getPrice() {
        return price;
    }

    public String getRemark() {
        return remark;
    }

    public String getParam(String key) {
        return params.get(key);
    }

    public boolean containsKey(String key) {
        return params.containsKey(key);
    }
}
