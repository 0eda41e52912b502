/*
 * Turns raw web-service responses into app model objects (users, notifications, places, comments
 * and posts), plus yes/no flags and login state. Most parsers decode the bytes to text with
 * WebServiceClient, check the envelope with isValid, then read the "data" member as an object or
 * an array. isValid shows the server's error message as a toast when success is not 1. Image and
 * avatar addresses are built from ids with the same four-character folder rule, repeated in each
 * method. getLoginResponse stores USER_ID in PreferencesUtil, and getUser and getUserList compare
 * parsed ids against it, so own-profile handling depends on login parsing having run first.
 * Failures are swallowed and reported as null, false, or an empty or partial list, depending on
 * the method.
 */
package com.jalvito.parser;

import android.text.Html;

import com.jalvito.App;
import com.jalvito.data.Comment;
import com.jalvito.data.InstagramPost;
import com.jalvito.data.Notification;
import com.jalvito.data.Place;
import com.jalvito.data.Post;
import com.jalvito.data.User;
import com.jalvito.util.IOUtil;
import com.jalvito.util.LogUtil;
import com.jalvito.util.PreferencesUtil;
import com.jalvito.util.WebServiceClient;
import com.google.android.maps.GeoPoint;
import com.talnomex.starpin.R;

import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Parser class for parsing response from web service
 */
public class JSonParser {

	/**
	 * Check if returning response is valid or not
	 * @param result result from web service
	 */
	public boolean isValid(String result) {
		// Expects an envelope whose integer "success" equals 1. Any other value, a missing key, or
		// text that is not a JSON object yields false. On a non-1 value it reads error.message and
		// toasts it; if "error" or its "message" is missing, the JSONException path returns false
		// without a toast.
		try {
            JSONObject jResult = new JSONObject(result);
			int success = jResult.getInt("success");

			if (success == 1) {
				return true;
			} else {
				JSONObject jError = jResult.getJSONObject("error");
				String error = jError.getString("message");
				LogUtil.logToast(error);
			}
			return false;
		} catch (JSONException e) {
            e.printStackTrace();
			return false;
		}
	}
 
	/**
	 * Byte-array form: decodes with WebServiceClient first, then applies the same envelope rule as
	 * the string version. An encoding or JSON failure only prints the stack trace and falls
	 * through to false.
	 */
	public boolean isValid(byte[] bytes) {
		try {
			String result = WebServiceClient.convertResponseToString(bytes);
            JSONObject jResult = new JSONObject(result);
			int success = jResult.getInt("success");

			if (success == 1) {
				return true;
			} else {
				JSONObject jError = jResult.getJSONObject("error");
				String error = jError.getString("message");
				LogUtil.logToast(error);
			}
			return false;
		} catch (UnsupportedEncodingException e) {
            e.printStackTrace();
		} catch (JSONException e) {
            e.printStackTrace();
		}
		return false;
	}
	
	/**
	 * Parse user from login/register result
	 * @param inputStream response stream
	 */
	public User getUser(InputStream inputStream) {
		// Returns the parsed user, or null when the envelope is invalid or any field is missing or
		// malformed. The catch covers every exception, including number-format errors from the
		// count strings.
		User user = null;
		byte[] bytes;

		try {			
			
			// readBytes consumes the stream, and the finally block closes it whether parsing
			// succeeds or fails, so callers cannot read the stream again afterwards.
			bytes = IOUtil.readBytes(inputStream);
			String result = WebServiceClient.convertResponseToString(bytes);
            // The text is parsed here and again inside isValid; the object from this line is the
            // one the fields below are read from.
            JSONObject jResult = new JSONObject(result);

			if (isValid(result)) {				
			
				// get data object
                JSONObject jObj = jResult.getJSONObject("data");
				
				// get login response data
				String id = jObj.getString("id");
				String username = jObj.getString("username");
				int userType = jObj.getInt("user_type");
                int avatar_timestamp = jObj.getInt("avatar_timestamp");

                String avatarUrl = "";
				// user_type 1 takes the avatar address verbatim from avatar_url. Any other type
				// builds it from the id, so avatar_url is only required for type 1.
				if (userType == 1) {
					avatarUrl = jObj.getString("avatar_url");
				} else {
					String url = "";
					// The folder is the id's first four characters, right-padded with zeros when
					// shorter. Id "42" gives folder "4200" and path user/4200/42/100x100.jpg,
					// while id "123456" gives folder "1234". An empty id gives "0000".
					if (id.length() < 4) {
						//padding right to get url
						int padLen = 4 - id.length();
						for (int i = 0; i < padLen; i++) {
							url += "0";
						}
						url = id + url;
					} else {
						url = id.substring(0, 4);
					}
					avatarUrl = "http://static.photoapp.example/user/" + url + "/" + id + "/" + "100x100.jpg";
				}
				String desc = jObj.getString("desc");
				String www = jObj.getString("website");
				
				// get count object
                JSONObject countsJ = jObj.getJSONObject("counts");
                // Counts arrive as strings and go through Integer.valueOf, so an empty or
                // non-numeric value throws and the whole method returns null.
                int starpinCount = Integer.valueOf(countsJ.getString("starpin"));
				int photosCount = Integer.valueOf(countsJ.getString("photos"));
				int videosCount = Integer.valueOf(countsJ.getString("videos"));
				int follows = Integer.valueOf(countsJ.getString("follows"));
				int followedBy = Integer.valueOf(countsJ.getString("followed_by"));
				
				user = new User(id, username, avatarUrl, userType, follows, followedBy, photosCount,
						videosCount, starpinCount, desc);
                user.setAvatarTimestamp(avatar_timestamp);

				// login user id and profil user id are equal, set token into PreferencesUtil
				if (PreferencesUtil.getString("USER_ID").equalsIgnoreCase(id)) {
					
					// get social ids object
                    JSONObject socials = jObj.getJSONObject("social_ids");
					String facebookT = socials.getString("facebook_id");
					String twitterT = socials.getString("twitter_id");
					String foursquareT = socials.getString("foursquare_id");
					String instagramT = socials.getString("instagram_id");
					
					// Overwrites the stored tokens every time the own profile is parsed, so
					// preferences follow the server's latest values.
					PreferencesUtil.putString("INSTAGRAM_TOKEN", instagramT);
					PreferencesUtil.putString("FACEBOOK_TOKEN", facebookT);
					PreferencesUtil.putString("TWITTER_TOKEN", twitterT);
					PreferencesUtil.putString("FOURSQUARE_TOKEN", foursquareT);
					
					user.setFacebookToken(facebookT);
					user.setTwitterToken(twitterT);
					user.setFoursquareToken(foursquareT);
					user.setInstagramToken(instagramT);					
					
					// These post ids are read from the counts object, not from data itself, so
					// counts must carry them for the own profile.
					String photoPostId = countsJ.getString("photo_post_id");
					String videoPostId = countsJ.getString("video_post_id");
					
					String postUrl = "";
					// Same four-character folder rule as the avatar, with a 300x300 size: post id
					// "7" gives picture/7000/7/300x300.jpg.
					if (photoPostId.length() < 4) {
						//padding right to get url
						int padLen = 4 - photoPostId.length();
						for (int i = 0; i < padLen; i++) {
							postUrl += "0";
						}
						postUrl = photoPostId + postUrl;
					} else {
						postUrl = photoPostId.substring(0, 4);
					}
					String postThumbUrl = "http://static.photoapp.example/picture/" + postUrl + "/" + photoPostId + "/" + "300x300.jpg";
					// A photo post id of "0" clears the thumbnail to an empty string, instead of
					// pointing at the padded "0000" folder built above.
					if (photoPostId.equalsIgnoreCase("0")) {
						postThumbUrl = "";
					}
					
					// The video id is stored raw, while the photo field receives a complete
					// address.
					user.setVideoThumbId(videoPostId);
					user.setPhotoThumbId(postThumbUrl);
					
					// set website URL
					user.setWww(www);
				} else {
					// Non-own profiles require "isfollowing"; if it is absent, getUser returns
					// null.
					user.setFollowing(jObj.getInt("isfollowing") == 1);
				}
				
				// For user_type 0 the avatar timestamp is read a second time, as a string through
				// Integer.valueOf, replacing the value already set from getInt.
				if (userType == 0) {
					int timestamp = Integer.valueOf(jObj.getString("avatar_timestamp"));
					user.setAvatarTimestamp(timestamp);
				}
			}
		} catch (Exception e) {
            e.printStackTrace();
			user = null;
        } finally {
			IOUtil.close(inputStream);
		}
		return user;
	}

