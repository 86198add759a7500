package com.brivitor.earthquakewarning.http.subscriber;

/**
 * The reply of every API call, filled by Gson from the JSON keys code, msg, message and data.
 * code follows the HTTP status codes, so any 2xx code is a success.
 */
public class Response<T> {
    private int code;
    private String msg;
    private String message;
    private T data;

    public boolean isSuccess() {
        return code >= 200 && code < 300;
    }

    public int getCode() {
        return code;
    }

    public String getMsg() {
        return msg;
    }

    public String getMessage() {
        return message;
    }

    public T getData() {
        return data;
    }
}
