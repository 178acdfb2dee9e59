package com.pelrevex.plugin.camera.scanner.model;

/**
 * Outcome handed to the page: a success flag, a message and optional data. fastjson writes it
 * through the getters.
 */
public class Result {

    private boolean success;
    private String errMsg;
    private Object data;

    public Result(boolean success, String errMsg) {
        this(success, errMsg, null);
    }

    public Result(boolean success, String errMsg, Object data) {
        this.success = success;
        this.errMsg = errMsg;
        this.data = data;
    }

    public boolean isSuccess() {
        return success;
    }

    public String getErrMsg() {
        return errMsg;
    }

    public Object getData() {
        return data;
    }
}