	/**
	 * Parse a list of user from web service result
	 * @param bytes response bytes
	 */
	public List<User> getUserList(byte[] bytes) {
		// Returns null when the envelope is invalid or any exception occurs, and an empty list
		// when "data" is an empty array. One malformed entry drops the whole list, not just that
		// entry.
		List<User> userList = new ArrayList<User>();
		try {
			String result = WebServiceClient.convertResponseToString(bytes);
            JSONObject jResult = new JSONObject(result);

			if (isValid(result)) {
				// get data array
                JSONArray jArray = jResult.getJSONArray("data");
				for (int i = 0; i < jArray.length(); i++) {
                    JSONObject jObj = jArray.getJSONObject(i);
					
					// get user data
					String id = jObj.getString("id");
					String username = jObj.getString("username");
					int userType = jObj.getInt("user_type");

                    String avatarUrl = "";
					// Same avatar rule as getUser: avatar_url for user_type 1, otherwise the
					// padded-folder address built from the id.
					if (userType == 1) {
						avatarUrl = jObj.getString("avatar_url");
					} else {
						String url = "";
						if (id.length() < 4) {
							//padding right to get url
							int padLen = 4 - id.length();
							for (int j = 0; j < padLen; j++) {
								url += "0";
							}
							url = id + url;
						} else {
							url = id.substring(0, 4);
						}
						avatarUrl = "http://static.photoapp.example/user/" + url + "/" + id + "/" + "100x100.jpg";
					}
					String des = jObj.getString("desc");
					
					// get count object
                    JSONObject countsJ = jObj.getJSONObject("counts");
                    // Only starpin tolerates an empty string, which becomes 0. The other counts
                    // must parse as integers, or the method returns null.
                    String countStarpin = countsJ.getString("starpin");
					int starpinCount = 0;
					if (!countStarpin.equalsIgnoreCase("")) {
						starpinCount = Integer.valueOf(countsJ.getString("starpin"));
					}
					int photosCount = Integer.valueOf(countsJ.getString("photos"));
					int videosCount = Integer.valueOf(countsJ.getString("videos"));
					int follows = Integer.valueOf(countsJ.getString("follows"));
					int followedBy = Integer.valueOf(countsJ.getString("followed_by"));
					
					// create user
					User user = new User(id, username, avatarUrl, userType,
									follows, followedBy, photosCount,
									videosCount, starpinCount, des);
					
					// set latest photo and video if user is logged in or not
					if (PreferencesUtil.getString("USER_ID")
							.equalsIgnoreCase(id)) {
						// set photo and video post id
						String photoPostId = countsJ.getString("photo_post_id");
						String videoPostId = countsJ.getString("video_post_id");
						
						// For the logged-in user's own entry, the latest photo gets a 100x150
						// thumbnail, with no "0" check as in getUser, so photo id "0" yields a
						// picture/0000/0 address. Other entries read "isfollowing" instead.
						String postUrl = "";
						if (photoPostId.length() < 4) {
							//padding right to get url
							int padLen = 4 - photoPostId.length();
							for (int j = 0; j < padLen; j++) {
								postUrl += "0";
							}
							postUrl = photoPostId + postUrl;
						} else {
							postUrl = photoPostId.substring(0, 4);
						}
						String postThumbUrl = "http://static.photoapp.example/picture/" + postUrl + "/"
								+ photoPostId + "/" + "100x150.jpg";
						
						user.setVideoThumbId(videoPostId);
						user.setPhotoThumbId(postThumbUrl);
					} else {
						user.setFollowing(jObj.getInt("isfollowing") == 1);
					}
					
					// Only user_type 0 entries read avatar_timestamp, so other types need not send
					// it.
					if (userType == 0) {
						int timestamp = Integer.valueOf(jObj.getString("avatar_timestamp"));
						user.setAvatarTimestamp(timestamp);
					}
					
					userList.add(user);
				}
			} else {
				return null;
			}
		} catch (Exception e) {
            e.printStackTrace();
			return null;
        }
		return userList;
	}
	
