/*
 * Holds one Instagram media item as a map post. It adds small, medium and big image URLs and an
 * age in seconds to the location, author, place and media type kept by Post. The full constructor
 * fills the inherited fields through Post's setters.
 */
package com.jalvito.data;

import com.google.android.maps.GeoPoint;

import java.io.Serializable;

/**
 * Pin data class - Used to store pins from Instagram
 */
public class InstagramPost extends Post implements Serializable {

    private static final long serialVersionUID = 1L;
    private String smallUrl;
    private String mediumUrl;
    private String bigUrl;
    /**
     * Age of the item in seconds as passed to the full constructor; it stays 0 when the
     * three-argument constructor is used.
     */
    private int secondsAgo;

    /**
     * Constructors for the Instagram Post
     */
    public InstagramPost(String in_id, GeoPoint in_gPoint, String thumb_url) {
        // Sets only id, location and thumbnail; the three size URLs stay null.
        super(in_id, in_gPoint, thumb_url);
    }

    /**
     * Constructors for the Instagram Post
     */
    public InstagramPost(String in_id, int in_media_type, GeoPoint in_gPoint, String smallUrl, String medium_url, String big_url, User author, Place place, int in_secondsAgo) {
        super(in_id, in_gPoint);
        // The small image URL doubles as the thumbnail, so getThumbnailUrl() and getSmallUrl()
        // start out equal.
        setThumbnailUrl(smallUrl);
        setSmallUrl(smallUrl);
        setMediumUrl(medium_url);
        setBigUrl(big_url);
        setAuthor(author);
        setPlace(place);
        setMediaType(in_media_type);
        setSecondsAgo(in_secondsAgo);
    }

    public String getSmallUrl() {
        return smallUrl;
    }

    public void setSmallUrl(String smallUrl) {
        this.smallUrl = smallUrl;
    }

    public String getMediumUrl() {
        return mediumUrl;
    }

    public void setMediumUrl(String mediumUrl) {
        this.mediumUrl = mediumUrl;
    }

    public String getBigUrl() {
        return bigUrl;
    }

    public void setBigUrl(String bigUrl) {
        this.bigUrl = bigUrl;
    }

    public int getSecondsAgo() {
        return secondsAgo;
    }

    public void setSecondsAgo(int secondsAgo) {
        this.secondsAgo = secondsAgo;
    }

}
