/*
 * AdHttpClient sets either result or error. A null error means success, and the callbacks receive
 * the whole object.
 */
package com.braranix.hoclib.adlib.net;

/**
 * 一次请求的结果: 请求码、解析结果或错误
 */
public final class AdResponse {
    /**
     * 256 for post, or the code passed to get.
     */
    public int requestCode;
    public Object result;
    public Error error;

    public AdResponse(int requestCode) {
        this.requestCode = requestCode;
    }

    public static final class Error {
        public String message;

        public Error(String message) {
            this.message = message;
        }
    }

    public interface ResponseCallback {
        void onResult(Object data);

        void onError(Object error);
    }
}
