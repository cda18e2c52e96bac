/*
 * Opens HttpURLConnections set up from the stored config, reads a response's text, and chooses a
 * download's file name from its headers.
 */
package downloader

import android.content.Context
import java.net.*
import java.security.cert.X509Certificate
import javax.net.ssl.*

object HttpUtils {
    // Codes of 400 and up are read from errorStream; any exception, or a missing stream, gives
    // null.
    fun responseContent(connection: HttpURLConnection) = runCatching {
        (if (connection.responseCode >= 400) connection.errorStream else connection.inputStream)?.bufferedReader()?.use { it.readText() }
    }.getOrNull()

    /** A connection with the configured timeout (s), proxy and TLS validation. */
    fun connect(context: Context, url: String, headers: Map<String, String>): HttpURLConnection {
        val prefs = Prefs.of(context)
        val port = prefs.getLong("configProxyPort", 0L).toInt()
        // A proxy is used only when an address is set and the port is positive; the default port
        // of 0 means no proxy.
        val proxy = prefs.getString("configProxyAddress", null)?.takeIf { port > 0 }
            ?.let { Proxy(Proxy.Type.HTTP, InetSocketAddress(it, port)) } ?: Proxy.NO_PROXY
        val connection = URL(url).openConnection(proxy) as HttpURLConnection
        // The setting is in seconds, 60 by default, which gives 60000 ms for both connect and
        // read.
        connection.connectTimeout = prefs.getLong("configRequestTimeout", 60L).toInt() * 1000
        connection.readTimeout = connection.connectTimeout
        headers.forEach(connection::setRequestProperty)
        // With this setting on, any server certificate chain and any host name are accepted.
        if (connection is HttpsURLConnection && prefs.getBoolean("configBypassTLSCertificateValidation", false)) {
            val trustAll = object : X509TrustManager {
                override fun checkClientTrusted(chain: Array<X509Certificate>, authType: String) {}
                override fun checkServerTrusted(chain: Array<X509Certificate>, authType: String) {}
                override fun getAcceptedIssuers() = arrayOf<X509Certificate>()
            }
            connection.sslSocketFactory = SSLContext.getInstance("TLS").apply { init(null, arrayOf(trustAll), null) }.socketFactory
            connection.hostnameVerifier = HostnameVerifier { _, _ -> true }
        }
        return connection
    }

    /** The name from Content-Disposition (filename* before filename), else the url's last path segment. */
    fun suggestedFilename(task: DownloadTask, headers: Map<String?, List<String>>): String {
        val disposition = headers.entries.firstOrNull { it.key.equals("Content-Disposition", true) }?.value?.first() ?: ""
        // Matches the charset'language'value form: filename*=UTF-8''my%20file.txt gives "my
        // file.txt", and an empty charset means UTF-8.
        Regex("""filename\*\s*=\s*([^']*)'[^']*'([^;]+)""", RegexOption.IGNORE_CASE).find(disposition)?.let {
            return URLDecoder.decode(it.groupValues[2].trim(), it.groupValues[1].ifEmpty { "UTF-8" })
        }
        // Quotes are skipped, so filename="a.pdf" gives a.pdf.
        Regex("""filename\s*=\s*"?([^";]+)""", RegexOption.IGNORE_CASE).find(disposition)?.let { return it.groupValues[1].trim() }
        return URL(task.url).path.substringAfterLast('/').ifEmpty { task.filename }
    }
}
