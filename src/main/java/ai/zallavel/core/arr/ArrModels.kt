package ai.zallavel.core.arr

import java.util.Locale
import java.util.UUID

/** A new connection id: a random UUID in upper case. */
internal fun newConnectionId(): String = UUID.randomUUID().toString().uppercase(Locale.ROOT)
