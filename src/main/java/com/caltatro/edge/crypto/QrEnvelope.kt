package com.caltatro.edge.crypto

/**
 * A decoded QR: [payload] is the payload JSON text, [signature] the HMAC bytes (empty on a
 * provisional QR).
 */
class QrEnvelope(val payload: String, val signature: ByteArray)
