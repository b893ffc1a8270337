/*
 * Turns a stream URL into a list of playable URLs. getPlaybackUrls calls detectPlaylistType, which
 * requests the URL, follows up to three 301/302 redirects and maps the MIME type of a final 200
 * response to a numeric code. Codes 1 to 4 send the URL on to readPlaylist, which requests it
 * again, reads the body and passes it to parsePlaylistLines for extraction by format. The object
 * holds one mutable field, which getPlaybackUrls resets and detectPlaylistType writes before it is
 * read. isUnavailable is a separate probe that checks for a 200 after at most one redirect.
 */
package app.tunein

import com.solrovia.garrabex.sdk.controller.ValidatingTrustManager
import java.io.BufferedReader
import java.io.ByteArrayInputStream
import java.io.IOException
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.SocketException
import java.net.SocketTimeoutException
import java.net.URL
import java.net.URLConnection
import java.security.KeyManagementException
import java.security.KeyStoreException
import java.security.NoSuchAlgorithmException
import java.util.Locale
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManager

/**
 * Calls share redirectUrl. getPlaybackUrls clears it, and detectPlaylistType then fills it with
 * the last Location target it follows.
 */
object TuneInPlaylistParser {

    /**
     * Empty means no redirect was recorded. Otherwise it holds an absolute URL, resolved against
     * the URL of the connection that sent the Location header.
     */
    private var redirectUrl = ""

