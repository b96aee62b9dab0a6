package com.obdaro.paywall;

import com.google.common.base.Optional;

/**
 * Signs readers in to the publisher's subscription service.
 */
public interface AuthenticationService {
    enum ProcessType {
        /** user name and password */
        BASIC,
        /** a login page whose redirect carries a code for a token */
        TOKEN
    }

    /**
     * BasicAuthService answers BASIC. The type says which sign-in flow applies, and so which
     * sub-interface applies.
     */
    ProcessType getType();

    /** the reader signed in, while the sign-in is still valid */
    Optional<PaywallUser> getAuthorizedUser();

    void logout();
}
