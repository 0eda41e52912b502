/*
 * Stores a user's profile: identity, avatar URL, a type code, follower and media counts,
 * description, a link and tokens for several external services. The short constructor fills only
 * id, username, avatar URL and type, while the long one adds the counts and description. All other
 * fields, including the tokens and thumb ids, are filled only through setters.
 */
package com.jalvito.data;

import java.io.Serializable;

/**
 * User data class - Used to store all data about user
 */
public class User implements Serializable {

    /**
     * Values meant for userType; the constructors accept any int and do not check it against these
     * three.
     */
    public static final int OWN_USER = 1;
    public static final int INSTAGRAM_USER = 2;
    public static final int SECTION_HEADER = 3;

    private String id;
    private String username;
    private String avatarUrl;
    private String photoThumbId;
    private String videoThumbId;
    private int userType;
    private int followingCount;
    private int followedByCount;
    private int photos;
    private int videos;
    private int starpins;
    private String desc;
    /**
     * Starts false; setFollowing writes this field, so the accessor names differ from the field's.
     */
    private boolean isFollowing = false;
    /**
     * Starts at 1, not 0, for every new user, whichever constructor runs.
     */
    private int avatarTimestamp = 1;
    private String www;
    /**
     * The four token fields are never set by a constructor and stay null until their setters run.
     */
    private String facebookToken;
    private String twitterToken;
    private String foursquareToken;
    private String instagramToken;



    /**
     * Leaves all counts at 0, desc, www, thumb ids and tokens null, isFollowing false and
     * avatarTimestamp 1.
     */
    public User(String id, String username, String avatarUrl, int userType){
        this.id = id;
        this.username = username;
        this.avatarUrl = avatarUrl;
        this.userType = userType;
    }

    /**
     * Identity fields are assigned directly, while the counts and description go through their
     * setters; both paths store the value unchanged. www, thumb ids and tokens stay null here too.
     */
    public User(String in_id, String in_username, String in_avatar_url, int in_user_type, int in_following_count, int in_followedby_count, int in_photos, int in_videos, int in_starpins, String in_desc){
        this.id = in_id;
        this.username = in_username;
        this.avatarUrl = in_avatar_url;
        this.userType = in_user_type;
        this.setFollowingCount(in_following_count);
        this.setFollowedByCount(in_followedby_count);
        this.setPhotos(in_photos);
        this.setVideos(in_videos);
        this.setStarpins(in_starpins);
        this.setDesc(in_desc);
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getAvatarUrl() {
        return avatarUrl;
    }

    public void setAvatarUrl(String avatarUrl) {
        this.avatarUrl = avatarUrl;
    }

    public int getUserType() {
        return userType;
    }

    public void setUserType(int userType) {
        this.userType = userType;
    }

    public int getFollowingCount() {
        return followingCount;
    }

    public void setFollowingCount(int followingCount) {
        this.followingCount = followingCount;
    }

    public int getFollowedByCount() {
        return followedByCount;
    }

    public void setFollowedByCount(int followedByCount) {
        this.followedByCount = followedByCount;
    }

    public int getPhotos() {
        return photos;
    }

    public void setPhotos(int photos) {
        this.photos = photos;
    }

    public int getVideos() {
        return videos;
    }

    public void setVideos(int videos) {
        this.videos = videos;
    }

    public int getStarpins() {
        return starpins;
    }

    public void setStarpins(int starpins) {
        this.starpins = starpins;
    }

    public String getDesc() {
        return desc;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }

    public String getPhotoThumbId() {
        return photoThumbId;
    }

    public void setPhotoThumbId(String photoThumbId) {
        this.photoThumbId = photoThumbId;
    }

    public String getVideoThumbId() {
        return videoThumbId;
    }

    public void setVideoThumbId(String videoThumbId) {
        this.videoThumbId = videoThumbId;
    }

    public boolean isFollowing() {
        return isFollowing;
    }

    public void setFollowing(boolean following) {
        isFollowing = following;
    }

    public int getAvatarTimestamp() {
        return avatarTimestamp;
    }

    public void setAvatarTimestamp(int avatarTimestamp) {
        this.avatarTimestamp = avatarTimestamp;
    }

    public String getWww() {
        return www;
    }

    public void setWww(String www) {
        this.www = www;
    }

    public String getFacebookToken() {
        return facebookToken;
    }

    public void setFacebookToken(String facebookToken) {
        this.facebookToken = facebookToken;
    }

    public String getTwitterToken() {
        return twitterToken;
    }

    public void setTwitterToken(String twitterToken) {
        this.twitterToken = twitterToken;
    }

    public String getFoursquareToken() {
        return foursquareToken;
    }

    public void setFoursquareToken(String foursquareToken) {
        this.foursquareToken = foursquareToken;
    }

    public String getInstagramToken() {
        return instagramToken;
    }

    public void setInstagramToken(String instagramToken) {
        this.instagramToken = instagramToken;
    }
}
