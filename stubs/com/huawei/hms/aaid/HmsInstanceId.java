// Stand-in for HMS HmsInstanceId: a push token made locally (random UUID) and kept until deleted.
package com.huawei.hms.aaid;

import android.content.Context;
import android.content.SharedPreferences;

import com.huawei.hms.common.ApiException;

import java.util.UUID;

/** One token per app id and scope, stored in SharedPreferences; an empty app id fails. */
public class HmsInstanceId {
    private final SharedPreferences prefs;

    private HmsInstanceId(Context context) {
        prefs = context.getSharedPreferences("hms_instance_id", Context.MODE_PRIVATE);
    }

    public static HmsInstanceId getInstance(Context context) {
        return new HmsInstanceId(context);
    }

    public String getToken(String appId, String scope) throws ApiException {
        String key = key(appId, scope);
        String token = prefs.getString(key, null);
        if (token == null) {
            token = UUID.randomUUID().toString().replace("-", "");
            prefs.edit().putString(key, token).apply();
        }
        return token;
    }

    public void deleteToken(String appId, String scope) throws ApiException {
        prefs.edit().remove(key(appId, scope)).apply();
    }

    private static String key(String appId, String scope) throws ApiException {
        if (appId == null || appId.isEmpty()) {
            throw new ApiException(907135000, "Missing app id");
        }
        return appId + "/" + scope;
    }
}