	public List<Notification> getNotificationList(byte[] bytes) {
		// Envelope-based notification parser: returns null on an invalid response or any
		// exception, otherwise one Notification per array entry in server order.
		List<Notification> notificationList = new ArrayList<Notification>();
		try {
			String result = WebServiceClient.convertResponseToString(bytes);
			if (isValid(result)) {
                JSONObject jResult = new JSONObject(result);
				// get data array
				JSONArray jArray = jResult.getJSONArray("data");
				for (int i = 0; i < jArray.length(); i++) {
                    JSONObject jObj = jArray.getJSONObject(i);
					
					// get notification data
					String id = jObj.getString("id");
					
					int type = jObj.getInt("notification_type");
					String bodyNotif = jObj.getString("notification_body");
					String userId = jObj.getString("user_id");
					String postId = jObj.getString("post_id");
					String instagramUrl = "";
					// instagram_url is optional. A missing key falls back to "", which later
					// selects the server-hosted thumbnail.
					try{
						instagramUrl = jObj.getString("instagram_url");
					}catch (Exception e) {
						instagramUrl = "";
					}
					
					// avatar_timestamp must parse as an integer through parseInt, and secondsago
					// must be an int, or the whole list is lost.
					int timestamp = Integer.parseInt(jObj.getString("avatar_timestamp"));
					int seconds = jObj.getInt("secondsago");
					
					String userUrl = "";
					if (userId.length() < 4) {
						//padding right to get url
						int padLen = 4 - userId.length();
						for (int j = 0; j < padLen; j++) {
							userUrl += "0";
						}
						userUrl = userId + userUrl;
					} else {
						userUrl = userId.substring(0, 4);
					}
					String avatarUrl = "http://static.photoapp.example/user/" + userUrl + "/" + userId + "/" + "100x100.jpg";
					
					String postUrl = "";
					if (postId.length() < 4) {
						//padding right to get url
						int padLen = 4 - postId.length();
						for (int j = 0; j < padLen; j++) {
							postUrl += "0";
						}
						postUrl = postId + postUrl;
					} else {
						postUrl = postId.substring(0, 4);
					}
					String postThumbUrl = "";
					// A non-empty instagram_url is used as the post thumbnail unchanged; otherwise
					// a 100x100 picture address is built from the padded post id.
					if (instagramUrl.equalsIgnoreCase("")) {
						postThumbUrl = "http://static.photoapp.example/picture/" + postUrl + "/"
								+ postId + "/" + "100x100.jpg";
					} else {
						postThumbUrl = instagramUrl;
					}
					
					// create a new notification
					String username = jObj.getString("username");
					String comment = jObj.getString("comment");
					
					int mediaType = jObj.getInt("media_type");
					
					// Body text comes from string resources chosen by notification_type. Types 1
					// and 4 name the photo or video, 4 and 8 append ": " plus the comment, and 16
					// appends notification_in and notification_body. Any other type leaves the
					// body empty, but the notification is still added. A media type other than
					// Post.MEDIA_PHOTO is treated as video.
					String body = "";
					if (type == 1) {
						body = App.getContext().getResources().getString(R.string.notification_starpin_const) + " ";
						if (mediaType == Post.MEDIA_PHOTO) {
							body += App.getContext().getResources().getString(R.string.notification_photo);
						} else {
							body += App.getContext().getResources().getString(R.string.notification_video);
						}
					} else if (type == 2) {
						body = App.getContext().getResources().getString(R.string.notification_following);
					} else if (type == 4) {
						body = App.getContext().getResources().getString(R.string.notification_comment) + " ";
						if (mediaType == Post.MEDIA_PHOTO) {
							body += App.getContext().getResources().getString(R.string.notification_photo);
						} else {
							body += App.getContext().getResources().getString(R.string.notification_video);
						}
						body += ": " + comment;
					} else if (type == 8) {
						body = App.getContext().getResources().getString(R.string.notification_comment_too) + " ";
						if (mediaType == Post.MEDIA_PHOTO) {
							body += App.getContext().getResources().getString(R.string.notification_add_photo);
						} else {
							body += App.getContext().getResources().getString(R.string.notification_add_video);
						}
						body += ": " + comment;
					} else if (type == 16) {
						body = App.getContext().getResources().getString(R.string.notification_add_media) + " ";
						if (mediaType == Post.MEDIA_PHOTO) {
							body += App.getContext().getResources().getString(R.string.notification_add_photo);
						} else {
							body += App.getContext().getResources().getString(R.string.notification_add_video);
						}
						body += " " + App.getContext().getResources().getString(R.string.notification_in) + " " + bodyNotif;
					}
					
					// The raw comment is passed separately from the composed body, so both stay
					// available on the Notification.
					Notification notification = new Notification(type,
							id, mediaType, userId, username, timestamp,
							postId, body, seconds, comment);
					
					notification.setUserThumb(avatarUrl);
					notification.setPostThumb(postThumbUrl);
					
					notificationList.add(notification);
				}
			} else {
				return null;
			}
		} catch (Exception e) {
            e.printStackTrace();
			return null;
        }
		return notificationList;
	}
	
