package com.obdaro.paywall.auth;

import com.obdaro.paywall.AuthenticationService;
import com.obdaro.paywall.PaywallAuthorization;

/**
 * Sign-in through the service's login page: the page redirects to the redirect host with a code,
 * which processResponseForAuthorization exchanges for the reader's access.
 */
public interface TokenAuthenticationService extends AuthenticationService {
    String getAuthenticateUrl();

    /**
     * Addresses on this host carry the code. They are what processResponseForAuthorization is
     * given.
     */
    String getRedirectHost();

    PaywallAuthorization processResponseForAuthorization(String url);
}
