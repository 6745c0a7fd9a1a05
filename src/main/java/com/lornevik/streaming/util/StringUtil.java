package com.lornevik.streaming.util;

import android.net.Uri;
import android.text.TextUtils;
import android.util.Base64;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.Normalizer;
import java.util.Locale;

/**
 * A few utilities for manipulating strings
 */
public abstract class StringUtil {

    public static String removeAccents(final String input) {
        if (TextUtils.isEmpty(input)) { return input; }
        final String nfdNormalizedString = Normalizer.normalize(input, Normalizer.Form.NFD);
        // NFD splits an accented letter into its base letter and a combining mark, and dropping
        // non-ASCII removes the mark: "café" becomes "cafe". Other non-ASCII characters are
        // removed entirely.
        return nfdNormalizedString.replaceAll("[^\\p{ASCII}]", "");
    }

    public static String removeFileNameInvalidChars(final String input) {
        // Empty input returns null here, unlike removeAccents, which returns the input.
        if (TextUtils.isEmpty(input)) { return null; }
        return input.replaceAll("[^a-zA-Z0-9.-]", "_"); // replace invalid ones with _;
    }

    public static String uriToFileName(final Uri url) {
        if (url == null) { return null; }
        final String orig = url.toString();
        if (orig.isEmpty()) {
            return null;
        } else {
            final String urlWithValidChars = removeFileNameInvalidChars(orig);
            final int len = urlWithValidChars.length();
            // 255 is a common file name length limit. Truncation drops from the front, keeping the
            // end of the URL. A length of 300 gives excess 45.
            final int max = 255;
            final int excess = len - max;
            if (excess > 0) {// too long, truncate
                return urlWithValidChars.substring(excess, len - 1);
            } else {
                return urlWithValidChars;
            }
        }
    }

    /**
     * Hash a String using the MD5 message digest algorithm.
     *
     * @param data arbitrary String data.
     * @return the MD5 hash of <code>data</code>, as a String, or null if <code>data</code> is null or
     * the hash could not be computed.
     */
    public static String hashMd5(final String data) { return messageDigestHash(data, "MD5"); }

    /**
     * Compute a SHA-1 message digest for input strings.  Useful for generating unique identifiers
     * based on particular input data.
     *
     * @param data arbitrary String data.
     * @return a SHA-1 digest of the data, as a String, or null if the data is null or the hash could
     * not be computed.
     */
    public static String hashSha1(final String data) { return messageDigestHash(data, "SHA-1"); }

    /**
     * Compute a message digest for the input String using an arbitrary MD algorithm.
     *
     * @param data arbitrary String data.
     * @param algorithm the (case sensitive) algorithm to use; see MessageDigest for details.
     * @return a digest of <code>data</code>, as a String, or null if <code>data</code> is null or
     * <code>algorithm</code> is unavailable.
     */
    private static String messageDigestHash(final String data, final String algorithm) {
        if (data != null) {
            try {
                final MessageDigest md = MessageDigest.getInstance(algorithm);
                // getBytes() uses the platform default charset, so non-ASCII input hashes
                // according to that charset.
                md.update(data.getBytes());
                final byte[] digest = md.digest();
                // Base64.DEFAULT output ends with a newline. Callers needing a
                // bare token must strip it, as createUsername does.
                return Base64.encodeToString(digest, 0, digest.length, Base64.DEFAULT);
            } catch (NoSuchAlgorithmException e) {
                // Null is returned after Assert.fail.
                Assert.fail(e);
            }
        }
        return null;
    }

    /**
     * Hash a string to a (fairly) unique 64-bit integer.  This uses the same algorithm as String.hashCode(),
     * adapted to handle longs.  The collision rate should be low given the number of 64-bit
     * combinations, but don't rely on this if close to 64 bits of hash are required.
     * @param str the string to hash
     * @return hash of str
     */
    public static long hash(final String str) {
        final int len = str.length();
        // The nonzero seed makes "" hash to the seed itself. Multiplication overflows and wraps
        // silently, and a null str throws.
        long hash = 1125899906842597L;
        for (int i = 0; i < len; i++) {
            hash = hash * 31 + str.charAt(i);
        }
        return hash;
    }

    public static String scrubString(final String str) {
        if (TextUtils.isEmpty(str)) { return str; }
        String scrubbed = str;
        // pad with spaces so that the word removal below also matches at the start and end
        scrubbed = removeAccents((" " + str + " ").toLowerCase(Locale.getDefault()));
        // maps to (1), \\1 replaces as back reference to regexp
        final String repeatedCharRegex = "(\\w)\\1+"; // any word character repeated. For example, "blaa" would match
        // Runs are collapsed before punctuation is removed, so "a-a" stays "aa". Double letters
        // are lost too: "cool" becomes "col".
        scrubbed = scrubbed.replaceAll(repeatedCharRegex, "$1");
        // remove all chars other than letters, digits and spaces
        final String nonAlphanumericRegex = "[^a-z0-9 ]";
        scrubbed = scrubbed.replaceAll(nonAlphanumericRegex, "");
        // remove useless words
        final String stopWordsRegex = "( by | ft | feat | the | and )";
        // Each stop word needs a space on both sides. In " by the ", removing " by " consumes the
        // shared space, so "the" stays. Example: "The Beatles feat. Ringo" gives "beatlesringo".
        scrubbed = scrubbed.replaceAll(stopWordsRegex, "");
        // remove all spaces
        scrubbed = scrubbed.replace(" ", "");
        return scrubbed;
    }
}