	public List<Notification> getNotificationList(String result) {
		// Parses a bare JSON array with no success envelope, so isValid is not consulted and no
		// toast is shown. Returns null if the text is not an array or any entry fails.
		List<Notification> notificationList = new ArrayList<Notification>();
		try {
            JSONArray jArray = new JSONArray(result);
			// get data array
			for (int i = 0; i < jArray.length(); i++) {
                JSONObject jObj = jArray.getJSONObject(i);
				
				// get notification data
				String id = jObj.getString("id");
				
				int type = jObj.getInt("notification_type");
				String userId = jObj.getString("user_id");
				String postId = jObj.getString("post_id");
				// Unlike the byte-array version, avatar_timestamp is read with getInt, and there
				// is no instagram_url override, so every post thumbnail is the 100x100 address
				// built from post_id.
				int timestamp = jObj.getInt("avatar_timestamp");
				String bodyNotif = jObj.getString("notification_body");
				
				String userUrl = "";
				if (userId.length() < 4) {
					//padding right to get url
					int padLen = 4 - userId.length();
					for (int j = 0; j < padLen; j++) {
						userUrl += "0";
					}
					userUrl = userId + userUrl;
				} else {
					userUrl = userId.substring(0, 4);
				}
				String avatarUrl = "http://static.photoapp.example/user/" + userUrl + "/" + userId + "/" + "100x100.jpg";
				
				String postUrl = "";
				if (postId.length() < 4) {
					//padding right to get url
					int padLen = 4 - postId.length();
					for (int j = 0; j < padLen; j++) {
						postUrl += "0";
					}
					postUrl = postId + postUrl;
				} else {
					postUrl = postId.substring(0, 4);
				}
				String postThumbUrl = "http://static.photoapp.example/picture/" + postUrl + "/"
						+ postId + "/" + "100x100.jpg";
				
				// create a new notification
				String username = jObj.getString("username");
				String comment = jObj.getString("comment");
				
				int mediaType = jObj.getInt("media_type");
				int seconds = jObj.getInt("secondsago");
				String body = "";
				// Only entries whose type sets this flag are kept. Types 1, 2, 4 and 16 set it and
				// prefix the body with the username. Type 8 builds a body but leaves the flag
				// false, so those entries, like unknown types, are dropped.
				boolean isCorrectNotif = false;
				if (type == 1) {
					isCorrectNotif = true;
					body = username + " " + App.getContext().getResources().getString(R.string.notification_starpin_const) + " ";
					if (mediaType == Post.MEDIA_PHOTO) {
						body += App.getContext().getResources().getString(R.string.notification_photo);
					} else {
						body += App.getContext().getResources().getString(R.string.notification_video);
					}
				} else if (type == 2) {
					isCorrectNotif = true;
					body = username + " " + App.getContext().getResources().getString(R.string.notification_following);
				} else if (type == 4) {
					isCorrectNotif = true;
					body = username + " " + App.getContext().getResources().getString(R.string.notification_comment) + " ";
					if (mediaType == Post.MEDIA_PHOTO) {
						body += App.getContext().getResources().getString(R.string.notification_photo);
					} else {
						body += App.getContext().getResources().getString(R.string.notification_video);
					}
					body += ": " + comment;
				} else if (type == 8) {
					body = App.getContext().getResources().getString(R.string.notification_comment_too) + " ";
					if (mediaType == Post.MEDIA_PHOTO) {
						body += App.getContext().getResources().getString(R.string.notification_add_photo);
					} else {
						body += App.getContext().getResources().getString(R.string.notification_add_video);
					}
					body += ": " + comment;
				} else if (type == 16) {
					isCorrectNotif = true;
					body = username + " " + App.getContext().getResources().getString(R.string.notification_add_media) + " ";
					if (mediaType == Post.MEDIA_PHOTO) {
						body += App.getContext().getResources().getString(R.string.notification_add_photo);
					} else {
						body += App.getContext().getResources().getString(R.string.notification_add_video);
					}
					body += " " + App.getContext().getResources().getString(R.string.notification_in) + " " + bodyNotif;
				}
				
				if (isCorrectNotif) {
					Notification notification = new Notification(type,
							id, mediaType, userId, username, timestamp,
							postId, body, seconds, comment);
					
					notification.setUserThumb(avatarUrl);
					notification.setPostThumb(postThumbUrl);
					
					notificationList.add(notification);
				}
			}
		} catch (Exception e) {
			notificationList = null;
            e.printStackTrace();
        }
		return notificationList;
	}
	
	/**
	 * True only when the envelope is valid and data.starpin equals 1. An invalid envelope, a
	 * missing key or any parse error gives false.
	 */
	public boolean getHasPin(byte[] bytes) {
		try {
			String result = WebServiceClient.convertResponseToString(bytes);
            JSONObject jResult = new JSONObject(result);
			if (isValid(result)) {
                JSONObject object = jResult.getJSONObject("data");
                int haspin = object.getInt("starpin");
				if (haspin == 1) {
					return true;
				}
				return false;
			}
		} catch (Exception e) {
            e.printStackTrace();
			return false;
        }
		return false;
	}
	
	public Place getPlace(byte[] bytes) {
		// Returns null unless the envelope is valid and data carries id, name, both counts and
		// numeric lat and lon.
		Place place = null;
		try {
			String result = WebServiceClient.convertResponseToString(bytes);
            JSONObject jResult = new JSONObject(result);
			if (isValid(result)) {
                JSONObject object = jResult.getJSONObject("data");
				String id = object.getString("id");
				String name = object.getString("name");
				int photos = object.getInt("photos_count");
				int videos = object.getInt("videos_count");
				
				double lat = object.getDouble("lat");
				double lon = object.getDouble("lon");
				
				// GeoPoint takes integer microdegrees, so degrees are multiplied by 1E6 and
				// truncated toward zero: lat 12.5 becomes 12500000, lon -3.25 becomes -3250000,
				// and 0.0000019 becomes 1.
				GeoPoint gPoint = new GeoPoint((int) (lat * 1E6),
						(int) (lon * 1E6));
				
				place = new Place(id, gPoint, name);
				place.setPhotosCount(photos);
				place.setVideosCount(videos);
			}
		} catch (Exception e) {
			place = null;
            e.printStackTrace();
        }
		return place;
	}
	
	/**
	 * True only when the envelope is valid and data.isfollowing equals 1; every failure reads as
	 * not following.
	 */
	public boolean getFollow(byte[] bytes) {
		try {
			String result = WebServiceClient.convertResponseToString(bytes);
            JSONObject jResult = new JSONObject(result);
			if (isValid(result)) {
                JSONObject object = jResult.getJSONObject("data");
                int isFollowing = object.getInt("isfollowing");
				if (isFollowing == 1) {
					return true;
				}
				return false;
			}
		} catch (Exception e) {
            e.printStackTrace();
			return false;
        }
		return false;
	}
	
	public boolean getPostResponse(byte[] bytes) {
		// Reports only whether the envelope signals success; no data fields are read.
		boolean valid = false;
		try {
			String result = WebServiceClient.convertResponseToString(bytes);
            new JSONObject(result);
			valid = isValid(result);
		} catch (Exception e) {
            e.printStackTrace();
			return false;
        }
		return valid;
	}
	
	public List<Place> getPlaces(byte[] bytes) {
		// Builds places from id and name alone, passing a null GeoPoint. Returns null on an
		// invalid envelope or any exception, and an empty list for an empty array.
		List<Place> places = new ArrayList<Place>();
		try {
			String result = WebServiceClient.convertResponseToString(bytes);
			JSONObject jResult = new JSONObject(result);
			if (isValid(result)) {
                JSONArray jArray = jResult.getJSONArray("data");
				for (int i = 0; i < jArray.length(); i++) {
                    JSONObject jObj = jArray.getJSONObject(i);

                    String id = jObj.getString("id");
                    String name = jObj.getString("name");

                    Place place = new Place(id, null, name);
                    places.add(place);
                }
			} else {
				return null;
			}
			return places;
		} catch (Exception e) {
            e.printStackTrace();
			return null;
        }
	}
	
