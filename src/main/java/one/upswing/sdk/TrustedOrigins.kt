/*
 * Holds a mutable, process-wide set of allowed origin strings, each ending with a slash.
 */
package one.upswing.sdk

object TrustedOrigins {
    var allowedOrigins: HashSet<String> =
        hashSetOf(
            "https://www.workapps.com/",
            "https://www.videocx.io/",
            "https://vkyc.partnerbank.example/"
        );
}
