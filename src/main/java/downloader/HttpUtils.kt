package downloader

import android.content.Context
import java.net.HttpURLConnection
import java.net.InetSocketAddress
import java.net.Proxy
import java.net.URL
import java.net.URLDecoder
import java.security.cert.X509Certificate
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManager
import javax.net.ssl.X509TrustManager

object HttpUtils {
    /** The response body, from the error stream for error codes; null when there is none. */
    fun responseContent(connection: HttpURLConnection): String? = try {
        (if (connection.responseCode >= 400) connection.errorStream else connection.inputStream)
            ?.bufferedReader()?.use { it.readText() }
    } catch (e: Exception) {
        null
    }

    /** A connection for the url with the task's headers and the configured timeout, proxy and TLS. */
    fun connect(context: Context, url: String, headers: Map<String, String>): HttpURLConnection {
        val prefs = DownloaderState.prefs(context)
        val proxyAddress = prefs.getString("configProxyAddress", null)
        val proxyPort = prefs.getLong("configProxyPort", 0L).toInt()
        val proxy = if (proxyAddress != null && proxyPort != 0) {
            Proxy(Proxy.Type.HTTP, InetSocketAddress(proxyAddress, proxyPort))
        } else Proxy.NO_PROXY
        val connection = URL(url).openConnection(proxy) as HttpURLConnection
        val timeout = prefs.getLong("configRequestTimeout", 60L).toInt() * 1000
        connection.connectTimeout = timeout
        connection.readTimeout = timeout
        for ((key, value) in headers) connection.setRequestProperty(key, value)
        if (connection is HttpsURLConnection && prefs.getBoolean("configBypassTLSCertificateValidation", false)) {
            val trustAll = object : X509TrustManager {
                override fun checkClientTrusted(chain: Array<X509Certificate>, authType: String) {}
                override fun checkServerTrusted(chain: Array<X509Certificate>, authType: String) {}
                override fun getAcceptedIssuers() = arrayOf<X509Certificate>()
            }
            connection.sslSocketFactory = SSLContext.getInstance("TLS")
                .apply { init(null, arrayOf<TrustManager>(trustAll), null) }.socketFactory
            connection.hostnameVerifier = javax.net.ssl.HostnameVerifier { _, _ -> true }
        }
        return connection
    }

    /**
     * The filename from Content-Disposition (filename* before filename), else the url's last
     * path segment, else the task's own filename.
     */
    fun suggestedFilename(task: DownloadTask, headers: Map<String?, List<String>>): String {
        val disposition = headers.entries.firstOrNull { it.key.equals("Content-Disposition", true) }?.value?.first()
        if (disposition != null) {
            Regex("""filename\*\s*=\s*([^']*)'[^']*'([^;]+)""", RegexOption.IGNORE_CASE).find(disposition)?.let {
                return URLDecoder.decode(it.groupValues[2].trim(), it.groupValues[1].ifEmpty { "UTF-8" })
            }
            Regex("""filename\s*=\s*"?([^";]+)"?""", RegexOption.IGNORE_CASE).find(disposition)?.let {
                return it.groupValues[1].trim()
            }
        }
        return URL(task.url).path.substringAfterLast('/').ifEmpty { task.filename }
    }
}