	public List<Comment> getComment(byte[] bytes) {
		// Unlike the other list parsers, this one never returns null. An invalid envelope leaves
		// the list empty, and an exception replaces it with a fresh empty list, discarding
		// comments already parsed.
		List<Comment> comments = new ArrayList<Comment>();
		try {			
			String result = WebServiceClient.convertResponseToString(bytes);
            JSONObject jResult = new JSONObject(result);
            if (isValid(result)) {
				
				// get data array        
                JSONArray jArray = jResult.getJSONArray("data");
				
				// get each comment object
				for (int i = 0; i < jArray.length(); i++) {
                    JSONObject jObjComment = jArray.getJSONObject(i);
				
					String id = jObjComment.getString("id");
					String user_id = jObjComment.getString("user_id");
					String username = jObjComment.getString("username");
					String body = jObjComment.getString("body");
					int seconds = jObjComment.getInt("secondsago");
					
					String userUrl = "";
					// Commenter avatars always use the address built from user_id; no user type or
					// avatar_url is consulted here.
					if (user_id.length() < 4) {
						//padding right to get url
						int padLen = 4 - user_id.length();
						for (int j = 0; j < padLen; j++) {
							userUrl += "0";
						}
						userUrl = user_id + userUrl;
					} else {
						userUrl = user_id.substring(0, 4);
					}
					String avatarUrl = "http://static.photoapp.example/user/" + userUrl + "/" + user_id + "/" + "100x100.jpg";
					
					Comment comment = new Comment(id, body, user_id,
													avatarUrl, 1, username, seconds);
					comments.add(comment);
				}
			}
		} catch (Exception e) {
            e.printStackTrace();
			comments = new ArrayList<Comment>();
        }
		return comments;
	}
	
	/**
	 * Parse a list of instagram post
	 * @param inputStream response stream
	 */
	public List<InstagramPost> getInstagramPost(InputStream inputStream) {
		// Failures return whatever was parsed so far: the catch only prints, so an exception at
		// entry N leaves entries 0 to N-1 in the list. An invalid envelope returns an empty list.
		List<InstagramPost> listPost = new ArrayList<InstagramPost>();
		byte[] bytes;
		
		try {			
			bytes = IOUtil.readBytes(inputStream);
			
			String result = WebServiceClient.convertResponseToString(bytes);
			JSONObject jResult = new JSONObject(result);

			if (isValid(result)) {
				
				// get data array        
				JSONArray jArray = jResult.getJSONArray("data");				
				
				for (int i = 0; i < jArray.length(); i++) {
                    JSONObject jObjPost = jArray.getJSONObject(i);
				
					String postId = jObjPost.getString("post_id");
					int mediaType = jObjPost.getInt("media_type");
					JSONObject jAuthor = jObjPost.getJSONObject("author");
					JSONObject jPlace = jObjPost.getJSONObject("place");
					
					// Title, place name and username are unescaped with Html.fromHtml here.
					// getPost and getMapPost keep the raw strings.
					String title = Html.fromHtml(jObjPost.getString("title")).toString();
					int commentsCount = jObjPost.getInt("comments");
					int starpinCount = jObjPost.getInt("starpin");
					int secondsAgo = jObjPost.getInt("secondsago");
					int promotion = jObjPost.getInt("promotion");
					
					boolean hasStarpin;
					// Any haspin value other than 1 counts as false.
					if (jObjPost.getInt("haspin") == 1) {
						hasStarpin = true;
					} else {
						hasStarpin = false;
					}
					
					// get place
					String placeId = jPlace.getString("place_id");
					String placeName = Html.fromHtml(jPlace.getString("place_name")).toString();
					
					double lat = jPlace.getDouble("lat");
					double lon = jPlace.getDouble("lon");
					
					// get author
					String authorId = jAuthor.getString("id");
					String username = Html.fromHtml(jAuthor.getString("username")).toString();
					
					String avatarUrl = "";
					// This avatar rule tests user_type == 1. getPost(InputStream) and getMapPost
					// test user_type != 0, so a type such as 2 takes avatar_url there but gets a
					// built address here.
					if (jAuthor.getInt("user_type") == 1) {
						avatarUrl = jAuthor.getString("avatar_url");
					} else {					
						String imageLinkUrl = "";
						if (authorId.length() < 4) {
							int padLen = 4 - authorId.length();
							for (int k = 0; k < padLen; k++){
								imageLinkUrl += "0";
							}
							imageLinkUrl = authorId + imageLinkUrl;
						} else {
							imageLinkUrl = authorId.substring(0, 4);
						}
						avatarUrl = "http://static.photoapp.example/user/" +
											imageLinkUrl + "/" + authorId + "/" + "100x100.jpg";
					}
					
					// get image url
					String smallImageUrl = "";
					String bigImageUrl = "";
					String maxImageUrl = "";
					
					int postType = jObjPost.getInt("post_type");
					// post_type 1 takes image addresses from instagram_urls, with big_url used for
					// both the big and the max size. Other types build three sizes from the padded
					// post id and App's size fields. For example, post "42" with a grid size of
					// 200 gives picture/4200/42/200x200.jpg, and the max variant ends in
					// App.maxDimension plus ".jpg".
					if (postType == 1) { //Instagram
						JSONObject jUrls = jObjPost.getJSONObject("instagram_urls");
						smallImageUrl = jUrls.getString("small_url");
						bigImageUrl = jUrls.getString("big_url");
						maxImageUrl = jUrls.getString("big_url");
					} else { //not Instagram
						String prefixUrl = "http://static.photoapp.example/picture/";
						String imageLinkUrl = "";
							
						if (postId.length() < 4) {
							int padLen = 4 - postId.length();
							for (int j = 0; j < padLen; j++){
								imageLinkUrl += "0";
							}
							imageLinkUrl = postId + imageLinkUrl;
						} else {
							imageLinkUrl = postId.substring(0, 4);
						}
						
						smallImageUrl = prefixUrl + imageLinkUrl + "/" +
							postId + "/" + App.maxGridPostSize + "x" + App.maxGridPostSize + ".jpg";
						
						bigImageUrl = prefixUrl + imageLinkUrl + "/" +
								postId + "/" + App.maxWidth + "x" +
								App.maxHeightTimeline + ".jpg";
						
						maxImageUrl = prefixUrl + imageLinkUrl + "/" +
								postId + "/" + App.maxDimension + ".jpg";
					}
					
					GeoPoint gPoint = new GeoPoint((int) (lat * 1E6), (int) (lon * 1E6));
					User user = null;				
					
					// An entry is skipped when its small image address is empty. This can only
					// happen when instagram_urls.small_url is empty, because built addresses are
					// never empty.
					if (!smallImageUrl.equalsIgnoreCase("")) {
						user = new User(authorId, username, avatarUrl, 2);
						// Only posts whose post_type is not 1 read the author's avatar_timestamp,
						// as a string passed through Integer.valueOf.
						if (jObjPost.getInt("post_type") != 1) { //if not instagram
							int timestamp = Integer.valueOf(jAuthor.getString("avatar_timestamp"));
							user.setAvatarTimestamp(timestamp);
						}						
						
						InstagramPost post = new InstagramPost(postId,
								mediaType, gPoint, smallImageUrl,
								bigImageUrl, maxImageUrl, user,
								new Place(placeId, gPoint, placeName),
								secondsAgo);
						post.setCommentsCount(commentsCount);
						post.setStarpinCount(starpinCount);
						post.setHasStarpin(hasStarpin);
						post.setTitle(title);
						post.setPromotion(promotion);
						
						listPost.add(post);
					}
				}
			}
		} catch (Exception e) {
            e.printStackTrace();
        } finally {
			IOUtil.close(inputStream);
		}
		return listPost;
	}
	
