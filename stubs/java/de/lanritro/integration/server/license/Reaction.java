// Stand-in for the integration server's API (the host is not to be had here): only what the adapters use.
package de.lanritro.integration.server.license;

/**
 * What the host does when an adapter's licence is missing.
 */
public enum Reaction {
    Log
}
