@file:JvmName("SonarrModelsKt")

package ai.zallavel.core.arr

import org.json.JSONObject

/** Round-trip representation mirroring what [SonarrImage.fromJson] reads. */
internal fun SonarrImage.toJson(): JSONObject =
    JSONObject()
        .putIfNotNull("coverType", coverType)
        .putIfNotNull("url", url)
        .putIfNotNull("remoteUrl", remoteUrl)
