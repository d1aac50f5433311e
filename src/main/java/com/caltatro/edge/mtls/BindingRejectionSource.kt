package com.caltatro.edge.mtls

/** Where a wrong-tenant binding was refused. */
enum class BindingRejectionSource {
    DEVICE_LOGIN,
}
