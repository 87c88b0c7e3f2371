/*
 * Builds endpoint URLs by appending a fixed path to the base, which is read again on every call,
 * and keeps one process-wide token whose setter and getter synchronize on the class.
 */
package io.repro.android;

/**
 * Where the Repro API is. Its base URL is the system property "io.repro.android.api_url".
 */
public class ApiConfig {

    public static final String API_URL_PROPERTY = "io.repro.android.api_url";

    public static final ApiConfig instance = new ApiConfig();

    private static String token;

    static synchronized void setToken(String token) {
        ApiConfig.token = token;
    }

    public static synchronized String getToken() {
        return token;
    }

    private String getBaseUrl() {
        // If the property is unset, the base is empty, so getMessageUrl returns just "/message".
        return System.getProperty(API_URL_PROPERTY, "");
    }

    public String getMessageUrl() {
        return getBaseUrl() + "/message";
    }

    String getInAppMessagesUrl() {
        return getBaseUrl() + "/in_app_messages";
    }
}
