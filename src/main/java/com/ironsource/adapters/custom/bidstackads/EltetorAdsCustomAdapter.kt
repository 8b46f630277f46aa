/*
 * Defines the log tag string used for adapter log messages.
 */
package com.ironsource.adapters.custom.bidstackads

const val ADAPTER_LOG_TAG = "BMAS:ADPTR_IRON_SOURCE"
