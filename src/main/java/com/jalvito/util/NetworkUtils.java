/*
 * Holds the server addresses and request parameter names that the app's network calls use. Each
 * service address is BASE_URL plus a path, and the static media addresses are built on STATIC_URL.
 */
package com.jalvito.util;

public class NetworkUtils {

    public static final String BASE_URL = "https://photomap.example/api/";
    public static final String STATIC_URL = "http://static.photomap.example/";
    public static final String SERVICE_LIST = "http://portal.example/humor.xml";
    /**
     * These are concatenated once at class load, so changing BASE_URL moves every service address
     * derived from it, while STATIC_URL, SERVICE_LIST and BASE_SHARE name separate hosts and stay
     * as written.
     */
    public static final String REGISTER_SERVICE = BASE_URL + "users/register";
    public static final String LOGIN_SERVICE = BASE_URL + "users/login";
    public static final String LOGIN_FACEBOOK = BASE_URL + "users/connect/facebook";
    public static final String PLACE_SERVICE = BASE_URL + "places/";
    public static final String PLACE_SEARCH = BASE_URL + "places/search";
    public static final String POSTS_SERVICE = BASE_URL + "posts"; 
    public static final String USERS = BASE_URL + "users";
    public static final String CONNECT_INSTAGRAM = BASE_URL + "users/connect/instagram";
    public static final String CONNECT_FOURSQUARE = BASE_URL + "users/connect/foursquare";
    public static final String CONNECT_TWITTER = BASE_URL + "users/connect/twitter";
    public static final String INVITE_FOURSQUARE = BASE_URL + "users/invite/foursquare";
    public static final String INVITE_POPULAR = BASE_URL + "users/invite/popular";
    public static final String INVITE_TWITTER = BASE_URL + "users/invite/twitter";
    public static final String INVITE_FACEBOOK = BASE_URL + "users/invite/facebook";
    /**
     * Ends with a query key and an empty value, so callers append the search text directly, and
     * that text must be URL-encoded if it can contain reserved characters.
     */
    public static final String INVITE_TEXT = BASE_URL + "users/search?text=";
    public static final String DISCONNECT_INSTAGRAM = BASE_URL + "users/disconnect/instagram";
    
    /**
     * Prefixes only; callers complete each address by appending to it.
     */
    public static final String STATIC_USER = STATIC_URL + "user/";
    public static final String STATIC_PICTURE = STATIC_URL + "picture/";
    public static final String STATIC_VIDEO = STATIC_URL + "video/";
    public static final String BASE_SHARE = "http://photomap.example/post/";
    
    public static final String PARAM_MEDIA_TYPE ="media_type";
    public static final String PARAM_MEDIA_BODY ="media_body";
    public static final String PARAM_THUMB_BODY = "thumb_body";
    public static final String PARAM_TITLE = "title";
    public static final String PARAM_PLACE_ID = "place_id";
    public static final String PARAM_EMAIL = "email";
    public static final String PARAM_PASSWORD = "password";    
    public static final String PARAM_NICKNAME = "nickname";
    /**
     * Form field names sent with requests; the three external-service token parameters share the
     * same wire name, so the constant chosen does not change what the server receives.
     */
    public static final String PARAM_TOKEN = "userToken";
    public static final String PARAM_FACEBOOK_TOKEN = "token";
    public static final String PARAM_FOURSQUARE_TOKEN = "token";
    public static final String PARAM_TWITTER_TOKEN = "token";
    public static final String PARAM_TWITTER_TOKEN_SECRET = "secret";
    public static final String PARAM_SHARE = "share";

}
