/*
 * Wraps the FileEntry list that a listing answers with; it stays null until set.
 */
package de.lanritro.x4.adapter.googlecloud.drive.beans;

import java.util.List;

/**
 * The files an operation lists.
 */
public class Files {
    private List<FileEntry> files;

    public List<FileEntry> getFiles() { return files; }

    public void setFiles(List<FileEntry> files) { this.files = files; }
}
