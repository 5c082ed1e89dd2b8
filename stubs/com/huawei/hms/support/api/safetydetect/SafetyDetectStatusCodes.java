// Stand-in for HMS SafetyDetectStatusCodes: names the status codes the local client fails with.
package com.huawei.hms.support.api.safetydetect;

public final class SafetyDetectStatusCodes {
    /**
     * Package-private in this stub, unlike the library, whose status-code constants are public.
     */
    static final int USER_DETECT_NOT_INITIALIZED = 19800;
    static final int USER_DETECT_INVALID_APPID = 19801;

    private SafetyDetectStatusCodes() {
    }

    public static String getStatusCodeString(int statusCode) {
        switch (statusCode) {
            case USER_DETECT_NOT_INITIALIZED:
                return "USER_DETECT_NOT_INITIALIZED";
            case USER_DETECT_INVALID_APPID:
                return "USER_DETECT_INVALID_APPID";
            default:
                return "Unknown status code: " + statusCode;
        }
    }
}
