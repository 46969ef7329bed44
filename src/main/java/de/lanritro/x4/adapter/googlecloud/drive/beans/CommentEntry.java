/*
 * Holds one comment on a Drive file as id, author and text; DriveAdapterTest expects ReadComments
 * to print these in creation order, with author, comment and id elements in that order.
 */
package de.lanritro.x4.adapter.googlecloud.drive.beans;

/**
 * A comment of a file with its author.
 */
public class CommentEntry {
    private String id;
    private String author;
    private String comment;

    public String getId() { return id; }

    public void setId(String id) { this.id = id; }

    public String getAuthor() { return author; }

    public void setAuthor(String author) { this.author = author; }

    public String getComment() { return comment; }

    public void setComment(String comment) { this.comment = comment; }
}
