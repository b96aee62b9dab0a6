/*
 * Describes one sign-in outcome: one of three statuses, a message, and the reader when there is
 * one.
 */
package com.obdaro.paywall;

import com.google.common.base.Optional;

/**
 * The outcome of a sign-in.
 */
public interface PaywallAuthorization {
    enum Status {
        AUTHORIZED, UNAUTHORIZED, ERROR
    }

    Status getStatus();

    String getMessage();

    Optional<PaywallUser> getUser();
}
