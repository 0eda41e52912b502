/*
 * Stores one post placed on a map: its id, geographic point, optional screen point, thumbnail,
 * author, place, counters and media type. It also keeps working state for grouping posts into
 * clusters. Each constructor marks the post unvisited and outside any neighborhood, and sets its
 * cluster point to its own location with a neighbor count of 1, so a fresh post counts as a
 * cluster of one. The setters then let other code change the visited, neighbor, cluster point,
 * count and cluster id fields.
 */
package com.jalvito.data;

import android.graphics.Point;

import com.google.android.maps.GeoPoint;

import java.io.Serializable;

/**
 * Post - Used to store all data about posts
 */
public class Post implements Serializable {

    /**
     * Values for mediaType; a post whose media type is never set keeps 0, which equals
     * MEDIA_PHOTO.
     */
    public static final int MEDIA_PHOTO = 0;
    public static final int MEDIA_VIDEO = 1;

    private String id;
    private GeoPoint gPoint;
    /**
     * Screen position from android.graphics; no constructor sets it, so it is null until setPoint
     * is called.
     */
    private Point point;
    private boolean visited;
    private boolean inNeighbor;
    /**
     * Location of the cluster this post belongs to; it starts as the post's own gPoint. setgPoint
     * does not change it, so a later setgPoint call leaves the cluster point where it was.
     */
    private GeoPoint clusterGPoint;
    /**
     * Starts at 1, counting the post itself.
     */
    private int numberOfNeighbors;
    private String thumbnailUrl;
    /**
     * No constructor sets it, so it reads 0 until assigned.
     */
    private int clusterId;
    private Place place;
    private User author;
    private int starpinCount;
    private int commentsCount;
    private boolean hasStarpin;
    private String title;
    private int mediaType;
    /**
     * 0 after every constructor until setPromotion is called.
     */
    private int promotion = 0;

    public Post(String in_id, GeoPoint in_gPoint) {
        this.setId(in_id);
        this.setgPoint(in_gPoint);
        this.setVisited(false);
        this.setInNeighbor(false);
        // Example: a post created at GeoPoint g reports getClusterGPoint() == g and
        // getNumberOfNeighbors() == 1 until setClusterGPoint or setNumberOfNeighbors changes them.
        this.clusterGPoint = in_gPoint;
        this.numberOfNeighbors = 1;
    }

    public Post(String in_id, GeoPoint in_gPoint, String thumb_url) {
        this.setId(in_id);
        this.setgPoint(in_gPoint);
        this.setThumbnailUrl(thumb_url);
        this.setVisited(false);
        this.setInNeighbor(false);
        this.clusterGPoint = in_gPoint;
        this.numberOfNeighbors = 1;
    }

    /**
     * Sets author and place but leaves thumbnailUrl null, unlike the three-argument form.
     */
    public Post(String in_id, GeoPoint in_gPoint, User in_author, Place in_place) {
        this.setId(in_id);
        this.setgPoint(in_gPoint);
        this.setVisited(false);
        this.setInNeighbor(false);
        this.clusterGPoint = in_gPoint;
        this.numberOfNeighbors = 1;

        this.setAuthor(in_author);
        this.setPlace(in_place);
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public GeoPoint getgPoint() {
        return gPoint;
    }

    public void setgPoint(GeoPoint gPoint) {
        this.gPoint = gPoint;
    }

    public Point getPoint() {
        return point;
    }

    public void setPoint(Point point) {
        this.point = point;
    }

    public boolean isVisited() {
        return visited;
    }

    public void setVisited(boolean visited) {
        this.visited = visited;
    }

    public boolean isInNeighbor() {
        return inNeighbor;
    }

    public void setInNeighbor(boolean inNeighbor) {
        this.inNeighbor = inNeighbor;
    }

    public GeoPoint getClusterGPoint() {
        return clusterGPoint;
    }

    public void setClusterGPoint(GeoPoint clusterGPoint) {
        this.clusterGPoint = clusterGPoint;
    }

    public int getNumberOfNeighbors() {
        return numberOfNeighbors;
    }

    public void setNumberOfNeighbors(int numberOfNeighbors) {
        this.numberOfNeighbors = numberOfNeighbors;
    }

    public String getThumbnailUrl() {
        return thumbnailUrl;
    }

    public void setThumbnailUrl(String thumbnailUrl) {
        this.thumbnailUrl = thumbnailUrl;
    }

    public int getClusterId() {
        return clusterId;
    }

    public void setClusterId(int clusterId) {
        this.clusterId = clusterId;
    }

    public Place getPlace() {
        return place;
    }

    public void setPlace(Place place) {
        this.place = place;
    }

    public User getAuthor() {
        return author;
    }

    public void setAuthor(User author) {
        this.author = author;
    }

    public int getStarpinCount() {
        return starpinCount;
    }

    public void setStarpinCount(int starpinCount) {
        this.starpinCount = starpinCount;
    }

    public int getCommentsCount() {
        return commentsCount;
    }

    public void setCommentsCount(int commentsCount) {
        this.commentsCount = commentsCount;
    }

    public boolean isHasStarpin() {
        return hasStarpin;
    }

    public void setHasStarpin(boolean hasStarpin) {
        this.hasStarpin = hasStarpin;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public int getMediaType() {
        return mediaType;
    }

    public void setMediaType(int mediaType) {
        this.mediaType = mediaType;
    }

    public int getPromotion() {
        return promotion;
    }

    public void setPromotion(int promotion) {
        this.promotion = promotion;
    }
}
