// Stand-in for React Native's PromiseImpl: keeps what it was resolved or rejected with.
package com.facebook.react.bridge;

public class PromiseImpl implements Promise {
    private boolean settled;
    private Object value;
    private String code;
    private String message;

    @Override
    public void resolve(Object value) {
        settle(null, null, value);
    }

    @Override
    public void reject(String code, String message) {
        settle(code, message, null);
    }

    @Override
    public void reject(String code, Throwable throwable) {
        settle(code, throwable.getMessage(), null);
    }

    private void settle(String code, String message, Object value) {
        if (settled) return;
        settled = true;
        this.code = code;
        this.message = message;
        this.value = value;
    }

    public boolean isSettled() {
        return settled;
    }

    public Object getValue() {
        return value;
    }

    /** The reject code, or null when resolved or still pending. */
    public String getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }
}
