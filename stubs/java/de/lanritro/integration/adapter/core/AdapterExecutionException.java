// Stand-in for the integration server's API (the host is not to be had here): only what the adapters use.
package de.lanritro.integration.adapter.core;

/**
 * Unchecked exception that ends an operation; the host reports its message.
 */
public class AdapterExecutionException extends RuntimeException {
    public AdapterExecutionException(String message) {
        super(message);
    }

    public AdapterExecutionException(Throwable cause) {
        super(cause.getMessage(), cause);
    }
}
