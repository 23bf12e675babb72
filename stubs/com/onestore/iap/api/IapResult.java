// Stand-in for the ONE store billing client's result codes.
package com.onestore.iap.api;

/**
 * Only three results exist here; the real client defines many more.
 */
public enum IapResult {
    RESULT_OK(0, "Success"),
    RESULT_USER_CANCELED(1, "Payment canceled by the user"),
    RESULT_NEED_LOGIN(10, "Login to ONE store is needed");

    private final int code;
    private final String description;

    IapResult(int code, String description) {
        this.code = code;
        this.description = description;
    }

    public int getCode() { return code; }
    public String getDescription() { return description; }
}
