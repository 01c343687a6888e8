package com.telteria.client.utilities;

import java.util.Random;

/**
 * Fancy ID generator that creates 20-character string identifiers with the following properties:
 * <p/>
 * 1. They're based on timestamp so that they sort *after* any existing ids. 2. They contain 72-bits of random data after
 * the timestamp so that IDs won't collide with other clients' IDs. 3. They sort *lexicographically* (so the timestamp
 * is converted to characters that will sort properly). 4. They're monotonically increasing.  Even if you generate more
 * than one in the same timestamp, the latter ones will sort after the former ones.  We do this by using the previous
 * random bits but "incrementing" them by 1 (only in the case of a timestamp collision).
 */
public class PushIdGenerator {

    /**
     * Characters are in ascending ASCII order, so comparing indices matches comparing the strings.
     */
    private final static String PUSH_CHARS = "-0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ_abcdefghijklmnopqrstuvwxyz";
    private final static Random random = new Random();
    // Timestamp of last push, used to prevent local collisions if you push twice in one ms.
    private static long lastPushTime = 0L;
    // We generate 72-bits of randomness which get turned into 12 characters and appended to the
    // timestamp to prevent collisions with other clients.  We store the last characters we
    // generated because in the event of a collision, we'll use those same characters except
    // "incremented" by one.
    private static final int[] lastRandomIndices = new int[12];

    /**
     * Both arrays and lastPushTime are static, so calls must stay synchronized. The id must lie in
     * [0, 64^8) to fit eight digits; a negative id gives a negative index.
     */
    public synchronized static String generatePushId(long id) {
        // Compare before overwriting lastPushTime, or every call would look like a duplicate.
        boolean duplicateTime = (id == lastPushTime);
        lastPushTime = id;
        char timeStampChars[] = new char[8];

        StringBuilder builder = new StringBuilder(20);

        // Writes base-64 digits from the right, most significant first; id 64 gives "------0-".
        for (int i = 7; i >= 0; i--) {
            timeStampChars[i] = (PUSH_CHARS.charAt((int) (id % 64)));
            id /= 64;
        }
        assert (id == 0);
        builder.append(timeStampChars);

        if (!duplicateTime) {
            for (int i = 0; i < 12; i++) {
                lastRandomIndices[i] = random.nextInt(64);
            }
        } else {
            // If the timestamp hasn't changed since last push, use the same random number, except incremented by 1.
            incrementRandomIndices();
        }
        for (int i = 0; i < 12; i++) {
            builder.append(PUSH_CHARS.charAt(lastRandomIndices[i]));
        }
        assert (builder.length() == 20);
        return builder.toString();
    }

    /**
     * Adds one to the 12-digit base-64 number, carrying leftward; all 63s wrap to all zeros.
     */
    private static void incrementRandomIndices() {
        for (int i = 11; i >= 0; i--) {
            if (lastRandomIndices[i] != 63) {
                lastRandomIndices[i] = lastRandomIndices[i] + 1;
                return;
            } else {
                lastRandomIndices[i] = 0;
            }
        }
    }
}
