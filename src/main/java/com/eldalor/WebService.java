/*
 * RestClient subclass for SERVER_URL. Each request method adds its parameters, then runs execute,
 * which appends the auth token when it is not empty. It then returns getResponse. Exceptions from
 * execute are printed and swallowed, so callers see only what getResponse returns; SplashScreen
 * treats null as a failure.
 */
package com.eldalor;

import java.util.ArrayList;
import java.util.Locale;

import org.apache.http.NameValuePair;

public class WebService extends RestClient {

    public static String SERVER_URL = "https://api.service.example/";

    Locale locale;

    public WebService() {
        super(SERVER_URL);
        locale = Locale.getDefault();
    }

    @Override
    public void execute() throws Exception {
        String auth = Info.getInstance().getAuthToken();
        // The auth parameter is added after the caller's parameters and only when the token is not
        // empty.
        if(!auth.equals(""))
            addParam("auth", auth);
        super.execute();
    }

    public String getDefaultProfiles() {
        addParam("action", "download");
        try {
            execute();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return getResponse();
    }

    public String getProfile(int id) {
        addParam("action", "download");
        addParam("profile", String.valueOf(id));
        try {
            execute();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return getResponse();
    }

    public String getLanguages() {
        addParam("action", "languages");
        try {
            execute();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return getResponse();
    }

    /**
     * Sends a caller-built parameter list through setParams instead of fixed actions.
     */
    public String get(ArrayList<NameValuePair> params) {
        this.setParams(params);
        try {
            execute();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return getResponse();
    }
}