	public InstagramPost getPost(InputStream inputStream) {
		// Returns null when the envelope is invalid or any field fails; the stream is closed in
		// finally either way.
		InstagramPost post = null;
		byte[] bytes;
		
		try {			
			bytes = IOUtil.readBytes(inputStream);
			
			String result = WebServiceClient.convertResponseToString(bytes);
			JSONObject jResult = new JSONObject(result);

			if (isValid(result)) {
                JSONObject jObjPost = jResult.getJSONObject("data");
				
				String postId = jObjPost.getString("post_id");
				int mediaType = jObjPost.getInt("media_type");
				JSONObject jAuthor = jObjPost.getJSONObject("author");
				JSONObject jPlace = jObjPost.getJSONObject("place");
				// Strings are kept raw here, without the Html.fromHtml unescaping done in
				// getInstagramPost.
				String title = jObjPost.getString("title");
				int commentsCount = jObjPost.getInt("comments");
				int secondsAgo = jObjPost.getInt("secondsago");
				int promotion = jObjPost.getInt("promotion");
				
				int starpinCount = jObjPost.getInt("starpin");
				boolean hasStarpin;
				if (jObjPost.getInt("haspin") == 1) {
					hasStarpin = true;
				} else {
					hasStarpin = false;
				}
				
				// get place
				String placeId = jPlace.getString("place_id");
				String placeName = jPlace.getString("place_name");
				
				double lat = jPlace.getDouble("lat");
				double lon = jPlace.getDouble("lon");
				
				// get author
				String authorId = jAuthor.getString("id");
				String username = jAuthor.getString("username");
				
				int userType = jAuthor.getInt("user_type");
				// avatar_timestamp is required for every author here and read with getInt, even
				// when post_type is 1.
				int avatar_timestamp = jAuthor.getInt("avatar_timestamp");
				
				String avatarUrl = "";
				// get image url
				String smallImageUrl = "";
				String bigImageUrl = "";
				String maxImageUrl = "";
				
				int postType = jObjPost.getInt("post_type");
				// For post_type 1 the avatar comes from avatar_url unless user_type is 0, and
				// images come from the small, medium and big entries of instagram_urls. Other post
				// types build both image and avatar addresses from the padded ids, ignoring
				// user_type and avatar_url.
				if (postType == 1) {
					if (userType != 0) {
						avatarUrl = jAuthor.getString("avatar_url");
					} else {					
						String imageLinkUrl = "";
						if (authorId.length() < 4) {
							int padLen = 4 - authorId.length();
							for (int k = 0; k < padLen; k++){
								imageLinkUrl += "0";
							}
							imageLinkUrl = authorId + imageLinkUrl;
						} else {
							imageLinkUrl = authorId.substring(0, 4);
						}
						avatarUrl = "http://static.photoapp.example/user/" +
											imageLinkUrl + "/" + authorId + "/" + "100x100.jpg";
					}
					JSONObject jUrls = jObjPost.getJSONObject("instagram_urls");
					smallImageUrl = jUrls.getString("small_url");
					bigImageUrl = jUrls.getString("medium_url");
					maxImageUrl = jUrls.getString("big_url");
				} else { //not Instagram
					String prefixUrl = "http://static.photoapp.example/picture/";
					String imageLinkUrl = "";
						
					if (postId.length() < 4) {
						int padLen = 4 - postId.length();
						for (int j = 0; j < padLen; j++){
							imageLinkUrl += "0";
						}
						imageLinkUrl = postId + imageLinkUrl;
					} else {
						imageLinkUrl = postId.substring(0, 4);
					}
					
					smallImageUrl = prefixUrl + imageLinkUrl + "/" +
						postId + "/" + App.maxGridPostSize + "x" + App.maxGridPostSize + ".jpg";
					
					bigImageUrl = prefixUrl + imageLinkUrl + "/" +
							postId + "/" + App.maxWidth + "x" +
							App.maxHeightTimeline + ".jpg";
					
					maxImageUrl = prefixUrl + imageLinkUrl + "/" +
							postId + "/" + App.maxDimension + ".jpg";
					
					String userUrl = "";
					if (authorId.length() < 4) {
						//padding right to get url
						int padLen = 4 - authorId.length();
						for (int k = 0; k < padLen; k++) {
							userUrl += "0";
						}
						userUrl = authorId + userUrl;
					} else {
						userUrl = authorId.substring(0, 4);
					}
					avatarUrl = "http://static.photoapp.example/user/" + userUrl + "/" + authorId + "/" + "100x100.jpg";
				}
								
				GeoPoint gPoint = new GeoPoint((int) (lat * 1E6), (int) (lon * 1E6));
				User user = null;					
				user = new User(authorId, username, avatarUrl, 2);
				user.setAvatarTimestamp(avatar_timestamp);
				
				// For posts whose type is not 1, the timestamp set from getInt above is replaced
				// by the same key reread as a string, so both reads must succeed.
				if (jObjPost.getInt("post_type") != 1) { //if not instagram
					int timestamp = Integer.valueOf(jAuthor.getString("avatar_timestamp"));
					user.setAvatarTimestamp(timestamp);
				}						
				
				post = new InstagramPost(postId, mediaType, gPoint,
						smallImageUrl, bigImageUrl, maxImageUrl, user,
						new Place(placeId, gPoint, placeName), secondsAgo);
				post.setCommentsCount(commentsCount);
				post.setStarpinCount(starpinCount);
				post.setHasStarpin(hasStarpin);
				post.setTitle(title);
				post.setPromotion(promotion);				
			}
		} catch (Exception e) {
            e.printStackTrace();
			post = null;
        } finally {
			IOUtil.close(inputStream);
		}
		return post;
	}
	
