// Stand-in for the integration server's API (the host is not to be had here): only what the adapters use.
package de.lanritro.integration.adapter.core;

/**
 * Base of adapters that need nothing from init and cleanup.
 */
public abstract class BaseAdapter implements Adapter {
    @Override
    public void init(Status status, long actionId) throws AdapterException {
    }

    @Override
    public void cleanup() throws AdapterException {
    }
}
