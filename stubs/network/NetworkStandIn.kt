// Stand-in for the hosts the app reaches and that can't be reached here: FMI's open data
// (openwms.fmi.fi WMS, opendata.fmi.fi WFS), EUMETSAT's WMS (view.eumetsat.int) and the app's
// update host (updates.example). One HTTPS server on 127.0.0.1 that the JVM's standard proxy and
// trust settings lead to, so no URL in the app changes. Every answer is computed from the request
// and a data file whose times are relative to now (see sample-data.json).
package com.example.WeatherRadar.network

import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.InetAddress
import java.security.KeyStore
import java.time.Instant
import java.time.temporal.ChronoUnit
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import javax.imageio.ImageIO
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.SSLContext
import kotlin.math.PI
import kotlin.math.atan
import kotlin.math.exp
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okhttp3.mockwebserver.SocketPolicy
import okhttp3.tls.HandshakeCertificates
import okhttp3.tls.HeldCertificate
import okio.Buffer
import org.json.JSONArray
import org.json.JSONObject

private val HOSTS = listOf("openwms.fmi.fi", "opendata.fmi.fi", "view.eumetsat.int", "updates.example")

/** One CA per JVM, kept as PEM in a system property because each Robolectric sandbox reloads this class. */
private fun jvmCa(): HeldCertificate = synchronized(System.getProperties()) {
    System.getProperty("standin.ca.pem")?.let { return HeldCertificate.decode(it) }
    val ca = HeldCertificate.Builder().certificateAuthority(0).commonName("network stand-in CA").build()
    val store = KeyStore.getInstance("PKCS12").apply { load(null, null); setCertificateEntry("standin-ca", ca.certificate) }
    val file = File.createTempFile("standin-ca", ".p12").apply {
        deleteOnExit()
        outputStream().use { store.store(it, "changeit".toCharArray()) }
    }
    System.setProperty("javax.net.ssl.trustStore", file.path)
    System.setProperty("javax.net.ssl.trustStorePassword", "changeit")
    System.setProperty("javax.net.ssl.trustStoreType", "PKCS12")
    val trust = HandshakeCertificates.Builder().addTrustedCertificate(ca.certificate).build()
    SSLContext.setDefault(trust.sslContext())
    HttpsURLConnection.setDefaultSSLSocketFactory(trust.sslSocketFactory())
    System.setProperty("standin.ca.pem", ca.certificatePem() + ca.privateKeyPkcs8Pem())
    ca
}

/** Starts the stand-in with the data (JSON) and points the JVM's HTTPS proxy at it. */
fun startNetworkStandIn(data: String): MockWebServer {
    val ca = jvmCa()
    val cert = HeldCertificate.Builder().signedBy(ca).commonName(HOSTS[0])
        .apply { HOSTS.forEach { addSubjectAlternativeName(it) } }.build()
    val hosts = NetworkStandIn(JSONObject(data))
    val server = MockWebServer()
    server.useHttps(HandshakeCertificates.Builder().heldCertificate(cert, ca.certificate).build().sslSocketFactory(), true)
    server.dispatcher = object : Dispatcher() {
        override fun peek() = MockResponse().setSocketPolicy(SocketPolicy.UPGRADE_TO_SSL_AT_END)
        override fun dispatch(request: RecordedRequest): MockResponse {
            if (request.method == "CONNECT") return MockResponse()
            val host = (request.getHeader("Host") ?: request.getHeader(":authority")!!).substringBefore(':')
            return hosts.answer("https://$host${request.path}".toHttpUrl())
        }
    }
    server.start(InetAddress.getByAddress(byteArrayOf(127, 0, 0, 1)), 0)
    System.setProperty("https.proxyHost", "127.0.0.1")
    System.setProperty("https.proxyPort", server.port.toString())
    return server
}

class NetworkStandIn(private val data: JSONObject) {
    private val now: Instant = Instant.now()

    fun answer(url: HttpUrl): MockResponse = try {
        when (url.host) {
            "openwms.fmi.fi", "view.eumetsat.int" -> wms(url)
            "opendata.fmi.fi" -> wfs(url)
            "updates.example" -> update(url)
            else -> MockResponse().setResponseCode(404)
        }
    } catch (e: Exception) {
        MockResponse().setResponseCode(400).setBody(e.toString())
    }

    // --- WMS -------------------------------------------------------------------------------

