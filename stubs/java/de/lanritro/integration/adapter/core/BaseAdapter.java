// Stand-in for the integration server's API (the host is not to be had here): only what the adapters use.
package de.lanritro.integration.adapter.core;

/**
 * Base of adapters that keep nothing but their status between init and cleanup.
 */
public abstract class BaseAdapter implements Adapter {
    protected Status status;

    @Override
    public void init(Status status, long actionId) throws AdapterException {
        this.status = status;
    }

    @Override
    public void cleanup() throws AdapterException {
    }
}
