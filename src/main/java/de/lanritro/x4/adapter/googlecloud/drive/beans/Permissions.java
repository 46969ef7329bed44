/*
 * Wraps a file's PermissionEntry list as one property of FileEntry; the list stays null until set.
 */
package de.lanritro.x4.adapter.googlecloud.drive.beans;

import java.util.List;

/**
 * The permissions of a file.
 */
public class Permissions {
    private List<PermissionEntry> permissions;

    public List<PermissionEntry> getPermissions() { return permissions; }

    public void setPermissions(List<PermissionEntry> permissions) { this.permissions = permissions; }
}