    /**
     * Reads the charset parameter from the Content-Type header and falls back to "UTF-8". For
     * example, "audio/x-scpls; charset=ISO-8859-1" splits into two parts, and the second, once
     * trimmed, yields "ISO-8859-1".
     */
    private fun getCharset(connection: URLConnection?): String {
        // A null connection fails here with IllegalArgumentException before any header is read.
        requireNotNull(connection) { "URLConnection may not be null" }
        val contentType = connection.getContentType()
        var charset: String? = null
        for (param in contentType.split(";".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()) {
            // The match ignores case but the value keeps its case. When several parts carry
            // charset=, the last one wins.
            if (param.trim { it <= ' ' }.lowercase(Locale.getDefault())?.contains("charset=") == true) {
                charset = param.trim { it <= ' ' }
                    .substring("charset=".length)
            }
        }
        // The result goes to InputStreamReader, so an unknown charset name fails there and not
        // here.
        return if (charset == null) "UTF-8" else charset
    }

    @Throws(IOException::class)
    private fun openHttpConnection(url: String): HttpURLConnection {
        val connection = URL(url).openConnection() as HttpURLConnection
        connection.connectTimeout = 10 * 1000
        connection.readTimeout = 10 * 1000
        // Redirects are turned off so that callers can see each 301/302, read its Location header
        // and choose HTTP or HTTPS for the next hop.
        connection.instanceFollowRedirects = false
        return connection
    }

    @Throws(
        IOException::class,
        KeyManagementException::class,
        KeyStoreException::class,
        NoSuchAlgorithmException::class
    )
    /**
     * A new TLS context is built on every call, so no socket factory is shared between
     * connections.
     */
    private fun openHttpsConnection(url: String): HttpsURLConnection {
        val connection = URL(url).openConnection() as HttpsURLConnection
        connection.connectTimeout = 10 * 1000
        connection.readTimeout = 10 * 1000
        connection.instanceFollowRedirects = false
        // The hostname verifier is set explicitly, so it does not depend on one installed
        // elsewhere on the connection instance.
        connection.hostnameVerifier = HttpsURLConnection.getDefaultHostnameVerifier()

        val trustAllCerts = arrayOf<TrustManager>(ValidatingTrustManager())

        val sc = SSLContext.getInstance("TLS")
        // The null key managers mean no client certificate is offered. The null SecureRandom lets
        // the provider choose its default.
        sc.init(null, trustAllCerts, null)
        val sslSocketFactory = sc.socketFactory
        connection.sslSocketFactory = sslSocketFactory
        return connection
    }

    /**
     * Returns 1 to 6 for a recognised MIME type on a final 200, even after redirects. It returns 7
     * if a redirect was followed but no type matched, -1 on a socket, timeout or type-cast failure, and
     * 0 otherwise, which covers any URL containing "mms" anywhere.
     */
    private fun detectPlaylistType(contentUrl: String): Int {
        // This is the code returned when nothing matched and no redirect was followed.
        val type = 0

        var madeItThroughRedirects = false
        var timedOut = false
        var openConnection: HttpURLConnection? = null
        try {
            // Any URL containing "mms", even in its path or query, is reported as 0 without a
            // request. getPlaybackUrls then returns it unchanged.
            if (contentUrl.contains("mms")) {
                return 0
            }

            var connection: HttpURLConnection
            if (contentUrl.contains("https://")) {
                connection = openHttpsConnection(contentUrl)
            } else {
                connection = openHttpConnection(contentUrl)
            }
            openConnection = connection
            // The do-while runs its body with loops at 3, 2 and 1. It therefore follows at most
            // three redirects, and a fourth 301/302 leaves the loop with a non-200 code.
            var loops = 3

            // Follow at most three redirects
            do {
                // Reading responseCode sends the request. A 303, 307 or 308 is not treated as a
                // redirect.
                if (connection.responseCode == HttpURLConnection.HTTP_MOVED_PERM || connection.responseCode == HttpURLConnection.HTTP_MOVED_TEMP) {
                    if (!connection.getHeaderField("Location").isNullOrBlank()) {

                        redirectUrl = URL(connection.url, connection.getHeaderField("Location")).toString()
                        TuneInLogger.logInfo(
                            "TuneInPlaylistParser",
                            "FOUND Redirected Found depth = $loops URL = $redirectUrl"
                        )
                        madeItThroughRedirects = true
                        val redirectUrlTemp = URL(redirectUrl)
                        TuneInLogger.logInfo(
                            "TuneInPlaylistParser",
                            redirectUrlTemp.toExternalForm()
                        )
                        // The previous connection is closed before openConnection is pointed at
                        // the next one, so the finally block only has to close the last.
                        connection.disconnect()
                        if (redirectUrl.contains("https://")) {
                            connection = openHttpsConnection(redirectUrl)
                        } else {
                            connection = openHttpConnection(redirectUrl)
                        }
                        openConnection = connection
                        madeItThroughRedirects = true
                    }
                }
                TuneInLogger.logInfo(
                    "TuneInPlaylistParser",
                    "Redirected getResponseCode" + connection.responseCode
                )
            } while (--loops > 0 && (connection.responseCode == HttpURLConnection.HTTP_MOVED_PERM || connection.responseCode == HttpURLConnection.HTTP_MOVED_TEMP))

            // Only a final 200 is classified. Any other code falls through to the return at the
            // end, which gives 7 after a redirect and 0 otherwise.
            if (connection.responseCode == HttpURLConnection.HTTP_OK) {
                val rawContentType = connection.contentType
                if (rawContentType != null) {
                    // Parameters such as charset are dropped. A missing Content-Type skips
                    // classification.
                    val splitContentType = rawContentType.split(";")
                    val mimeType: String =
                        if (splitContentType.isNotEmpty()) splitContentType[0] else ""
                    TuneInLogger.logInfo(
                        "TuneInPlaylistParser", " URL : " + contentUrl +
                                "contentType = " + rawContentType + " mimeType : " + mimeType
                    )
                    // 1 = M3U, 2 = PLS, 3 = text, 4 = WAX, 5 = HLS, 6 = DASH
                    when (mimeType) {
                        "audio/x-scpls", "audio/scpls", "application/pls+xml" -> return 2

                        "audio/mpegurl", "audio/x-mpegurl" -> return 1
                        "audio/x-ms-wax" -> return 4
                        "application/x-mpegurl", "application/vnd.apple.mpegurl" -> return 5

                        "text/html" -> return 3
                        "application/octet-stream" -> return 2

                        "application/dash+xml" -> return 6
                        "video/x-ms-asf" -> return 3
                        "text/plain" -> return 3
                    }
                }
            }
        } catch (e: SocketException) {
            // SocketTimeoutException is not a subclass of SocketException, which is why it needs
            // its own catch.
            e.printStackTrace()
            timedOut = true
        } catch (e: SocketTimeoutException) {
            e.printStackTrace()
            timedOut = true
        } catch (e: TypeCastException) {
            e.printStackTrace()
            timedOut = true
        } catch (e: Exception) {
            // Other failures, such as a malformed URL or an SSL error, still fall through to 7 or
            // 0, depending on whether a redirect had already been followed.
            e.printStackTrace()
        } finally {
            // This also runs on the early returns from inside the try.
            openConnection?.disconnect()
        }

        if (timedOut) {
            TuneInLogger.logError(
                "TuneInPlaylistParser",
                "There was time out while getting the playlist type"
            )

            // The timeout result takes precedence over the redirect flag.
            return -1
        }

        // 7 marks that a redirect was followed
        return if (madeItThroughRedirects) 7 else type
    }

    /**
     * Follows at most three redirects. It returns an empty list on any exception or when the body
     * does not pass the type's check.
     */
    private fun readPlaylist(contentUrl: String, type: Int): ArrayList<String?> {
        // The list stays empty unless the body reaches end of stream within the size limit and
        // passes its type's check.
        var playbackUrls: ArrayList<String?> = ArrayList()
        try {
            var connection: HttpURLConnection
            if (contentUrl.contains("https://")) {
                connection = openHttpsConnection(contentUrl)
            } else {
                connection = openHttpConnection(contentUrl)
            }
            // The check-then-decrement form tests loops at 3, 2 and 1, so at most three redirects
            // are followed. A blank Location leaves the same connection in place until the count
            // runs out.
            var loops = 3
            while (loops-- > 0 && (connection.responseCode == HttpURLConnection.HTTP_MOVED_PERM || connection.responseCode == HttpURLConnection.HTTP_MOVED_TEMP)) {
                if (!connection.getHeaderField("Location").isNullOrBlank()) {
                    // Only this local value is used. The object's redirectUrl field is not updated
                    // by this method.
                    val redirectUrl = URL(connection.url, connection.getHeaderField("Location"))
                    TuneInLogger.logInfo(
                        "TuneInPlaylistParser",
                        redirectUrl.toExternalForm()
                    )
                    if (redirectUrl.toString().contains("https://")) {
                        connection = openHttpsConnection(redirectUrl.toString())
                    } else {
                        connection = openHttpConnection(redirectUrl.toString())
                    }
                }
            }
            // The charset comes from the final connection's header and is used both to decode the
            // stream here and to re-read the text in the parsers.
            val charset = getCharset(connection)
            val str = InputStreamReader(connection.inputStream, charset)
            str.use { `in` ->
                val stringBuilder = StringBuilder()
                val buffer = CharArray(1024)
                // Starting at 0 means the first pass only reads. Parsing happens on the pass after
                // read returns -1.
                var readBytes = 0
                do {
                    // The body is parsed once, as a whole, and only after end of stream.
                    if (readBytes == -1) {
                        // End of stream reached: parse what was read
                        val line = stringBuilder.toString()
                        when (type) {
                            1 -> {
                                // M3U PARSER
                                TuneInLogger.logInfo(
                                    "TuneInPlaylistParser",
                                    " M3U RESULT  = " + line
                                )
                                playbackUrls =
                                    parsePlaylistLines(1, line, charset)
                            }

                            2 -> {
                                // PLS PARSER
                                TuneInLogger.logInfo(
                                    "TuneInPlaylistParser",
                                    " RESULT  = " + line
                                )
                                // A PLS body must contain "[playlist]" in any case. Otherwise, for
                                // example with an octet-stream body that is not a playlist, the
                                // result stays empty.
                                if (line.lowercase(Locale.getDefault()).trim { it <= ' ' }
                                        ?.contains("[playlist]") == true) {
                                    // This appears to be a valid PLS playlist
                                    playbackUrls =
                                        parsePlaylistLines(2, line, charset)
                                }
                            }

                            3 -> {
                                // Text, HTML or ASF content
                                if (line.lowercase(Locale.getDefault()).trim { it <= ' ' }
                                        ?.contains("[reference]") == true) {
                                    playbackUrls =
                                        parsePlaylistLines(3, line, charset)
                                } else {
                                    // Not a reference playlist, look for mms stream urls in the text
                                    var localCopyLine: String?

                                    val lineTemp = line.toByteArray()
                                    // The fallback scans the decoded text line by line and adds
                                    // each whole line that contains "mms", not just a URL inside
                                    // it.
                                    BufferedReader(
                                        InputStreamReader(ByteArrayInputStream(lineTemp), charset)
                                    ).use { localCopyStream ->
                                        while (localCopyStream.readLine()
                                                .also { localCopyLine = it } != null
                                        ) {
                                            if (localCopyLine!!.contains("http://")) {
                                                localCopyLine =
                                                    localCopyLine!!.replace("http://", "mmsh://")
                                            }
                                            if (localCopyLine!!.contains("mms")) {
                                                playbackUrls.add(localCopyLine)
                                            }
                                        }
                                    }
                                }
                            }

                            4 -> {
                                // WAX PARSER
                                if (line.lowercase(Locale.getDefault()).trim { it <= ' ' }
                                        ?.contains("[reference]") == true) {
                                    // This appears to be a valid WAX playlist
                                    playbackUrls =
                                        parsePlaylistLines(4, line, charset)
                                }
                            }
                        }
                        // Leaving here skips the size check, so a body that ended normally is
                        // always parsed.
                        break
                    }
                    readBytes = `in`.read(buffer)
                    if (readBytes != -1) {
                        // Only the characters actually read are appended, so the partly filled
                        // last buffer adds no stale data.
                        stringBuilder.append(buffer, 0, readBytes)
                    }
                } while (stringBuilder.length <= 100 * 1024)
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        // Any exception, including a failed parse, leaves whatever list had been built by then,
        // usually the empty one.
        return playbackUrls
    }

    @Throws(IOException::class)
    private fun parsePlaylistLines(
        type: Int,
        line: String,
        charset: String
    ): ArrayList<String?> {
        // Each line's text is held in localCopyLine, and playbackUrl holds the part after '=' for
        // types 2, 3 and 4.
        var localCopyLine: String? = null
        var playbackUrl = ""
        var playbackUrls: ArrayList<String?> = ArrayList()
        // Create a local copy of the playlist contents
        val localCopy = line.toByteArray()

        // Wrap the playlist contents in a BufferedReader and loop over the lines
        BufferedReader(InputStreamReader(ByteArrayInputStream(localCopy), charset)).use { localCopyStream ->
            while (true) {
                // readLine splits on \n, \r or \r\n and drops the terminator, so each entry
                // carries no trailing line break.
                localCopyLine = localCopyStream.readLine()
                if (localCopyLine == null) {
                    break
                }
                when (type) {
                    1 -> {
                        // M3U
                        TuneInLogger.logInfo(
                            "TuneInPlaylistParser",
                            "M3U LINE  = " + localCopyLine
                        )
                        // The whole line is kept, so any comment line that contains a URL is also
                        // added.
                        if (localCopyLine!!.contains("http://") || localCopyLine!!.contains("https://")) {
                            TuneInLogger.logInfo(
                                "TuneInPlaylistParser",
                                " M3U URL = " + localCopyLine + " ADD to Array of PlaybackURL's "
                            )
                            playbackUrls.add(localCopyLine)
                        }
                    }

                    // PLS
                    2 -> if (localCopyLine!!.lowercase(Locale.getDefault())
                            .contains("file")
                    ) {
                        playbackUrl = localCopyLine!!.substring(localCopyLine!!.indexOf('=') + 1)

                        TuneInLogger.logInfo(
                            "TuneInPlaylistParser",
                            " PLS LINE  = " + playbackUrl
                        )
                        // Lines such as "Title1=My file" also match "file" but are dropped here,
                        // because their value has no http or https URL.
                        if (playbackUrl.contains("http://") || playbackUrl.contains("https://")) {
                            TuneInLogger.logInfo(
                                "TuneInPlaylistParser",
                                "PLS URL = " + playbackUrl + " ADD to Array of PlaybackURL's "
                            )
                            playbackUrls.add(playbackUrl)
                        }
                    }

                    // Reference playlists (text and WAX)
                    3, 4 ->
                        if (localCopyLine!!.lowercase(Locale.getDefault()).contains("ref1=")) {
                            playbackUrl =
                                localCopyLine!!.substring(localCopyLine!!.indexOf('=') + 1)
                            TuneInLogger.logInfo(
                                "TuneInPlaylistParser",
                                "WAX LINE  = " + playbackUrl
                            )
                            // if the a wax entry contains http we swap it to mmsh
                            if (playbackUrl.contains("http://")) {
                                playbackUrl = playbackUrl.replace("http://", "mmsh://")
                                TuneInLogger.logInfo(
                                    "TuneInPlaylistParser",
                                    " WAX URL = " + playbackUrl + " Replaced & ADDED to Array of PlaybackURL's "
                                )
                            }
                            // The value is added whether or not it was rewritten, so an entry that
                            // already uses mms or another scheme is kept as it is.
                            playbackUrls.add(playbackUrl)
                        }
                }
            }
        }
        return playbackUrls
    }

    /**
     * Returns false only when the final response is 200. Any other code or any exception,
     * including the one the !! below raises on a null URL, returns true.
     */
    fun isUnavailable(contentUrl: String?): Boolean {
        var openConnection: HttpURLConnection? = null
        try {
            var contentUrl = contentUrl
            // Handle mms url's
            if (contentUrl != null && contentUrl.contains("mms")) {
                // The mms and mmsh schemes are replaced with http.
                contentUrl = contentUrl.replace("mmsh://", "http://").replace("mms://", "http://")
            }
            var connection: HttpURLConnection
            if (contentUrl!!.contains("https://")) {
                connection = openHttpsConnection(contentUrl)
            } else {
                connection = openHttpConnection(contentUrl)
            }
            openConnection = connection
            // Only one redirect is followed here, unlike the three in the type detection.
            if (connection.responseCode == HttpURLConnection.HTTP_MOVED_PERM || connection.responseCode == HttpURLConnection.HTTP_MOVED_TEMP) {
                if (connection.getHeaderField("Location") != null || !connection.getHeaderField("Location")
                        .isBlank()
                ) {
                    val redirectUrl = URL(connection.url, connection.getHeaderField("Location")).toString()
                    val redirectUrlTemp = URL(redirectUrl)
                    TuneInLogger.logInfo(
                        "TuneInPlaylistParser",
                        redirectUrlTemp.toExternalForm()
                    )
                    // The first connection is closed before the next one is opened, and
                    // openConnection is moved to it so the finally block closes the connection in
                    // use.
                    connection.disconnect()
                    if (redirectUrl!!.contains("https://")) {
                        connection = openHttpsConnection(redirectUrl)
                    } else {
                        connection = openHttpConnection(redirectUrl)
                    }
                    openConnection = connection
                }
            }
            // A second 301/302 after the single hop is not followed and so counts as unavailable.
            if (connection.responseCode == HttpURLConnection.HTTP_OK) {
                return false
            }
        } catch (e: Exception) {
            e.printStackTrace()
        } finally {
            openConnection?.disconnect()
        }
        return true
    }

    fun getPlaybackUrls(contentUrl: String): ArrayList<String?> {
        var playbackUrls: ArrayList<String?> = ArrayList()
        // The field is reset first, so a value left by an earlier call cannot be returned under
        // code 7.
        redirectUrl = ""
        val type = detectPlaylistType(contentUrl)
        // For example, a URL that redirects to an HLS stream with no matching type gives 7, and
        // its last Location target is returned. A 200 "text/plain" response gives 3 and is read
        // and parsed.
        when (type) {
            // M3U, PLS, text and WAX playlists are read and parsed
            1, 2, 3, 4 -> playbackUrls =
                readPlaylist(contentUrl, type)

            // A redirect was followed
            7 -> if (!redirectUrl.isBlank()) {
                // This is the last hop that was followed, which may be up to three redirects away
                // from contentUrl.
                playbackUrls.add(redirectUrl)
            } else {
                playbackUrls.add(contentUrl)
            }

            else -> playbackUrls.add(contentUrl)
        }
        // Types 1 to 4 can return an empty list. Every other code returns exactly one URL.
        return playbackUrls
    }
}
