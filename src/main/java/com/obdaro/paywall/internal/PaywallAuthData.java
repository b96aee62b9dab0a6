/*
 * Immutable sign-in outcome, filled in through a builder. Any field the caller leaves unset keeps
 * the builder's default.
 */
package com.obdaro.paywall.internal;

import com.obdaro.paywall.PaywallAuthorization;
import com.obdaro.paywall.PaywallUser;
import com.google.common.base.Optional;

/**
 * A sign-in outcome, made with its builder.
 */
public class PaywallAuthData implements PaywallAuthorization {
    private final Status status;
    private final String message;
    private final Optional<PaywallUser> user;

    private PaywallAuthData(Builder builder) {
        this.status = builder.status;
        this.message = builder.message;
        this.user = builder.userOptional;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    @Override
    public Status getStatus() {
        return status;
    }

    @Override
    public String getMessage() {
        return message;
    }

    @Override
    public Optional<PaywallUser> getUser() {
        return user;
    }

    public static class Builder {
        /**
         * Defaults: a result built without calls is an ERROR with an empty message and no reader.
         */
        private Status status = Status.ERROR;
        private String message = "";
        private Optional<PaywallUser> userOptional = Optional.absent();

        public Builder status(Status status) {
            this.status = status;
            return this;
        }

        public Builder message(String message) {
            this.message = message;
            return this;
        }

        /**
         * Guava's Optional cannot be widened from a subtype, so the value is rewrapped as
         * Optional<PaywallUser> without an unchecked cast.
         */
        public Builder userOptional(Optional<? extends PaywallUser> userOptional) {
            this.userOptional = userOptional.isPresent()
                    ? Optional.<PaywallUser>of(userOptional.get()) : Optional.<PaywallUser>absent();
            return this;
        }

        /**
         * Each call makes a new result from the builder's current fields, so one builder can
         * produce several results.
         */
        public PaywallAuthData build() {
            return new PaywallAuthData(this);
        }
    }
}
