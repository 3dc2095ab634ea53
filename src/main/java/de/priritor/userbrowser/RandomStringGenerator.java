package de.priritor.userbrowser;

import java.util.UUID;

public final class RandomStringGenerator {

    private RandomStringGenerator() {
    }

    /**
     * A new random string on each call.
     */
    public static String createString() {
        return UUID.randomUUID().toString();
    }
}