	/**
	 * Parse a single post
	 * @param bytes response bytes
	 */
	public InstagramPost getPost(byte[] bytes) {
		// Same shape as the stream version, but with no stream to close. Here post_type 1 always
		// takes avatar_url whatever the user_type, and avatar_timestamp is read only for other
		// post types.
		InstagramPost post = null;
		
		try {			
			
			String result = WebServiceClient.convertResponseToString(bytes);
			JSONObject jResult = new JSONObject(result);

			if (isValid(result)) {
                JSONObject jObjPost = jResult.getJSONObject("data");
				
				String postId = jObjPost.getString("post_id");
				int mediaType = jObjPost.getInt("media_type");
				JSONObject jAuthor = jObjPost.getJSONObject("author");
				JSONObject jPlace = jObjPost.getJSONObject("place");
				String title = jObjPost.getString("title");
				int commentsCount = jObjPost.getInt("comments");
				int starpinCount = jObjPost.getInt("starpin");
				int secondsAgo = jObjPost.getInt("secondsago");
				int promotion = jObjPost.getInt("promotion");
				
				boolean hasStarpin;
				if (jObjPost.getInt("haspin") == 1) {
					hasStarpin = true;
				} else {
					hasStarpin = false;
				}
				
				// get place
				String placeId = jPlace.getString("place_id");
				String placeName = jPlace.getString("place_name");
				
				double lat = jPlace.getDouble("lat");
				double lon = jPlace.getDouble("lon");
				
				// get author
				String authorId = jAuthor.getString("id");
				String username = jAuthor.getString("username");
				
				String avatarUrl = "";
				// get image url
				String smallImageUrl = "";
				String bigImageUrl = "";
				String maxImageUrl = "";
				
				int postType = jObjPost.getInt("post_type");
				if (postType == 1) {
					// Because this branch never checks user_type, avatar_url must be present for
					// every post_type 1 author, or the method returns null.
					avatarUrl = jAuthor.getString("avatar_url");
					JSONObject jUrls = jObjPost.getJSONObject("instagram_urls");
					smallImageUrl = jUrls.getString("small_url");
					bigImageUrl = jUrls.getString("medium_url");
					maxImageUrl = jUrls.getString("big_url");
				} else { //not Instagram
					String prefixUrl = "http://static.photoapp.example/picture/";
					String imageLinkUrl = "";
						
					if (postId.length() < 4) {
						int padLen = 4 - postId.length();
						for (int j = 0; j < padLen; j++){
							imageLinkUrl += "0";
						}
						imageLinkUrl = postId + imageLinkUrl;
					} else {
						imageLinkUrl = postId.substring(0, 4);
					}
					
					smallImageUrl = prefixUrl + imageLinkUrl + "/" +
						postId + "/" + App.maxGridPostSize + "x" + App.maxGridPostSize + ".jpg";
					
					bigImageUrl = prefixUrl + imageLinkUrl + "/" +
							postId + "/" + App.maxWidth + "x" +
							App.maxHeightTimeline + ".jpg";
					maxImageUrl = prefixUrl + imageLinkUrl + "/" +
							postId + "/" + App.maxDimension + ".jpg";
					
					String userUrl = "";
					if (authorId.length() < 4) {
						//padding right to get url
						int padLen = 4 - authorId.length();
						for (int k = 0; k < padLen; k++) {
							userUrl += "0";
						}
						userUrl = authorId + userUrl;
					} else {
						userUrl = authorId.substring(0, 4);
					}
					avatarUrl = "http://static.photoapp.example/user/" + userUrl + "/" + authorId + "/" + "100x100.jpg";
				}
								
				GeoPoint gPoint = new GeoPoint((int) (lat * 1E6), (int) (lon * 1E6));
				User user = null;					
				user = new User(authorId, username, avatarUrl, 2);
				
				if (jObjPost.getInt("post_type") != 1) { //if not instagram
					int timestamp = Integer.valueOf(jAuthor.getString("avatar_timestamp"));
					user.setAvatarTimestamp(timestamp);
				}						
				
				post = new InstagramPost(postId, mediaType, gPoint,
						smallImageUrl, bigImageUrl, maxImageUrl, user,
						new Place(placeId, gPoint, placeName), secondsAgo);
				post.setCommentsCount(commentsCount);
				post.setStarpinCount(starpinCount);
				post.setHasStarpin(hasStarpin);
				post.setTitle(title);
				post.setPromotion(promotion);				
			}
		} catch (Exception e) {
            e.printStackTrace();
			post = null;
        }
		return post;
	}
	
