/*
 * Holds only the id of a folder that contains a file or folder.
 */
package de.lanritro.x4.adapter.googlecloud.drive.beans;

/**
 * A folder that holds a file.
 */
public class Parent {
    private String id;

    public String getId() { return id; }

    public void setId(String id) { this.id = id; }
}
