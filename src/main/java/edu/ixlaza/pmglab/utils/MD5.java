package edu.ixlaza.pmglab.utils;

import org.apache.commons.codec.digest.DigestUtils;

import java.io.IOException;
import java.io.InputStream;

/**
 * MD5 digests.
 */
public final class MD5 {
    private MD5() {
    }

    /**
     * Reads a stream to its end and gets the MD5 digest of its bytes.
     *
     * @return the digest as 32 lower-case hex chars
     */
    public static String check(InputStream input) throws IOException {
        // Reads the stream to its end; the caller closes it.
        return DigestUtils.md5Hex(input);
    }
}
