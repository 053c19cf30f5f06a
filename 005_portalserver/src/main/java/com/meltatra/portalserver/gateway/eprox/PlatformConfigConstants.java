package com.meltatra.portalserver.gateway.eprox;

/**
 * PlatformConfigConstants -- names of the platform settings (EProxy reads
 * them by name).
 */
interface PlatformConfigConstants {
}
