// Stand-in for the integration server's API (the host is not to be had here): only what the adapters use.
package de.lanritro.integration.adapter.core;

/**
 * Checked exception of the adapter life cycle (init and cleanup).
 */
public class AdapterException extends Exception {
}
