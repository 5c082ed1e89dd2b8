// Stand-in for the HMS SafetyDetectClient: user detection answered locally with a random token.
package com.huawei.hms.support.api.safetydetect;

import com.huawei.hmf.tasks.Task;
import com.huawei.hms.common.ApiException;
import com.huawei.hms.support.api.entity.safetydetect.UserDetectResponse;

import java.util.UUID;

/** Detection needs initUserDetect first (until shutdownUserDetect) and a non-empty app id. */
public class SafetyDetectClient {
    private static boolean initialised;

    SafetyDetectClient() {
    }

    public Task<Void> initUserDetect() {
        initialised = true;
        return Task.forResult(null);
    }

    public Task<UserDetectResponse> userDetection(String appId) {
        if (!initialised) {
            return Task.forException(new ApiException(SafetyDetectStatusCodes.USER_DETECT_NOT_INITIALIZED,
                    "initUserDetect was not called"));
        }
        if (appId == null || appId.isEmpty()) {
            return Task.forException(new ApiException(SafetyDetectStatusCodes.USER_DETECT_INVALID_APPID,
                    "Empty app id"));
        }
        return Task.forResult(new UserDetectResponse(UUID.randomUUID().toString()));
    }

    public Task<Void> shutdownUserDetect() {
        initialised = false;
        return Task.forResult(null);
    }
}
