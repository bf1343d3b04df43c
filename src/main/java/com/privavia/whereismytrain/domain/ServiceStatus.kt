package com.privavia.whereismytrain.domain

/**
 * Status of a service
 */
enum class ServiceStatus {
    /**
     * Written to parcels by name, so renaming changes what Service reads back.
     */
    CANCELLED,
    ON_TIME,
    DELAYED,
    LATE
}
