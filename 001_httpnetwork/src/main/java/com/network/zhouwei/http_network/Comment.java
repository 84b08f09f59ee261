/*
 * Holds the data of one comment as plain String fields that callers fill through setters and read
 * back through getters, with no validation, conversion or logic linking one field to another.
 */
package com.network.zhouwei.http_network;

/**
 * The implicit no-argument constructor leaves every field null, so a getter returns null until its
 * setter has run.
 */
public class Comment {
    private  String commentId;
    private String username;
    private String context;
    private  String approver ;
    private String images_url;
    /**
     * Counts are kept as text, so a caller needing arithmetic must parse them and handle
     * non-numeric or null values itself.
     */
    private String lookThroughNum;
    private String images;
    /**
     * Like the view count, this is text rather than a number.
     */
    private  String approverCouner;
    private String location;
    private String tag;
    private String discuss;

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getContext() {
        return context;
    }

    public void setContext(String context) {
        this.context = context;
    }

    public String getImages_url() {
        return images_url;
    }

    public void setImages_url(String images_url) {
        this.images_url = images_url;
    }

    public String getLookThroughNum() {
        return lookThroughNum;
    }

    public void setLookThroughNum(String lookThroughNum) {
        this.lookThroughNum = lookThroughNum;
    }

    public String getCommentId() {
        return commentId;
    }

    public void setCommentId(String commentId) {
        this.commentId = commentId;
    }

    public String getApprover() {
        return approver;
    }

    public void setApprover(String approver) {
        this.approver = approver;
    }

    public String getApproverCouner() {
        return approverCouner;
    }

    public void setApproverCouner(String approverCouner) {
        this.approverCouner = approverCouner;
    }

    public String getLocation() {
        return location;
    }

    public void setLocation(String location) {
        this.location = location;
    }

    public String getTag() {
        return tag;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }

    public String getDiscuss() {
        return discuss;
    }

    /**
     * Stores the value as given, including null or empty text; the last call wins.
     */
    public void setDiscuss(String discuss) {
        this.discuss = discuss;
    }
}
