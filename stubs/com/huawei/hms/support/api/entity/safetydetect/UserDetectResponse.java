// Stand-in for HMS SafetyDetect's UserDetectResponse: carries the user-detection token.
package com.huawei.hms.support.api.entity.safetydetect;

public class UserDetectResponse {
    private final String responseToken;

    public UserDetectResponse(String responseToken) {
        this.responseToken = responseToken;
    }

    public String getResponseToken() {
        return responseToken;
    }
}
