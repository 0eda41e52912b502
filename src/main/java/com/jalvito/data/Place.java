/*
 * Carries one place as a Serializable value. The id, name and location are fixed at construction,
 * while the photo and video counts and the isNew flag are set afterwards through setters. The
 * four-argument constructor chains to the three-argument one and then sets groupCount.
 */
package com.jalvito.data;

import java.io.Serializable;

import com.google.android.maps.GeoPoint;

/**
 * Place - a venue a post belongs to. gPoint is null for place search results.
 */
public class Place implements Serializable {

	private String id;
	private GeoPoint gPoint;
	private String name;
	/** Posts at this place (map posts only). */
	private int groupCount;
	/**
	 * Stays 0, like videosCount, until its setter is called.
	 */
	private int photosCount;
	private int videosCount;
	/** True for the "add a new place" entry of the places list. */
	private boolean isNew = false;

	public Place(String id, GeoPoint gPoint, String name) {
		this.id = id;
		this.gPoint = gPoint;
		this.name = name;
	}

	/**
	 * The three-argument form leaves groupCount at 0.
	 */
	public Place(String id, GeoPoint gPoint, String name, int groupCount) {
		this(id, gPoint, name);
		this.groupCount = groupCount;
	}

	public String getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public GeoPoint getgPoint() {
		return gPoint;
	}

	public int getGroupCount() {
		return groupCount;
	}

	public boolean isNew() {
		return isNew;
	}

	public void setNew(boolean isNew) {
		this.isNew = isNew;
	}

	public int getPhotosCount() {
		return photosCount;
	}

	public void setPhotosCount(int photosCount) {
		this.photosCount = photosCount;
	}

	public int getVideosCount() {
		return videosCount;
	}

	public void setVideosCount(int videosCount) {
		this.videosCount = videosCount;
	}
}
