/*
 * Keeps one application-wide list of posts and one list of clusters, each a list of posts. Both
 * live in static fields, so code in different activities reads the same objects.
 */
package com.jalvito.data;

import java.util.ArrayList;

/**
 * PostManager - Used in order the external activites can get details about pins
 */
public class PostManager {

    /**
     * Null until setClusterList is called; the getter returns the stored list itself.
     */
    private static ArrayList<ArrayList<Post>> clusterList;
    private static ArrayList<Post> postsList;

    public static ArrayList<ArrayList<Post>> getClusterList() {
        return clusterList;
    }

    public static void setClusterList(ArrayList<ArrayList<Post>> in_clusterList) {
        clusterList = in_clusterList;
    }

    public static ArrayList<Post> getPostsList() {
        return postsList;
    }

    public static void setPostsList(ArrayList<Post> in_postList) {
        postsList = in_postList;
    }

}
