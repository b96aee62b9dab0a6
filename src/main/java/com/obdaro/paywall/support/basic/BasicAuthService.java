/*
 * Signs readers in against a login address with a form post. A granted answer becomes a BasicUser
 * stamped with the clock's time and saved through a UserStore in the private folder. That stored
 * reader is what getAuthorizedUser returns, for as long as validDurationDays allows, and logout
 * deletes it.
 */
package com.obdaro.paywall.support.basic;

import com.obdaro.paywall.AuthData;
import com.obdaro.paywall.PaywallAuthorization;
import com.obdaro.paywall.PaywallUser;
import com.obdaro.paywall.auth.BasicAuthenticationService;
import com.obdaro.paywall.internal.PaywallAuthData;
import com.obdaro.paywall.internal.UserStore;
import com.obdaro.paywall.internal.Utils;
import com.obdaro.time.Clock;
import com.google.common.base.Optional;
import com.google.gson.JsonParseException;
import com.google.gson.annotations.Expose;

import java.io.File;
import java.io.IOException;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Signs readers in by posting their user name and password to the service's login address; the
 * service answers whether the reader has access, and why not.
 */
public class BasicAuthService implements BasicAuthenticationService {
    private final String loginUrl;
    private final Clock clock;
    private final OkHttpClient network;
    private final int validDurationDays;
    private final UserStore userStore;

    /**
     * Shape of the login answer's JSON body.
     */
    static class LoginData {
        @Expose boolean granted;
        @Expose String message;
    }

    /**
     * The stored reader: its user name and the time it was authorized.
     */
    static class BasicUser implements PaywallUser {
        @Expose String name;
        @Expose AuthData authData;

        @Override
        public AuthData getAuthData() {
            return authData;
        }
    }

    public BasicAuthService(String loginUrl, int validDurationDays, File privateFolder, Clock clock, OkHttpClient network) {
        this.loginUrl = loginUrl;
        this.validDurationDays = validDurationDays;
        this.clock = clock;
        this.network = network;
        // The store serializes readers as BasicUser, so any PaywallUser passed to it is written
        // with BasicUser's exposed fields.
        this.userStore = new UserStore(privateFolder) {
            @Override
            public String converUserToJson(PaywallUser user) {
                return Utils.gson().toJson(user, BasicUser.class);
            }

            @Override
            public PaywallUser converUserFromJson(String jsonString) {
                return Utils.gson().fromJson(jsonString, BasicUser.class);
            }
        };
    }

    /**
     * Blocks on the network call. A denial becomes UNAUTHORIZED with the server's message, or
     * FAILURE when there is none. A network or JSON failure becomes ERROR. Only a granted answer
     * changes the stored reader.
     */
    @Override
    public PaywallAuthorization login(String user, String password) {
        final Request request = new Request.Builder().url(loginUrl)
                .post(new FormBody.Builder().add("username", user).add("password", password).build())
                .build();
        try (Response response = network.newCall(request).execute()) {
            // The body is parsed whatever the HTTP status is; Gson gives null for an empty body,
            // which the next check treats as a denial.
            final LoginData data = Utils.gson().fromJson(response.body().charStream(), LoginData.class);
            if (data == null || !data.granted) {
                final String message = data != null && data.message != null ? data.message : "FAILURE";
                return PaywallAuthData.newBuilder().message(message).status(PaywallAuthorization.Status.UNAUTHORIZED).build();
            }
            final BasicUser signedIn = new BasicUser();
            signedIn.name = user;
            signedIn.authData = AuthData.createAuthAt(clock.timestamp());
            // A failure to write the store surfaces as IllegalStateException, not as an ERROR
            // result.
            userStore.setActiveUser(signedIn);
            return PaywallAuthData.newBuilder().message("OK").userOptional(Optional.of(signedIn))
                    .status(PaywallAuthorization.Status.AUTHORIZED).build();
        } catch (IOException | JsonParseException e) {
            return PaywallAuthData.newBuilder().message("ERROR: " + e.getMessage())
                    .status(PaywallAuthorization.Status.ERROR).build();
        }
    }

    @Override
    public ProcessType getType() {
        return ProcessType.BASIC;
    }

    @Override
    public Optional<PaywallUser> getAuthorizedUser() {
        // Reads the stored file on every call.
        return userStore.getActiveUser(clock, validDurationDays);
    }

    @Override
    public void logout() {
        userStore.removeUser();
    }
}
