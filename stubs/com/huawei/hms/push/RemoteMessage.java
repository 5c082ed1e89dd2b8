// Stand-in for HMS Push's RemoteMessage: a pushed message whose data payload is one string.
package com.huawei.hms.push;

public class RemoteMessage {
    private final String data;

    public RemoteMessage(String data) {
        this.data = data;
    }

    public String getData() {
        return data;
    }
}