    private fun param(url: HttpUrl, name: String) =
        url.queryParameterNames.firstOrNull { it.equals(name, ignoreCase = true) }?.let { url.queryParameter(it) }

    private fun layers(host: String): List<JSONObject> =
        data.optJSONObject("wms")?.optJSONArray(host).objects()

    /** A layer's frames: the newest at now less its delay, rounded down to its step, back through its history. */
    private fun frames(layer: JSONObject): List<Instant> {
        val step = layer.getLong("stepMinutes")
        val newest = now.minus(layer.optLong("delayMinutes", 0), ChronoUnit.MINUTES).epochSecond / 60 / step * step * 60
        val count = layer.optLong("historyHours", 12) * 60 / step
        return (count downTo 0).map { Instant.ofEpochSecond(newest - it * step * 60) }
    }

    /** The layer that a request names, at /geoserver/wms by its full name, at /geoserver/<workspace>/wms without the prefix. */
    private fun findLayer(url: HttpUrl, name: String?): JSONObject? {
        val workspace = url.pathSegments.let { if (it.size == 3) it[1] + ":" else "" }
        return layers(url.host).firstOrNull { it.getString("name") == workspace + name }
    }

    private fun wms(url: HttpUrl): MockResponse = when (param(url, "request")?.lowercase()) {
        "getcapabilities" -> xml(capabilities(url))
        "getmap" -> map(url)
        "getfeatureinfo" -> featureInfo(url)
        else -> serviceException("No such operation")
    }

    private fun capabilities(url: HttpUrl): String {
        val workspace = url.pathSegments.let { if (it.size == 3) it[1] + ":" else "" }
        val entries = layers(url.host).filter { it.getString("name").startsWith(workspace) }.joinToString("\n") {
            val frames = frames(it)
            "<Layer queryable=\"1\"><Name>${it.getString("name").removePrefix(workspace)}</Name><Title>${it.getString("name")}</Title>" +
                "<Dimension name=\"time\" units=\"ISO8601\">${frames.first()}/${frames.last()}/PT${it.getLong("stepMinutes")}M</Dimension></Layer>"
        }
        // Each layer lists only its name, title and time dimension, without the CRS, bounding box,
        // styles and formats that a WMS 1.3.0 server gives for its layers.
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<WMS_Capabilities version=\"1.3.0\"><Service><Name>WMS</Name></Service>" +
            "<Capability><Layer><Title>${url.host}</Title>\n$entries\n</Layer></Capability></WMS_Capabilities>"
    }

    /** The layer's value at a place and time: the first of its areas that covers the place, if any. */
    private fun valueAt(layer: JSONObject, lat: Double, lon: Double): Double? =
        layer.optJSONArray("areas").objects().firstOrNull {
            distanceKm(lat, lon, it.getDouble("lat"), it.getDouble("lon")) <= it.getDouble("radiusKm")
        }?.getDouble("value")

    /** Checks the request's layer and time; returns the layer, or the exception to answer with. */
    private fun layerAndTime(url: HttpUrl): Pair<JSONObject?, MockResponse?> {
        val layer = findLayer(url, param(url, "layers")) ?: return null to serviceException("Could not find layer ${param(url, "layers")}")
        val time = param(url, "time")
        if (time != null && Instant.parse(time) !in frames(layer)) return null to serviceException("Time $time is not available")
        return layer to null
    }

    private fun featureInfo(url: HttpUrl): MockResponse {
        val (layer, error) = layerAndTime(url)
        if (layer == null) return error!!
        val (west, south, east, north) = param(url, "bbox")!!.split(",").map { it.toDouble() }
        val x = (param(url, "x") ?: param(url, "i"))!!.toDouble() / param(url, "width")!!.toDouble()
        val y = (param(url, "y") ?: param(url, "j"))!!.toDouble() / param(url, "height")!!.toDouble()
        val value = valueAt(layer, north - y * (north - south), west + x * (east - west))
        val features = JSONArray()
        if (value != null) {
            features.put(JSONObject().put("type", "Feature").put("id", "").put("geometry", JSONObject.NULL)
                .put("properties", JSONObject().put("GRAY_INDEX", value)))
        }
        // The answer is always this JSON whatever INFO_FORMAT the request names, where a WMS
        // server answers in the format asked for or with an exception.
        return MockResponse().setHeader("Content-Type", "application/json")
            .setBody(JSONObject().put("type", "FeatureCollection").put("features", features).toString())
    }

