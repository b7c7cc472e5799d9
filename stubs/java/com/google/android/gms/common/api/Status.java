// Stand-in for Google Play services (not served by any registry here): a result status.
package com.google.android.gms.common.api;

public class Status {
    private final int statusCode;
    private final String message;

    public Status(int statusCode, String message) {
        this.statusCode = statusCode;
        this.message = message;
    }

    /** The status message. */
    public String b() {
        return message;
    }

    /** The status code, 0 for success. */
    public int e() {
        return statusCode;
    }

    @Override
    public String toString() {
        return "Status{statusCode=" + statusCode + ", message=" + message + "}";
    }
}
