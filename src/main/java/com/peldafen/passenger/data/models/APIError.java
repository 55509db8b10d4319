/*
 * Exception for failed HTTP calls that carries error fields (code, name, message, details, status,
 * stack) next to an HTTP status code. The constructors cover three sources: raw response text, raw
 * text with a wrapped IOException, or an okhttp Response whose code becomes statusCode. The
 * setters fill the error fields afterwards. getMessage, getLocalizedMessage and toString prefer
 * those fields over the text given to the constructor.
 */
package com.peldafen.passenger.data.models;

import com.peldafen.passenger.base.Application;

import java.io.IOException;
import java.util.HashMap;

import okhttp3.Response;

public class APIError extends IOException {
    public static final String LOGIN_FAILED = "LOGIN_FAILED";
    private String code;
    private HashMap<String, Object> details;
    @Override
    public String getLocalizedMessage() {
        if (name != null && name.length() > 0) {
            return name;
        }
        return super.getLocalizedMessage();
    }

    private String message;
    private String name;
    private String nextPossibility;
    private String stack;
    private Integer status;
    /**
     * Stays 400 after the no-arg constructor; the two text constructors set -1 and the Response
     * constructor sets the HTTP code.
     */
    private Integer statusCode = 400;
    private String responseString;
    private Response response;

    public APIError() {}

    public APIError(
            String content,
            Response response
    ) {
        super(content);
        this.responseString = content;
        this.statusCode = -1;
    }

    public APIError(
            String content,
            IOException exception
    ) {
        super(content, exception);
        this.responseString = content;
        this.statusCode = -1;
    }

    public APIError(Response response) {
        // Passes no text to super, so getMessage gives null until setMessage stores a message.
        super();
        this.response = response;
        this.statusCode = response.code();
    }

    public String getCode() {
        return code;
    }

    public HashMap<String, Object> getDetails() {
        return details;
    }

    @Override
    public String getMessage() {
        // The field set through setMessage, else the text passed to the constructor.
        return message != null ? message : super.getMessage();
    }

    public String getName() {
        return name;
    }

    public String getNextPossibility() {
        return nextPossibility;
    }

    public String getStack() {
        return stack;
    }

    @Override
    public StackTraceElement[] getStackTrace() {
        // When there is a cause, its trace is shown instead of the place where this wrapper was
        // created.
        if (getCause() != null && getCause().getStackTrace() != null) {
            return getCause().getStackTrace();
        } else {
            return super.getStackTrace();
        }
    }

    public Integer getStatus() {
        return status;
    }

    public Integer getStatusCode() {
        return statusCode;
    }

    /**
     * Case-insensitive match; false when the argument is null, and also when this error has no
     * code, since equalsIgnoreCase(null) is false.
     */
    public boolean hasCode(String code) {
        return code != null && code.equalsIgnoreCase(this.code);
    }

    public void setCode(String code) {
        this.code = code;
    }

    public void setDetails(HashMap<String, Object> details) {
        this.details = details;
    }

    public void setMessage(String message) {
        // Text containing this phrase is swapped for the app's failed_to_connect string resource,
        // which needs Application's shared instance to exist when setMessage runs.
        if (message != null && message.contains("Failed to connect to")) {
            this.message = Application.getSharedInstance().getString("failed_to_connect");
        } else {
            this.message = message;
        }
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setNextPossibility(String nextPossibility) {
        this.nextPossibility = nextPossibility;
    }

    public void setStack(String stack) {
        this.stack = stack;
    }

    public void setStatus(Integer status) {
        this.status = status;
    }

    public void setStatusCode(Integer statusCode) {
        this.statusCode = statusCode;
    }

    @Override
    public String toString() {
        // Joins name and the message field with no separator: name "E" and message "x" give "Ex".
        if (name != null && name.length() > 0) {
            return name + message;
        }
        return super.toString();
    }
}
