/*
 * Fields shared by the server replies that Gson parses. JSON keys match the snake_case field
 * names, and isSuccess turns a missing success into false.
 */
package com.drabeza.freezone.bean;

public class CommonBean {
    protected Boolean success = null;
    protected String error = null;
    protected String error_description = null;
    protected double ms = 0;

    public boolean isSuccess() {
        return success==null? false : success;
    }

    public void setSuccess(Boolean success) {
        this.success = success;
    }

    public String getError() {
        return error;
    }

    public String getError_description() {
        return error_description;
    }

    public double getMs() {
        return ms;
    }
}
