// Stand-in for the CC-video SDK's error codes (handed to the player's error listener as "what").
package com.bokecc.sdk.mobile.exception;

public enum ErrorCode {
    PROCESS_FAIL(201),
    NETWORK_ERROR(202),
    INVALID_REQUEST(203);

    private final int value;

    ErrorCode(int value) {
        this.value = value;
    }

    public int Value() {
        return value;
    }
}
