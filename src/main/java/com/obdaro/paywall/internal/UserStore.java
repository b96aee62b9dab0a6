/*
 * Stores one signed-in reader as JSON in a single file inside the given folder. Subclasses choose
 * how a reader is turned into JSON and back. getActiveUser reads the file on every call and
 * returns the reader only if it parses, is authorized and is younger than the given number of
 * days. setActiveUser overwrites the file, and removeUser deletes it.
 */
package com.obdaro.paywall.internal;

import com.obdaro.paywall.PaywallUser;
import com.obdaro.time.Clock;
import com.google.common.base.Optional;
import com.google.common.io.Files;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.TimeUnit;

/**
 * Keeps the signed-in reader in a file of the app's private folder. A sign-in older than the valid
 * duration no longer counts.
 */
public abstract class UserStore {
    private static final String FILE_NAME = "paywall_user.json";
    private final File file;

    public UserStore(File folder) {
        this.file = new File(folder, FILE_NAME);
    }

    public abstract String converUserToJson(PaywallUser user);

    public abstract PaywallUser converUserFromJson(String jsonString);

    /**
     * Every failure gives absent rather than an exception: a missing file, a read error, a parse
     * error thrown by the subclass, or a reader without auth data.
     */
    public Optional<PaywallUser> getActiveUser(Clock clock, int validDurationDays) {
        if (!file.exists()) {
            return Optional.absent();
        }
        try {
            final PaywallUser user = converUserFromJson(Files.asCharSource(file, StandardCharsets.UTF_8).read());
            if (user == null || user.getAuthData() == null || !user.getAuthData().isAuthorized()) {
                return Optional.absent();
            }
            final long age = clock.timestamp() - user.getAuthData().getAuthorizedAt();
            // The comparison is strict. With validDurationDays 30, a sign-in made exactly 30 days
            // ago is absent, and one made 29 days ago is returned.
            return age < TimeUnit.DAYS.toMillis(validDurationDays) ? Optional.of(user) : Optional.<PaywallUser>absent();
        } catch (IOException | RuntimeException e) {
            return Optional.absent();
        }
    }

    public void setActiveUser(PaywallUser user) {
        try {
            // Replaces the whole file; a write failure is rethrown unchecked.
            Files.asCharSink(file, StandardCharsets.UTF_8).write(converUserToJson(user));
        } catch (IOException e) {
            throw new IllegalStateException("Unable to keep the signed-in user", e);
        }
    }

    /**
     * Deleting a file that does not exist has no effect.
     */
    public void removeUser() {
        //noinspection ResultOfMethodCallIgnored
        file.delete();
    }
}