	/**
	 * Parse a post list by map
	 * @param inputStream response stream
	 */
	public List<InstagramPost> getMapPost(InputStream inputStream) {
		// Map parser: an invalid envelope or an exception returns the list as it stands, empty or
		// partial. The stream is still closed in finally, even on the early return.
		List<InstagramPost> listPost = new ArrayList<InstagramPost>();
		byte[] bytes;
		
		try {
			bytes = IOUtil.readBytes(inputStream);
			String result = WebServiceClient.convertResponseToString(bytes);
            JSONObject jResult = new JSONObject(result);
			if (isValid(result)) {
                // post_count is a top-level envelope field, not a per-entry one. The same value
                // goes into every entry's Place through the four-argument constructor.
                int postCount = jResult.getInt("post_count");
				// get data array        
				JSONArray jArray = jResult.getJSONArray("data");
				for (int i = 0; i < jArray.length(); i++) {
                    JSONObject jObjPost = jArray.getJSONObject(i);
				
					String postId = jObjPost.getString("post_id");
					int mediaType = jObjPost.getInt("media_type");
					int secondsAgo = jObjPost.getInt("secondsago");
					int promotion = jObjPost.getInt("promotion");
					
					String title = jObjPost.getString("title");
					int starpinCount = jObjPost.getInt("starpin");
					int comments = jObjPost.getInt("comments");
					JSONObject jAuthor = jObjPost.getJSONObject("author");
					JSONObject jPlace = jObjPost.getJSONObject("place");
					
					// get place
					String placeId = jPlace.getString("place_id");
					String placeName = jPlace.getString("place_name");
					
					double lat = jPlace.getDouble("lat");
					double lon = jPlace.getDouble("lon");
					
					// get author
					String authorId = jAuthor.getString("id");
					String username = jAuthor.getString("username");
					
					String avatarUrl = "";
					// get image url
					String smallImageUrl = "";
					String bigImageUrl = "";
					String maxImageUrl = "";
					
					// The avatar and image rules match getPost(InputStream): post_type 1 reads
					// small, medium and big from instagram_urls, and uses avatar_url unless
					// user_type is 0.
					int postType = jObjPost.getInt("post_type");
					if (postType == 1) {
						if (jAuthor.getInt("user_type") != 0) {
							avatarUrl = jAuthor.getString("avatar_url");
						} else {					
							String imageLinkUrl = "";
							if (authorId.length() < 4) {
								int padLen = 4 - authorId.length();
								for (int k = 0; k < padLen; k++){
									imageLinkUrl += "0";
								}
								imageLinkUrl = authorId + imageLinkUrl;
							} else {
								imageLinkUrl = authorId.substring(0, 4);
							}
							avatarUrl = "http://static.photoapp.example/user/" +
												imageLinkUrl + "/" + authorId + "/" + "100x100.jpg";
						}
						JSONObject jUrls = jObjPost.getJSONObject("instagram_urls");
						smallImageUrl = jUrls.getString("small_url");
						bigImageUrl = jUrls.getString("medium_url");
						maxImageUrl = jUrls.getString("big_url");
					} else { //not Instagram
						String prefixUrl = "http://static.photoapp.example/picture/";
						String imageLinkUrl = "";
							
						if (postId.length() < 4) {
							int padLen = 4 - postId.length();
							for (int j = 0; j < padLen; j++){
								imageLinkUrl += "0";
							}
							imageLinkUrl = postId + imageLinkUrl;
						} else {
							imageLinkUrl = postId.substring(0, 4);
						}
						
						smallImageUrl = prefixUrl + imageLinkUrl + "/" +
							postId + "/" + App.maxGridPostSize + "x" + App.maxGridPostSize + ".jpg";
						
						bigImageUrl = prefixUrl + imageLinkUrl + "/" +
								postId + "/" + App.maxWidth + "x" +
								App.maxHeightTimeline + ".jpg";
						
						maxImageUrl = prefixUrl + imageLinkUrl + "/" +
								postId + "/" + App.maxDimension + ".jpg";
						
						String userUrl = "";
						if (authorId.length() < 4) {
							//padding right to get url
							int padLen = 4 - authorId.length();
							for (int k = 0; k < padLen; k++) {
								userUrl += "0";
							}
							userUrl = authorId + userUrl;
						} else {
							userUrl = authorId.substring(0, 4);
						}
						avatarUrl = "http://static.photoapp.example/user/" + userUrl + "/" + authorId + "/" + "100x100.jpg";
					}
					
					GeoPoint gPoint = new GeoPoint((int) (lat * 1E6), (int) (lon * 1E6));
					User user = null;
					
					// Entries with an empty small image address are skipped, as in
					// getInstagramPost. Each kept entry must still carry group_count, or the
					// exception ends parsing with the partial list.
					if (!smallImageUrl.equalsIgnoreCase("")) {
						user = new User(authorId, username, avatarUrl, 2);
						if (jObjPost.getInt("post_type") != 1) { //if not instagram
							int timestamp = Integer.valueOf(jAuthor.getString("avatar_timestamp"));
							user.setAvatarTimestamp(timestamp);
						}
						
						// required field; the value itself is not used
						jObjPost.getInt("group_count");
						InstagramPost post = new InstagramPost(postId, mediaType, gPoint,
								smallImageUrl, bigImageUrl, maxImageUrl, user,
								new Place(placeId, gPoint, placeName, postCount),
								secondsAgo);
						
						// hasStarpin is neither read nor set for map posts.
						post.setTitle(title);
						post.setCommentsCount(comments);
						post.setStarpinCount(starpinCount);
						post.setPromotion(promotion);
						
						listPost.add(post);
					}
				}
			} else {
				return listPost;
			}
		} catch (Exception e) {
            e.printStackTrace();
        } finally {
			IOUtil.close(inputStream);
		}
		
		return listPost;
	}
	
	public boolean getLoginResponse(InputStream inputStream) {
		// Starts true and becomes false on an invalid envelope or any exception, including a
		// missing id or token.
		boolean result = true;
		byte[] bytes;

		try {			
			bytes = IOUtil.readBytes(inputStream);
			String stringResult = WebServiceClient.convertResponseToString(bytes);
            JSONObject jResult = new JSONObject(stringResult);

			if (isValid(stringResult)) {				
			
				// get data object
                JSONObject jObj = jResult.getJSONObject("data");

				// get login response data
				String id = jObj.getString("id");
				String token = jObj.getString("token");
				
				// All four social ids are read before any is stored, so either all four
				// preferences are written or, if a key is missing, none are. That failure is
				// ignored, and login still succeeds.
				try{				
					// get social ids object
                    JSONObject socials = jObj.getJSONObject("social_ids");
					String facebookT = socials.getString("facebook_id");
					String twitterT = socials.getString("twitter_id");
					String foursquareT = socials.getString("foursquare_id");
					String instagramT = socials.getString("instagram_id");
					
					PreferencesUtil.putString("INSTAGRAM_TOKEN", instagramT);
					PreferencesUtil.putString("FACEBOOK_TOKEN", facebookT);
					PreferencesUtil.putString("TWITTER_TOKEN", twitterT);
					PreferencesUtil.putString("FOURSQUARE_TOKEN", foursquareT);
				}catch (Exception e) {
					// social ids are optional
				}
				
				// USER_ID and USER_TOKEN are written only after both id and token have been read,
				// so a failed parse leaves the previous values in place. The stored USER_ID is
				// what getUser and getUserList compare against.
				PreferencesUtil.putString("USER_ID", id);
				PreferencesUtil.putString("USER_TOKEN", token);				
			} else {
				return false;
			}
		} catch (Exception e) {
            e.printStackTrace();
			result = false;
        } finally {
			IOUtil.close(inputStream);
		}
		return result;
	}
}
