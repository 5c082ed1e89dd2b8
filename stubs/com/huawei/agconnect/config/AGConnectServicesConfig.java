// Stand-in for AppGallery Connect's AGConnectServicesConfig: reads values from assets/agconnect-services.json.
package com.huawei.agconnect.config;

import android.content.Context;

import org.json.JSONObject;

import java.util.Scanner;

/** A path like "client/app_id" walks the JSON objects; a missing file or key gives null. */
public class AGConnectServicesConfig {
    private final JSONObject json;

    private AGConnectServicesConfig(JSONObject json) {
        this.json = json;
    }

    public static AGConnectServicesConfig fromContext(Context context) {
        try (Scanner in = new Scanner(context.getAssets().open("agconnect-services.json"), "UTF-8")) {
            return new AGConnectServicesConfig(new JSONObject(in.useDelimiter("\\A").next()));
        } catch (Exception e) {
            return new AGConnectServicesConfig(new JSONObject());
        }
    }

    public String getString(String path) {
        JSONObject node = json;
        String[] keys = path.split("/");
        for (int i = 0; i < keys.length - 1 && node != null; i++) {
            node = node.optJSONObject(keys[i]);
        }
        return node == null || !node.has(keys[keys.length - 1]) ? null : node.optString(keys[keys.length - 1]);
    }
}
