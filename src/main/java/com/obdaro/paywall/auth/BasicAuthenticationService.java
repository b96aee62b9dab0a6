package com.obdaro.paywall.auth;

import com.obdaro.paywall.AuthenticationService;
import com.obdaro.paywall.PaywallAuthorization;

/**
 * Sign-in with a user name and password.
 */
public interface BasicAuthenticationService extends AuthenticationService {
    /** blocks while the service answers */
    PaywallAuthorization login(String user, String password);
}
