package ai.zallavel.core.server

/** A device-state request was rejected by the server. */
class DeviceStateServerException(val statusCode: Int) :
    Exception("Device state server error (HTTP $statusCode)")
