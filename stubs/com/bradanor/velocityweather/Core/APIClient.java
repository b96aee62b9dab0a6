/* Stand-in for the Baron weather SDK's API client (the SDK's Core is not served): keeps the app's keys. */
package com.bradanor.velocityweather.Core;

public class APIClient {
    private static final APIClient INSTANCE = new APIClient();
    private String key;
    private String secret;

    public static APIClient getInstance() {
        return INSTANCE;
    }

    public void setKeyAndSecret(String key, String secret) {
        this.key = key;
        this.secret = secret;
    }

    public String getKey() {
        return key;
    }
}
