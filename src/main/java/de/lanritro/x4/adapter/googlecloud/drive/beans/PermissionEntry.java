/*
 * Holds one grant on a Drive file as text: id, role, scope and account. The tests read role and
 * scope back in lowercase, such as writer or group, even when they were passed in uppercase.
 */
package de.lanritro.x4.adapter.googlecloud.drive.beans;

/**
 * A permission of a file: its role, scope (the grantee type) and account.
 */
public class PermissionEntry {
    private String id;
    private String role;
    private String scope;
    private String account;

    public String getId() { return id; }

    public void setId(String id) { this.id = id; }

    public String getRole() { return role; }

    public void setRole(String role) { this.role = role; }

    public String getScope() { return scope; }

    public void setScope(String scope) { this.scope = scope; }

    public String getAccount() { return account; }

    public void setAccount(String account) { this.account = account; }
}
