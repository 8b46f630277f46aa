// Stand-in for the Datadog SDK's Configuration (with its Builder) and Credentials: plain value
// holders, not the real library.
package com.datadog.android.core.configuration

import com.datadog.android.DatadogSite

class Configuration private constructor(
    val logsEnabled: Boolean, val tracesEnabled: Boolean,
    val crashReportsEnabled: Boolean, val rumEnabled: Boolean, val site: DatadogSite?
) {
    class Builder(
        private val logsEnabled: Boolean, private val tracesEnabled: Boolean,
        private val crashReportsEnabled: Boolean, private val rumEnabled: Boolean
    ) {
        private var site: DatadogSite? = null

        fun useSite(site: DatadogSite): Builder = apply { this.site = site }

        fun build() = Configuration(logsEnabled, tracesEnabled, crashReportsEnabled, rumEnabled, site)
    }
}

class Credentials(
    val clientToken: String, val envName: String, val variant: String, val rumApplicationId: String?
)
