/*
 * Runs a token-based paywall login over OkHttp in three steps. getAuthenticateUrl gives the login
 * page, and processResponseForAuthorization takes the redirect URL that carries a code. It trades
 * the code for an access token, checks access with that token, and stores the granted user through
 * a file-backed user store. All requests go to an https base URL built from the configured host,
 * and Gson reads the responses. The store, clock and config are shared by login, lookup and
 * logout. The constructor drops a stored user that has no auth token.
 */
package com.obdaro.paywall.support.vx;

import com.obdaro.paywall.AuthData;
import com.obdaro.paywall.AuthenticationService;
import com.obdaro.paywall.PaywallAuthorization;
import com.obdaro.paywall.PaywallUser;
import com.obdaro.paywall.auth.TokenAuthenticationService;
import com.obdaro.paywall.internal.PaywallAuthData;
import com.obdaro.paywall.internal.UserStore;
import com.obdaro.paywall.internal.Utils;
import com.obdaro.time.Clock;
import com.google.common.base.Optional;
import com.google.gson.Gson;

import java.io.File;
import java.io.IOException;

import okhttp3.Call;
import okhttp3.FormBody;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class PianoVxService implements TokenAuthenticationService {

    private static final String AUTH_HEADER_FORMAT = "Basic %s";
    /**
     * Sent as redirect_uri both in the login URL and in the code exchange. In OAuth the exchange
     * must repeat the redirect_uri used for the login.
     */
    private static final String REDIRECT_URI_STRING = "https://www.redirect-host.example";
    private static final String REDIRECT_HOST_STRING = "www.redirect-host.example";
    /**
     * Name of the query parameter in the redirect URL that holds the authorization code.
     */
    private static final String REDIRECT_PARAMETER_TOKEN_KEY = "code";

    /**
     * Scheme and configured host only. Each request adds its own path segments to it.
     */
    private final HttpUrl baseUrl;
    private final Gson gson = new Gson();

    private OkHttpClient network;
    private Clock clock;
    private ConfigData configData;
    private UserStore userStore;

    public PianoVxService(ConfigData configData, File privatePrefsFolder, Clock clock, OkHttpClient network) {
        this.configData = configData;
        this.userStore = new PianoVxUserStore(privatePrefsFolder);
        this.clock = clock;
        this.network = network;

        HttpUrl.Builder urlBuilder = new HttpUrl.Builder();
        urlBuilder.scheme("https");
        urlBuilder.host(configData.getHost());
        baseUrl = urlBuilder.build();

        // A stored user without an auth token is not usable, so log out
        final Optional<PaywallUser> userOptional = userStore.getActiveUser(clock, configData.getLoginValidDurationDays());
        // The store was created just above as the inner store, which reads users as User, so the
        // cast matches what it returns. A null or empty token both count as missing.
        if (userOptional.isPresent() && (((User) userOptional.get()).getAuthToken() == null || "".equals(((User) userOptional.get()).getAuthToken()))) {
            logout();
        }
    }

    private static HttpUrl getHttpUrlForAuthenticate(HttpUrl baseUrl) {
        return baseUrl.newBuilder()
                .addPathSegment("api")
                .addPathSegment("v3")
                .addPathSegment("oauth")
                .addPathSegment("authToken")
                .build();
    }

    /**
     * Form fields for exchanging an authorization code: client credentials, the code, the grant
     * type and the same redirect URI used at login.
     */
    private static RequestBody getBodyForAuthenticatePost(ConfigData configData, String code) {
        return new FormBody.Builder()
                .add("client_id", configData.getClientId())
                .add("client_secret", configData.getClientSecret())
                .add("code", code)
                .add("grant_type", "authorization_code")
                .add("redirect_uri", REDIRECT_URI_STRING)
                .build();
    }

    /**
     * Access check URL with rid set to the configured resource id and aid set to the client id.
     */
    private static HttpUrl getHttpUrlForTokenAuthorization(HttpUrl baseUrl, String rid, String aid) {
        final HttpUrl addedPaths = baseUrl.newBuilder()
                .addPathSegment("api")
                .addPathSegment("v3")
                .addPathSegment("access")
                .addPathSegment("check")
                .addQueryParameter("rid", rid)
                .addQueryParameter("aid", aid)
                .build();
        return addedPaths;
    }

    /**
     * Takes the code parameter from the redirect URL and passes it on.
     */
    private Optional<TokenData> authenticateWithUrl(String url) throws IOException {
        final HttpUrl httpUrl = HttpUrl.parse(url);
        final String code = httpUrl.queryParameter(REDIRECT_PARAMETER_TOKEN_KEY);
        return authenticateWithCode(code);
    }

    /**
     * POSTs the form to /api/v3/oauth/authToken and runs the call synchronously on the calling
     * thread. The result is present only when the status is below 400 and the parsed TokenData has
     * code 0. Any other status or code gives absent, and I/O errors are thrown to the caller.
     */
    private Optional<TokenData> authenticateWithCode(String code) throws IOException {
        final RequestBody formBody = getBodyForAuthenticatePost(configData, code);

        final HttpUrl url = getHttpUrlForAuthenticate(baseUrl);
        final Request request = new Request.Builder()
                .addHeader("Content-Type", "application/x-www-form-urlencoded")
                .url(url)
                .post(formBody)
                .build();

        final Call call = network.newCall(request);
        final Response response = call.execute();
        final int code1 = response.code();
        Optional<TokenData> tokenDataOptional = Optional.absent();
        if (code1 < 400) {
            final TokenData tokenData = gson.fromJson(response.body().charStream(), TokenData.class);
            if (tokenData.code == 0) {
                tokenDataOptional = Optional.of(tokenData);
            }
        }
        return tokenDataOptional;
    }

    /**
     * GETs /api/v3/access/check with the access token as a Bearer header. The result is present
     * only when the status is below 400 and the service grants access. The user then carries the
     * service's user data, the token and auth data stamped with clock.seconds().
     */
    private Optional<User> requestUserWithToken(TokenData tokenData) throws IOException {
        final HttpUrl tokenUrl = getHttpUrlForTokenAuthorization(baseUrl, configData.getResourceId(), configData.getClientId());

        final Request request = new Request.Builder()
                .url(tokenUrl)
                .addHeader("Content-Type", "application/x-www-form-urlencoded")
                .addHeader("Authorization", "Bearer " + tokenData.accessToken)
                .get().build();

        final Call call = network.newCall(request);
        final Response response = call.execute();
        final int code = response.code();

        Optional<User> userOptional = Optional.absent();
        if (code < 400) {
            final AccessValidationData accessValidationData = gson.fromJson(response.body().charStream(), AccessValidationData.class);

            if (accessValidationData.accessData.granted) {
                User user = User.newBuilder()
                        .user(accessValidationData.accessData.userData)
                        .authToken(tokenData.accessToken)
                        .build();
                user.setAuthData(AuthData.createAuthAt(clock.seconds()));
                userOptional = Optional.of(user);
            }
        }

        return userOptional;
    }

    @Override
    public Optional<PaywallUser> getAuthorizedUser() {
        // The store gets the clock and the configured number of valid days, and it decides whether
        // the saved user is still active.
        return userStore.getActiveUser(clock, configData.getLoginValidDurationDays());
    }

    @Override
    public void logout() {
        userStore.removeUser();
    }

    @Override
    public String getAuthenticateUrl() {
        HttpUrl authURL = baseUrl.newBuilder()
                .addPathSegment("checkout")
                .addPathSegment("user")
                .addPathSegment("loginShow")
                .addQueryParameter("response_type", "code")
                .addQueryParameter("client_id", configData.getClientId())
                .addQueryParameter("redirect_uri", REDIRECT_URI_STRING)
                .build();
        return authURL.toString();
    }

    /**
     * Has four outcomes. AUTHORIZED "OK" stores the user. UNAUTHORIZED "FAILURE: NO SUBSCRIPTION"
     * keeps the user but does not store it. UNAUTHORIZED "FAILURE" is returned when no token or no
     * granted user comes back. ERROR is returned for any exception thrown along the way.
     */
    @Override
    public PaywallAuthorization processResponseForAuthorization(String url) {
        PaywallAuthData authData = null;
        try {
            final Optional<TokenData> tokenDataOptional = authenticateWithUrl(url);
            if (tokenDataOptional.isPresent()) {
                final Optional<User> userOptional = requestUserWithToken(tokenDataOptional.get());
                if (userOptional.isPresent()) {
                    final User user = userOptional.get();
                    if (user.getAuthData() != null && user.getAuthData().isAuthorized()) {
                        // The auth data is stamped again with clock.timestamp() just before the
                        // user is stored as active. Only this branch writes to the store.
                        user.setAuthData(AuthData.createAuthAt(clock.timestamp()));
                        userStore.setActiveUser(user);
                        authData = PaywallAuthData.newBuilder()
                                .message("OK")
                                .userOptional(Optional.of(user))
                                .status(PaywallAuthorization.Status.AUTHORIZED)
                                .build();
                    } else {
                        authData = PaywallAuthData.newBuilder()
                                .message("FAILURE: NO SUBSCRIPTION")
                                .userOptional(Optional.of(user))
                                .status(PaywallAuthorization.Status.UNAUTHORIZED)
                                .build();
                    }
                }
            }

            // Reached when the token exchange or the access check came back absent.
            if (authData == null) {
                authData = PaywallAuthData.newBuilder()
                        .message("FAILURE")
                        .userOptional(Optional.<PaywallUser>absent())
                        .status(PaywallAuthorization.Status.UNAUTHORIZED)
                        .build();
            }

            return authData;

        } catch (Exception e) {
            e.printStackTrace();
            return PaywallAuthData.newBuilder()
                    .message("ERROR: " + e.getMessage())
                    .userOptional(Optional.<PaywallUser>absent())
                    .status(PaywallAuthorization.Status.ERROR)
                    .build();
        }
    }

    @Override
    public AuthenticationService.ProcessType getType() {
        return AuthenticationService.ProcessType.TOKEN;
    }

    @Override
    public String getRedirectHost() {
        return REDIRECT_HOST_STRING;
    }

    /**
     * Saves users as JSON in the private preferences folder and always uses User as the declared
     * type. As a result, fields that only User has are written and read back, and loaded users
     * come back as User.
     */
    private class PianoVxUserStore extends UserStore {
        public PianoVxUserStore(File file) {
            super(file);
        }

        @Override
        public String converUserToJson(PaywallUser user) {
            return Utils.gson().toJson(user, User.class);
        }

        @Override
        public PaywallUser converUserFromJson(String jsonString) {
            return Utils.gson().fromJson(jsonString, User.class);
        }
    }
}
