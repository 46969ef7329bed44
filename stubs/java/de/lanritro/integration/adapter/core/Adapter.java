// Stand-in for the integration server's API (the host is not to be had here): only what the adapters use.
package de.lanritro.integration.adapter.core;

/**
 * An adapter the host loads: it is initialised with a status, runs operations and is cleaned up.
 */
public interface Adapter {
    void init(Status status, long actionId) throws AdapterException;

    void cleanup() throws AdapterException;

    Object getConfigurationBean();
}
