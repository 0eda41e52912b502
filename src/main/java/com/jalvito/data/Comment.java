/*
 * Holds one comment as an immutable value: the constructor fills every field and only getters
 * follow. CommentAdapter reads the avatar URL and timestamp for the image load and turns
 * secondsAgo into the displayed date.
 */
package com.jalvito.data;

/**
 * Comment - one row of a post's comment list. secondsAgo is -1 for the post title row ("main").
 */
public class Comment {

	private String id;
	private String body;
	private String userId;
	private String avatarUrl;
	/**
	 * Passed to ImageManager together with the avatar URL when the row is drawn.
	 */
	private int avatarTimestamp;
	private String username;
	private int secondsAgo;

	public Comment(String id, String body, String userId, String avatarUrl, int avatarTimestamp,
			String username, int secondsAgo) {
		this.id = id;
		this.body = body;
		this.userId = userId;
		this.avatarUrl = avatarUrl;
		this.avatarTimestamp = avatarTimestamp;
		this.username = username;
		this.secondsAgo = secondsAgo;
	}

	public String getId() {
		return id;
	}

	public String getBody() {
		return body;
	}

	public String getUserId() {
		return userId;
	}

	public String getAvatarUrl() {
		return avatarUrl;
	}

	public int getAvatarTimestamp() {
		return avatarTimestamp;
	}

	public String getUsername() {
		return username;
	}

	public int getSecondsAgo() {
		return secondsAgo;
	}
}
