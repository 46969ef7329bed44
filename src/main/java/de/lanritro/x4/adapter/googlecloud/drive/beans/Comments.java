/*
 * Wraps a file's CommentEntry list, which the output nests under a comments element.
 */
package de.lanritro.x4.adapter.googlecloud.drive.beans;

import java.util.List;

/**
 * The comments of a file.
 */
public class Comments {
    private List<CommentEntry> comments;

    public List<CommentEntry> getComments() { return comments; }

    public void setComments(List<CommentEntry> comments) { this.comments = comments; }
}
