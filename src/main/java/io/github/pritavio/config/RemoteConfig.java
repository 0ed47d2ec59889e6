/*
 * Reads string parameters from the shared app info, returning the caller's default whenever the
 * app info, its "parameters" object or the key is absent.
 */
package io.github.pritavio.config;

import org.json.JSONObject;

import io.github.pritavio.appinfo.AppInfoLoader;

/**
 * Remote parameters: the "parameters" map of the app info that AppInfoLoader keeps.
 */
public class RemoteConfig {

    public static String getString(String key, String defaultValue) {
        JSONObject appInfo = AppInfoLoader.getAppInfo();
        JSONObject parameters = appInfo == null ? null : appInfo.optJSONObject("parameters");
        if (parameters == null || !parameters.has(key)) {
            return defaultValue;
        }
        // optString converts non-string values, e.g. a JSON true becomes "true".
        return parameters.optString(key, defaultValue);
    }
}
