/*
 * Holds a single notification record: an int type, the ids of the user and post it concerns, its
 * text and its age. The three constructors fill different subsets of the fields. postThumb and
 * userThumb are filled only through their setters, so a caller must know which constructor built
 * an object before relying on a getter.
 */
package com.jalvito.data;

/**
 * Notification class - Stores all data about notification
 */
public class Notification {

    /**
     * Kind of notification as a plain int; the class defines no constants for its values.
     */
    private int type;
    private String id;
    private String userId;
    private String postId;
    private String body;
    private String postThumb;
    private String userThumb;
    /**
     * Age in seconds; the five-argument constructor leaves it at 0.
     */
    private int secondsAgo;
    private String username;
    private String comment;
    private int mediaType;
    /**
     * Kept as an int, and set only by the ten-argument constructor or the setter.
     */
    private int timestamp;

    public Notification(int type, String id, String userId, String postId, String body, int secondsAgo)
    {
        this.setType(type);
        this.setId(id);
        this.setUserId(userId);
        this.setPostId(postId);
        this.setBody(body);
        this.setSecondsAgo(secondsAgo);
    }

    /**
     * Fullest constructor: besides the fields of the six-argument form it sets mediaType,
     * username, comment and timestamp. postThumb and userThumb still stay null.
     */
    public Notification(int type, String id, int mediaType, String userId, String username, int timestamp, String postId, String body, int secondsAgo, String comment)
    {
        this.setType(type);
        this.setId(id);
        this.setMediaType(mediaType);
        this.setUserId(userId);
        this.setUsername(username);
        this.setPostId(postId);
        this.setBody(body);
        this.setSecondsAgo(secondsAgo);
        this.setComment(comment);
        this.setTimestamp(timestamp);
    }

    /**
     * Leaves secondsAgo, mediaType and timestamp at 0 and username and comment null.
     */
    public Notification(int type, String id, String userId, String postId, String body)
    {
        this.setType(type);
        this.setId(id);
        this.setUserId(userId);
        this.setPostId(postId);
        this.setBody(body);

    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getPostId() {
        return postId;
    }

    public void setPostId(String postId) {
        this.postId = postId;
    }

    public String getBody() {
        return body;
    }

    public void setBody(String body) {
        this.body = body;
    }

    public String getPostThumb() {
        return postThumb;
    }

    public void setPostThumb(String postThumb) {
        this.postThumb = postThumb;
    }

    public String getUserThumb() {
        return userThumb;
    }

    public void setUserThumb(String userThumb) {
        this.userThumb = userThumb;
    }

    public int getSecondsAgo() {
        return secondsAgo;
    }

    public void setSecondsAgo(int secondsAgo) {
        this.secondsAgo = secondsAgo;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getComment() {
        return comment;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    public int getMediaType() {
        return mediaType;
    }

    public void setMediaType(int mediaType) {
        this.mediaType = mediaType;
    }

    public int getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(int timestamp) {
        this.timestamp = timestamp;
    }
}