    /** A PNG of the request's bbox (EPSG:3857 or degrees) with each covered pixel coloured from its value. */
    private fun map(url: HttpUrl): MockResponse {
        val (layer, error) = layerAndTime(url)
        if (layer == null) return error!!
        // FORMAT, STYLES and TRANSPARENT are not read: the answer is always a PNG that stays
        // transparent where no area covers a pixel, where a WMS server draws in the format and
        // style asked for.
        val width = param(url, "width")!!.toInt()
        val height = param(url, "height")!!.toInt()
        val (minX, minY, maxX, maxY) = param(url, "bbox")!!.split(",").map { it.toDouble() }
        val mercator = param(url, "crs") ?: param(url, "srs") == "EPSG:3857"
        val image = BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB)
        for (py in 0 until height) for (px in 0 until width) {
            val mx = minX + (px + 0.5) / width * (maxX - minX)
            val my = maxY - (py + 0.5) / height * (maxY - minY)
            val lon = if (mercator) mx / 20037508.34 * 180 else mx
            val lat = if (mercator) (2 * atan(exp(my / 20037508.34 * PI)) - PI / 2) * 180 / PI else my
            valueAt(layer, lat, lon)?.let { image.setRGB(px, py, colour(layer, it)) }
        }
        val png = ByteArrayOutputStream().also { ImageIO.write(image, "png", it) }.toByteArray()
        return MockResponse().setHeader("Content-Type", "image/png").setBody(Buffer().write(png))
    }

    /** Blue for the layer's lowest values through green and yellow to red for its highest. */
    private fun colour(layer: JSONObject, value: Double): Int {
        val range = layer.optJSONArray("valueRange")
        val low = range?.getDouble(0) ?: 0.0
        val high = range?.getDouble(1) ?: 70.0
        val share = ((value - low) / (high - low)).coerceIn(0.0, 1.0)
        return java.awt.Color.HSBtoRGB((0.66 * (1 - share)).toFloat(), 1f, 1f)
    }

    private fun serviceException(message: String) = xml(
        "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<ServiceExceptionReport version=\"1.3.0\"><ServiceException>$message</ServiceException></ServiceExceptionReport>"
    )

    private fun xml(body: String) = MockResponse().setHeader("Content-Type", "text/xml; charset=UTF-8").setBody(body)

    // --- WFS -------------------------------------------------------------------------------

    private fun wfs(url: HttpUrl): MockResponse {
        val start = Instant.parse(param(url, "starttime"))
        val end = Instant.parse(param(url, "endtime"))
        val (west, south, east, north) = (param(url, "bbox") ?: "-180,-90,180,90").split(",").map { it.toDouble() }
        fun inside(place: JSONObject) = place.getDouble("lon") in west..east && place.getDouble("lat") in south..north
        return when (param(url, "storedquery_id")) {
            "fmi::observations::lightning::multipointcoverage" -> {
                val strikes = data.optJSONArray("lightning").objects()
                    .map { it to now.minusSeconds((it.getDouble("minutesAgo") * 60).toLong()) }
                    .filter { (strike, time) -> inside(strike) && time >= start && time <= end }
                xml(coverage(
                    strikes.map { (s, time) -> "${s.getDouble("lat")} ${s.getDouble("lon")}  ${time.epochSecond}" },
                    strikes.map { (s, _) -> "${s.optInt("multiplicity", 1)} ${s.getDouble("peakCurrent")} ${s.getInt("cloud")} 0.0" },
                    ""
                ))
            }
            "fmi::observations::weather::multipointcoverage" -> weather(start, end, ::inside)
            else -> serviceException("No such stored query")
        }
    }

    /** FMI's weather columns, in the order of its multipointcoverage answer. */
    private val weatherColumns = listOf("t2m", "ws_10min", "wg_10min", "wd_10min", "rh", "td", "r_1h", "ri_10min", "snow_aws", "p_sea", "vis", "n_man", "wawa")

    /** Each station in the bbox once per 10 minutes between start and end, up to its newest observation. */
    private fun weather(start: Instant, end: Instant, inside: (JSONObject) -> Boolean): MockResponse {
        val stations = data.optJSONArray("stations").objects().filter(inside)
        val positions = mutableListOf<String>()
        val tuples = mutableListOf<String>()
        val firstStep = Instant.ofEpochSecond((start.epochSecond + 599) / 600 * 600)
        for (station in stations) {
            val newest = now.minus(station.optLong("minutesSinceNewest", 0), ChronoUnit.MINUTES)
            var time = firstStep
            while (time <= end && time <= newest) {
                positions += "${station.getDouble("lat")} ${station.getDouble("lon")}  ${time.epochSecond}"
                val values = station.getJSONObject("values")
                // Every 10-minute step repeats the station's one set of values, where the service
                // reports each step's own measurement.
                tuples += weatherColumns.joinToString(" ") { if (values.has(it)) values.getDouble(it).toString() else "NaN" }
                time = time.plus(10, ChronoUnit.MINUTES)
            }
        }
        val points = stations.joinToString("\n") {
            "<gml:pointMember><gml:Point gml:id=\"point-${it.getString("fmisid")}\" srsDimension=\"2\">" +
                "<gml:name>${it.getString("name")}</gml:name><gml:pos>${it.getDouble("lat")} ${it.getDouble("lon")} </gml:pos></gml:Point></gml:pointMember>"
        }
        return xml(coverage(positions, tuples, points))
    }

    /** One wfs:member holding a gmlcov:MultiPointCoverage of positions and tuples, with its stations' points. */
    private fun coverage(positions: List<String>, tuples: List<String>, points: String) = """<?xml version="1.0" encoding="UTF-8"?>
<wfs:FeatureCollection xmlns:wfs="http://www.opengis.net/wfs/2.0" xmlns:gml="http://www.opengis.net/gml/3.2" xmlns:gmlcov="http://www.opengis.net/gmlcov/1.0" numberMatched="1" numberReturned="1">
<wfs:member><gml:MultiPoint gml:id="mp-1">$points</gml:MultiPoint>
<gmlcov:MultiPointCoverage gml:id="mpcv-1"><gml:domainSet><gmlcov:SimpleMultiPoint gml:id="smp-1" srsDimension="3"><gmlcov:positions>
${positions.joinToString("\n")}
</gmlcov:positions></gmlcov:SimpleMultiPoint></gml:domainSet><gml:rangeSet><gml:DataBlock><gml:doubleOrNilReasonTupleList>
${tuples.joinToString("\n")}
</gml:doubleOrNilReasonTupleList></gml:DataBlock></gml:rangeSet></gmlcov:MultiPointCoverage></wfs:member>
</wfs:FeatureCollection>"""

    // --- Update host -----------------------------------------------------------------------

    /** An APK-shaped file (a zip archive) of about `size` bytes; nothing installs it here. */
    private fun apk(size: Int): ByteArray = ByteArrayOutputStream().also { bytes ->
        ZipOutputStream(bytes).use { zip ->
            zip.setLevel(0)
            zip.putNextEntry(ZipEntry("AndroidManifest.xml"))
            zip.write(ByteArray(size) { (it % 251).toByte() })
            zip.closeEntry()
        }
    }.toByteArray()

    private fun update(url: HttpUrl): MockResponse {
        val update = data.optJSONObject("update") ?: JSONObject()
        val apkPath = "/app/WeatherRadar-${update.optString("versionName")}.apk"
        return when (url.encodedPath) {
            "/app/version_radar.json" -> MockResponse().setHeader("Content-Type", "application/json").setBody(
                JSONObject().put("versionCode", update.getInt("versionCode")).put("versionName", update.getString("versionName"))
                    .put("apkUrl", "https://updates.example$apkPath").toString()
            )
            apkPath -> MockResponse().setHeader("Content-Type", "application/vnd.android.package-archive").setBody(Buffer().write(apk(update.optInt("apkBytes", 4096))))
            "/app/status_radar.json" -> MockResponse().setHeader("Content-Type", "application/json")
                .setBody(JSONObject().put("active", data.optBoolean("appActive", true)).toString())
            else -> MockResponse().setResponseCode(404)
        }
    }
}

private fun JSONArray?.objects(): List<JSONObject> = if (this == null) emptyList() else (0 until length()).map { getJSONObject(it) }

/** Great-circle distance in km. */
private fun distanceKm(lat1: Double, lon1: Double, lat2: Double, lon2: Double): Double {
    val dLat = Math.toRadians(lat2 - lat1)
    val dLon = Math.toRadians(lon2 - lon1)
    val a = Math.sin(dLat / 2).let { it * it } +
        Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLon / 2).let { it * it }
    return 6371.0 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a))
}
