/*
 * Fetches weather observations from the FMI open data WFS service for a fixed bounding box over
 * the last radarTimeRangeHours, with the blocking network and parsing work run on the IO
 * dispatcher. MainActivity fields serve as a time-based cache: lastFetchTimeObs and observations
 * let repeated calls within CACHE_VALIDITY_MS_OBS skip the request. A fresh fetch parses the XML
 * into Observation rows by pairing position lines with data tuple lines, then adds station names
 * and ids by matching coordinates. The result is filtered to five-minute marks and used to rebuild
 * stationObservations, the sorted timestamp list and its millisecond map.
 */
package com.example.WeatherRadar

import android.util.Log
import com.example.WeatherRadar.MainActivity.Observation
import java.io.ByteArrayInputStream
import java.net.URLEncoder
import java.util.Date
import java.util.concurrent.TimeUnit
import javax.xml.parsers.DocumentBuilderFactory
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request
import org.w3c.dom.Element

/**
 * Callers suspend here while the blocking request and parse run on Dispatchers.IO, so the main
 * thread is never blocked.
 */
internal suspend fun MainActivity.fetchFmiObservations(radarTimeRangeHours: Int): List<Observation> =
    withContext(Dispatchers.IO) { readFmiObservations(radarTimeRangeHours) }

