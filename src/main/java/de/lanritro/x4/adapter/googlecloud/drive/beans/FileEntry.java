/*
 * Describes one Drive file or folder: id, kind, name, size, creation time, parent folders and
 * permissions, each of which may stay null until set. DriveAdapterTest expects the XML for it to
 * list these properties in alphabetical order, from createdTime first to size last, with id
 * directly after fullName.
 */
package de.lanritro.x4.adapter.googlecloud.drive.beans;

import java.util.List;

/**
 * A Drive file or folder as an operation returns it: what a listing fills, or its full metadata.
 */
public class FileEntry {
    private String id;
    private String kind;
    private String fullName;
    /**
     * Boxed so that it can stay null; f2.txt holds the six bytes of "second", so its metadata must
     * end with size 6.
     */
    private Long size;
    /**
     * Kept as text; the tests match it as a date, the letter T, then a time made of digits, colons
     * and dots.
     */
    private String createdTime;
    private List<Parent> parents;
    private Permissions permissions;

    public String getId() { return id; }

    public void setId(String id) { this.id = id; }

    public String getKind() { return kind; }

    public void setKind(String kind) { this.kind = kind; }

    public String getFullName() { return fullName; }

    public void setFullName(String fullName) { this.fullName = fullName; }

    public Long getSize() { return size; }

    public void setSize(Long size) { this.size = size; }

    public String getCreatedTime() { return createdTime; }

    public void setCreatedTime(String createdTime) { this.createdTime = createdTime; }

    public List<Parent> getParents() { return parents; }

    public void setParents(List<Parent> parents) { this.parents = parents; }

    public Permissions getPermissions() { return permissions; }

    public void setPermissions(Permissions permissions) { this.permissions = permissions; }
}
