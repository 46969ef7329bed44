// Stand-in for the integration server's API (the host is not to be had here): only what the adapters use.
package de.lanritro.integration.adapter.core;

/**
 * The status an adapter reports to the host: an error flag and, when set, a status code.
 */
public class Status {
    private boolean error;
    private Integer status;

    public void setError() {
        this.error = true;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public boolean isError() {
        return error;
    }

    public Integer getStatus() {
        return status;
    }
}