/** The blocking part of fetchFmiObservations, run off the main thread. */
private fun MainActivity.readFmiObservations(radarTimeRangeHours: Int): List<Observation> {
    val currentTimeMillis = System.currentTimeMillis()
    Log.d("MainActivity", "Starting fetchFmiObservations at ${dateFormat.format(Date(currentTimeMillis))}")

    if (lastFetchTimeObs != null) {
        // The cached list is returned whatever radarTimeRangeHours is passed, because only the age
        // of the last successful fetch is checked.
        if (currentTimeMillis - lastFetchTimeObs!! <= CACHE_VALIDITY_MS_OBS) {
            Log.d("MainActivity", "Cache is valid: last fetch was at ${dateFormat.format(Date(lastFetchTimeObs!!))}, within $CACHE_VALIDITY_MS_OBS ms, returning ${observations.size} cached observations")
            Log.d("MainActivity", "Last server observation timestamp: $lastServerTimestampObs")
            return observations
        }
    }

    Log.d("MainActivity", "Cache invalid or expired: lastFetchTimeObs=${lastFetchTimeObs?.let { dateFormat.format(Date(it)) } ?: "null"}, lastServerTimestampObs=${lastServerTimestampObs}, fetching new data")

    Log.d("MainActivity", "Clearing caches and fetching new data")
    // Clearing happens before the request, so a fetch that fails still leaves these caches empty.
    iconCache.clear()
    featureCache.clear()
    lastKnownFeatures.clear()

    // A new client is built for each uncached call, and connect and read each time out after 10
    // seconds.
    val client = OkHttpClient.Builder()
        .addInterceptor(LoggingInterceptor())
        .connectTimeout(10, TimeUnit.SECONDS)
        .readTimeout(10, TimeUnit.SECONDS)
        .build()

    val currentTime = Date()
    val endtimeParam = dateFormat.format(currentTime)
    // The start is computed in Int milliseconds, so radarTimeRangeHours = 3 gives 3 * 60 * 60 *
    // 1000 = 10,800,000 ms before now.
    val rangeStart = Date(currentTime.time - (radarTimeRangeHours * 60 * 60 * 1000))
    val starttimeParam = dateFormat.format(rangeStart)
    val bbox = "13.623047,56.800878,43.154297,69.990535"

    // The bbox commas and any characters in the formatted times, such as colons or spaces, are
    // percent-encoded so they survive as query values.
    val encodedBbox = URLEncoder.encode(bbox, "UTF-8")
    val encodedStarttime = URLEncoder.encode(starttimeParam, "UTF-8")
    val encodedEndtime = URLEncoder.encode(endtimeParam, "UTF-8")

    // The query runs from the earlier moment up to now
    val url = "https://opendata.fmi.fi/wfs?" +
            "service=WFS&version=2.0.0&request=getFeature&" +
            "storedquery_id=fmi::observations::weather::multipointcoverage&" +
            "bbox=$encodedBbox&" +
            "starttime=${encodedStarttime}&" +
            "endtime=${encodedEndtime}"

    Log.d("MainActivity", "Constructed URL: $url")

    val request = Request.Builder()
        .url(url)
        .build()

    // execute blocks, and an IOException such as a timeout is thrown here, outside the try below,
    // so it reaches the caller.
    val response = client.newCall(request).execute()
    // An error status is treated like a missing body.
    if (!response.isSuccessful) {
        Log.e("MainActivity", "Observation request failed: HTTP ${response.code}")
        response.close()
        return emptyList()
    }
    val xmlData = response.body?.string() ?: run {
        Log.e("MainActivity", "Response body is null")
        return emptyList()
    }

    Log.d("MainActivity", "XML Response length: ${xmlData.length}")
    val observationsList = mutableListOf<Observation>()

    try {
        val factory = DocumentBuilderFactory.newInstance()
        val builder = factory.newDocumentBuilder()
        val doc = builder.parse(xmlData.byteInputStream())
        doc.documentElement.normalize()

        // Tags are matched by their literal prefixed names such as "wfs:member", because the
        // factory is not namespace-aware by default.
        val members = doc.getElementsByTagName("wfs:member")
        Log.d("MainActivity", "Found ${members.length} wfs:member elements")

        for (i in 0 until members.length) {
            val member = members.item(i) as Element

            // Each line of the positions text is one point split on single spaces, with lat, lon
            // and epoch seconds at parts 0, 1 and 3.
            val positionsText = member.getElementsByTagName("gmlcov:positions").item(0)?.textContent?.trim()
            val positionsList = positionsText?.split("\n")?.map { it.trim().split(" ") }

            val dataTupleList = member.getElementsByTagName("gml:doubleOrNilReasonTupleList").item(0)?.textContent?.trim()
            val dataTupleListList = dataTupleList?.split("\n")?.map { it.trim().split(" ") }

            val pointMembers = member.getElementsByTagName("gml:pointMember")

            if (positionsList != null) {
                for (j in positionsList.indices) {
                    val positionParts = positionsList[j]
                    // Line j of positions pairs with line j of the tuple list, and lines with
                    // fewer than four parts, without a matching tuple, or with unparsable numbers
                    // are skipped.
                    if (positionParts.size >= 4 && dataTupleListList != null && j < dataTupleListList.size) {
                        val lat = positionParts[0].toDoubleOrNull() ?: continue
                        val lon = positionParts[1].toDoubleOrNull() ?: continue
                        val timestampSeconds = positionParts[3].toLongOrNull() ?: continue
                        // Seconds become milliseconds, so 1,200 s gives 1,200,000 ms.
                        val timestamp = timestampSeconds * 1000
                        val date = Date(timestamp)
                        val time = dateFormat.format(date)

                        val dataParts = dataTupleListList[j]
                        // Columns 0, 2, 3 and 9 are read by fixed index, and a missing or
                        // non-numeric value becomes null instead of dropping the row.
                        val t2m = dataParts.getOrNull(0)?.toDoubleOrNull()
                        val wg_10min = dataParts.getOrNull(2)?.toDoubleOrNull()
                        val wd_10min = dataParts.getOrNull(3)?.toDoubleOrNull()
                        val p_sea = dataParts.getOrNull(9)?.toDoubleOrNull()

                        val observation = Observation(
                            lat = lat,
                            lon = lon,
                            time = time,
                            t2m = t2m,
                            wg_10min = wg_10min,
                            wd_10min = wd_10min,
                            p_sea = p_sea,
                            name = null,
                            fmisid = null
                        )
                        observationsList.add(observation)
                    }
                }
            }

            for (k in 0 until pointMembers.length) {
                val pointMember = pointMembers.item(k) as Element

                val nameNode = pointMember.getElementsByTagName("gml:name").item(0)?.textContent
                val pointNode = pointMember.getElementsByTagName("gml:Point").item(0) as? Element
                // The station id is the point's gml:id with "point-" removed, so "point-100" gives
                // "100".
                val fmisid = pointNode?.getAttribute("gml:id")?.replace("point-", "")

                val posNode = pointMember.getElementsByTagName("gml:pos").item(0)?.textContent?.trim()
                val posParts = posNode?.split(" ")?.map { it.toDoubleOrNull() }
                if (posParts != null && posParts.size >= 2) {
                    // Coordinates are compared with exact Double equality, so a name and id attach
                    // only to rows whose parsed lat and lon match the gml:pos values exactly.
                    val obsToUpdate = observationsList.filter { it.lat == posParts[0] && it.lon == posParts[1] }
                    obsToUpdate.forEach { obs ->
                        val index = observationsList.indexOf(obs)
                        observationsList[index] = obs.copy(name = nameNode, fmisid = fmisid)
                    }
                }
            }
        }

        // The fetch time is recorded only after a successful parse and is taken from the start of
        // this call.
        lastFetchTimeObs = currentTimeMillis
        // The latest time is chosen by comparing the formatted strings, not parsed dates.
        val maxTimeObservation = observationsList.maxByOrNull { it.time }
        lastServerTimestampObs = maxTimeObservation?.time
        Log.d("MainActivity", "Updated cache metadata: lastFetchTimeObs=${dateFormat.format(Date(currentTimeMillis))}, lastServerTimestampObs=$lastServerTimestampObs")
    } catch (e: Exception) {
        Log.e("MainActivity", "XML Parsing error: ${e.message}", e)
        // Like a missing body, a failed parse leaves the stored observations as they were.
        return emptyList()
    }

    // Keep only observations whose minutes fall on a five-minute mark
    observations = observationsList.filter { observation ->
        val time = observation.time.substring(14, 16).toIntOrNull() ?: 0
        // Characters 14 to 15 of the formatted time are read as minutes, so "35" is kept and "07"
        // gives 7 % 5 = 2 and is dropped, while unparsable text becomes 0 and is kept.
        time % 5 == 0
    }
    // Rows without an fmisid are grouped under a "lat-lon" key, such as "60.2-24.9".
    stationObservations = observations.groupBy { it.fmisid ?: "${it.lat}-${it.lon}" }
    timestampsObservations = observations.map { it.time }.distinct().sorted()
    timestampMillis = timestampsObservations.associateWith { timestamp ->
        try {
            // Timestamps that fail to parse map to Long.MIN_VALUE instead of being removed from
            // the map.
            dateFormat.parse(timestamp)?.time ?: Long.MIN_VALUE
        } catch (e: Exception) {
            Log.w("MainActivity", "Error parsing timestamp: $timestamp, ${e.message}")
            Long.MIN_VALUE
        }
    }

    // The returned list is the same instance stored in observations.
    return observations
}
