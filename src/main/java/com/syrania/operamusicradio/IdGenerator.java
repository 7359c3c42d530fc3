package com.syrania.operamusicradio;

/**
 * Hands out request codes for pending intents, each one different.
 */
public final class IdGenerator {
    private static int lastId;

    private IdGenerator() {
    }

    public static synchronized int next() {
        return ++lastId;
    }
}
