package com.privavia.whereismytrain.domain

/**
 * Kind of transport a service runs with
 */
enum class ServiceTypeEnum {
    /**
     * Written to parcels by name, so renaming changes what Service reads back.
     */
    TRAIN,
    BUS,
    FERRY
}
