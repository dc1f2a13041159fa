package edu.ixlaza.pmglab.executor.track;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;

/**
 * A record of finished tasks: a task adds the digest of its inputs and outputs when it is done, and a
 * later run finds it there and skips the work.
 */
public interface ITrack {
    /**
     * Records a finished task.
     *
     * @param taskName the name of the task (its class name)
     * @param code     the digest of what the task read and wrote, see {@link #digest(Object...)}
     */
    void add(String taskName, String code) throws IOException;

    /**
     * @return whether a finished task was recorded with this digest
     */
    boolean contains(String code);

    /**
     * @return the MD5 of the values' text, joined by '|', as 32 hex digits
     */
    static String digest(Object... values) {
        MessageDigest md5;
        try {
            md5 = MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform must provide MD5, so this is not expected to happen.
            throw new IllegalStateException(e);
        }

        for (int i = 0; i < values.length; i++) {
            if (i > 0) {
                // The separator keeps ("ab", "c") and ("a", "bc") apart.
                md5.update((byte) '|');
            }
            // A null value hashes as the text "null".
            md5.update(String.valueOf(values[i]).getBytes(StandardCharsets.UTF_8));
        }
        // The 16-byte MD5 becomes 32 lowercase hex digits.
        return HexFormat.of().formatHex(md5.digest());
    }
}
