// Stand-in for the integration server's API (the host is not to be had here): only what the adapters use.
package de.lanritro.integration.adapter.core;

/**
 * Unchecked exception for a parameter an operation needs and did not get.
 */
public class RequiredAdapterParameterException extends RuntimeException {
    public RequiredAdapterParameterException(String message) {
        super(message);
    }
}
