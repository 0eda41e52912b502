/*
 * A map view that groups posts into pin clusters by their on-screen distance and opens list or
 * grid screens when a pin is tapped. notifyImageSet clusters the list given to setAdapter. After
 * that, dispatchDraw notices zoom changes and reclusters the posts of the previous clusters on the
 * UI thread. checkCluster groups posts through regionQuery and expandCluster, using visited and
 * in-neighbor flags stored on each Post. It saves the result in clusterList and PostManager, and
 * showAnimatedClusters then inflates one animated pin per post. onTouchEvent hit-tests those pins
 * using the size of the last pin inflated.
 */
package com.jalvito.view;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Point;
import android.location.Location;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.BounceInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.LinearLayout;

import com.jalvito.data.Post;
import com.jalvito.data.PostManager;
import com.jalvito.image.ImageDisplayer;
import com.jalvito.image.ImageManager;
import com.jalvito.image.ImageReceivedCallback;
import com.jalvito.map.PostOvelay;
import com.jalvito.util.LogUtil;
import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapController;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;
import com.google.android.maps.Projection;
import com.talnomex.starpin.MapActivity;
import com.talnomex.starpin.MapActivityGroup;
import com.talnomex.starpin.PostGridActivity;
import com.talnomex.starpin.PostListActivity;
import com.talnomex.starpin.R;
import com.talnomex.starpin.TabActivityGroup;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class ClusterMapView extends MapView implements ImageReceivedCallback{
	
	/**
	 * Maps a cluster's index in clusterList to the sum of getPlace().getGroupCount() over its
	 * posts; a new map is built on every checkCluster.
	 */
	private HashMap<Integer, Integer> clustersSizes;
	private Double lat = 52.389011;
	private Double lon =16.984863;
	private Context context;
	private MapController mc;
	private List<Overlay> listOfOverlays;
	private PostOvelay itemizedoverlay;
	private ArrayList<Post> postList;
	private ArrayList<PostOvelay> postOverlay;
	/**
	 * Holds the last clustering, indexed like the cluster ids set on posts and the CLUSTER_ID
	 * extra; while null, a zoom-triggered recluster returns at once.
	 */
	private ArrayList<ArrayList<Post>> clusterList = null;
	GeoPoint centerGeoPoint;
	/**
	 * Static, so every instance shares the last seen zoom level; dispatchDraw compares the current
	 * zoom against it to detect a change.
	 */
	public  static  int  	 oldZoomLevel = 15;
	public static final int ZOOM_IN = 0;
	public static final int ZOOM_OUT = 1;
	public int  zoom_direction;
	public LinearLayout llMeasure;
	public LinearLayout llSearchLocation;
	public ClusterMapView ownView;
	/**
	 * Largest pixel distance at which regionQuery counts two pins as neighbors.
	 */
	private double clusterDistance =80;
	public boolean enableClustering = false;
	/**
	 * Screen point of the last ACTION_DOWN, kept so ACTION_UP can require the gesture to start on
	 * the same pin.
	 */
	Point pointDown = new Point();
	/**
	 * Half the ground width of the visible map in meters, set by changeRadius.
	 */
	private double radius ;

	public ClusterMapView (Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		mc = this.getController();
		listOfOverlays = this.getOverlays();
		postOverlay = new ArrayList<PostOvelay>();
		ownView =this;
		
		// Before layout getWidth() is 0, so both corners coincide and the radius starts at 0 until
		// a zoom change recomputes it.
		changeRadius();
	}
	
	/**
	 * Measures the distance in meters along the top edge of the view and keeps half of it, e.g. a
	 * view 2000 m wide gives a radius of 1000; E6 coordinates are divided by 1E6 to get degrees,
	 * and centerGeoPoint is reset to the screen center.
	 */
	public void changeRadius() {
		GeoPoint topLeftPoint = getProjection().fromPixels(0, 0);
		GeoPoint topRightPoint = getProjection().fromPixels(getWidth(), 0);
		float[] distance = new float[1]; 
		
		Location.distanceBetween(topLeftPoint.getLatitudeE6()/1E6, topLeftPoint.getLongitudeE6()/1E6, topRightPoint.getLatitudeE6()/1E6, topRightPoint.getLongitudeE6()/1E6, distance);
		 centerGeoPoint = getProjection().fromPixels(getWidth() / 2, getHeight() / 2);
		setRadius(distance[0] / 2);
	}
	
	/**
	 * Only stores the list; clustering waits for notifyImageSet.
	 */
	public void setAdapter(ArrayList<Post> postList) {
		
		this.postList = postList;
			
	}

	/**
	 * First clustering of the adapter list; firstUse true makes the pins drop in with a bounce
	 * instead of sliding from older positions.
	 */
	public void notifyImageSet() {
		showSearchBtn(false);
		checkCluster(ZOOM_OUT,true,postList );					
	}
	
	/**
	 * Showing the button animates only when it was hidden, so repeated calls don't restart the
	 * animation; nothing happens while llSearchLocation is unset.
	 */
	private void showSearchBtn(boolean isVisible){
		if(llSearchLocation!=null){
			if(isVisible){
				if(llSearchLocation.getVisibility()!=View.VISIBLE){
					llSearchLocation.setVisibility(View.VISIBLE);
					llSearchLocation.startAnimation(AnimationUtils.loadAnimation(context, R.anim.notification));
				}
				
			}else{
				llSearchLocation.setVisibility(View.INVISIBLE);
			}
		}
	}
	
	private void setRadius(double rad) {
		this.radius = rad;
	}
	
	public double getRadius() {
		return radius;
	}

	@Override
	public void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);
		
		// Zoom changes are only seen at the next draw; a pan leaves the zoom unchanged and skips
		// reclustering here.
		if (getZoomLevel() != oldZoomLevel)
		{
			changeRadius();
			showSearchBtn(true);
			centerGeoPoint = getProjection().fromPixels(getWidth()/2, getHeight()/2);
		
			
			// The direction decides how pin counts are labelled and whether sliding pins get an
			// end listener in showAnimatedClusters.
			if (getZoomLevel() > oldZoomLevel)
				zoom_direction = ZOOM_IN;
			else
				zoom_direction = ZOOM_OUT;
			
			// Updated before the thread starts, so later draws at the same zoom don't start
			// another recluster.
			oldZoomLevel = getZoomLevel();
			
			// recluster shortly after the zoom change, on the UI thread
			new Thread(new Runnable() {
	            public void run() {
	            	try {
						Thread.sleep(200);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
	                
	                post(new Runnable() {
	                    public void run() {
	                    	// Passing null makes checkCluster rebuild its input from the previous
	                    	// clusterList; zoom_direction is read when this runs, so a newer zoom
	                    	// change made before then wins.
	                    	checkCluster(zoom_direction, false, null); 
	                    }
	                });
	            }
	        }).start();
		}
	}
	
	

	/**
	 * Returns null whatever the map shows.
	 */
	public GeoPoint getVisibleCenterPoint() {
		
		return null;
	}
	

	// groups posts whose pins lie close together on screen into clusters
	private void checkCluster(int zoomDirection, boolean firstUse,ArrayList<Post> postList) {
		
		// With no list passed in, the posts of the previous clustering are reused, with their
		// flags cleared so they can be regrouped.
		if(postList==null){
			if (clusterList==null){
				return;
			}
			 postList = changeClusterToPostList();
		}
				
		ArrayList<ArrayList<Post>> resultList = new ArrayList<ArrayList<Post>>();
		clustersSizes = new HashMap<Integer, Integer>();
		
		
		// i is the next cluster index and matches positions in resultList and keys in
		// clustersSizes.
		int i = 0;
		for (Post post : postList) {
			
			// The seed is marked visited first, so regionQuery never returns the post itself.
			post.setVisited(true);
			ArrayList<Post> neighborPosts = regionQuery(post, postList);
			// A post with no free neighbor becomes a one-post cluster, unless an earlier cluster
			// already took it in as a neighbor.
			if (neighborPosts.size() < 1) {
				
				if (!post.isInNeighbor()) {
					ArrayList<Post> onePost = new ArrayList<Post>();
					onePost.add(post);
					resultList.add(onePost);
					clustersSizes.put(i, post.getPlace().getGroupCount());
					i++;
				}

			} else {
				// The size counts place groups, not posts: posts whose places report 3 and 2 give
				// 5.
				ArrayList<Post> cluster = new ArrayList<Post>();
				cluster.add(post);
				cluster.addAll(expandCluster(post, neighborPosts, postList));
				int count =0;
				for (Post temp : cluster) {
					count += temp.getPlace().getGroupCount();
				}
				resultList.add(cluster);
				clustersSizes.put(i, count );
				i++;
			}

		}

		
		// Stored before rendering so onTouchEvent and the next recluster use the same indexes as
		// the pins' cluster ids.
		clusterList = resultList;
		
		PostManager.setClusterList(clusterList);


	showAnimatedClusters(zoomDirection, resultList, firstUse);
	}
	

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		LogUtil.logD("Action " + event.getAction());
		if (event.getAction() == MotionEvent.ACTION_DOWN)
			pointDown.set((int)event.getX(), (int)event.getY());

		if (event.getAction() == MotionEvent.ACTION_UP) {

			// llMeasure is the last pin inflated, and its size serves as the hit box for every
			// pin.
			if (llMeasure != null) {
				int height = llMeasure.getHeight();
				int width = llMeasure.getWidth();

				GeoPoint tmpCenterGeoPoint =  getProjection().fromPixels(getWidth() / 2, getHeight() / 2);
				
				float[] distance = new float[1]; 
				
				// Distance in meters that the map center has moved since the last reference point.
				Location.distanceBetween(centerGeoPoint.getLatitudeE6()/1E6, centerGeoPoint.getLongitudeE6()/1E6, tmpCenterGeoPoint.getLatitudeE6()/1E6, tmpCenterGeoPoint.getLongitudeE6()/1E6, distance);
				
				
				centerGeoPoint = getProjection().fromPixels(getWidth() / 2, getHeight() / 2);
				centerGeoPoint = tmpCenterGeoPoint;
				// A pan longer than a third of the radius shows the search button, e.g. over 300 m
				// when the radius is 900 m.
				if (distance[0] > getRadius()/3) {
					showSearchBtn(true);
				}

				

				// Walks from the last cluster down, so where pins overlap, the one added later
				// (drawn on top) gets the tap.
				for (int i = clusterList.size() - 1; i >= 0; i--) {
					ArrayList<Post> postList = clusterList.get(i);
					if (postList.isEmpty())
						continue;

					Point p = new Point();
					// The first post's cluster point holds the center that showAnimatedClusters
					// wrote for the whole cluster.
					getProjection().toPixels(postList.get(0).getClusterGPoint(),p);

					// Pins are anchored BOTTOM_CENTER, so the box spans half the pin width on each
					// side and the full pin height above the anchor.
					int xL = p.x - width / 2;
					int xR = p.x + width / 2;
					int yB = p.y - height ;
					int yT = p.y ;
	
					// the touch must both start and end inside the pin
					if(pointDown.x >= xL && pointDown.x <= xR  && pointDown.y >= yB && pointDown.y <= yT 
							&& event.getX() >= xL && event.getX() <= xR && event.getY() >= yB && event.getY() <= yT ) {		
							
						
							// A lone post opens PostListActivity with that post; inside a
							// TabActivityGroup the intent, carrying the place name, is pushed onto
							// the group, otherwise the activity is started directly.
							if(postList.size() == 1 && postList.get(0).getNumberOfNeighbors()== 1){
								PostManager.setPostsList(postList);
								Activity ownActivity =(Activity) context;
								if(ownActivity.getParent() instanceof TabActivityGroup){
									TabActivityGroup act = (TabActivityGroup)((Activity)context).getParent();
									Intent intent = new Intent(context,PostListActivity.class);
									intent.putExtra("SELECTED_ID", 0);
									intent.putExtra("NAME",postList.get(0).getPlace().getName());
									act.push(PostListActivity.class.getSimpleName(),intent);
								}else{
									Intent intent = new Intent(context, PostListActivity.class);
									intent.putExtra("SELECTED_ID", 0);
									context.startActivity(intent);
								}
								
							}else{
								// A larger cluster opens PostGridActivity through the
								// MapActivityGroup, passing index i as CLUSTER_ID; the same index
								// addresses the list stored with PostManager.setClusterList.
								MapActivity ownActivity = ((MapActivity)context);
								//Show PostGridActivity
								MapActivityGroup parent = (MapActivityGroup)ownActivity.getParent();
								Intent intent = new Intent(parent, PostGridActivity.class);
								int size = postList.size();
								intent.putExtra("NAME", size+context.getString(R.string.group_posts));
								intent.putExtra("CLUSTER_ID",i);
								parent.push("PostGridActivity"+i,intent);
							}
							// Only the first matching pin handles the tap.
							break;
						}	
								 
															
				}
			}
		}

		// Passed on for every event so the map still pans and zooms.
		return super.onTouchEvent(event);
	}

	
	/**
	 * Replaces all pin views with one pin per post placed at its cluster's mean position. On a
	 * recluster each pin slides from its previous cluster point; on first use every pin drops from
	 * above. Each post then records its new center and cluster size, which the next recluster uses
	 * as its start position and label.
	 */
	private void showAnimatedClusters(int direction,
			ArrayList<ArrayList<Post>> resultList, boolean firstUse) {
		
		this.removeAllViews();
		this.invalidate();
		
		postOverlay.clear();
		

		for (int j = 0; j < resultList.size(); j++) {
			ArrayList<Post> postListOne = resultList.get(j);

			// Mean of the posts' own positions, not of their old cluster points.
			GeoPoint clusterCenterPoint = findCenterPoint(postListOne);
			
			// a competition post wins over the first promotion post
			Post promoPost = null;
			Post competitionPost = null;
			for (Post post : postListOne) {
				if(post.getPromotion() == 0) {
					continue;
				}
				if( post.getPromotion() == 2){
					competitionPost = post;
					break;
				}
				
				if(post.getPromotion() == 1) {
						if(promoPost == null) {
							promoPost = post;
						}
					}
			}
			
			
			// The thumbnail defaults to the first post's, then the first promotion-1 post's
			// thumbnail, then the avatar of a promotion-2 post's author.
			String thumbUrl = postListOne.get(0).getThumbnailUrl();
			
			if(promoPost!= null){
				thumbUrl = promoPost.getThumbnailUrl();
			}
			if(competitionPost !=  null){
				thumbUrl = competitionPost.getAuthor().getAvatarUrl();
			}
			
			final int clusterCount = postListOne.size();
			  
			// Each post in the cluster gets its own pin at the same center and is tagged with
			// cluster id j.
			for (int i = 0; i < postListOne.size(); i++) {

				final Post post = postListOne.get(i);
				post.setClusterId(j);
				
				
				LayoutInflater li = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				
				 InterceptLinearLayout ll = (InterceptLinearLayout) li.inflate(R.layout.custom_pin, null, false);
				 
				final Button btn = (Button)ll.findViewById(R.id.pin_btn);
				final ImageButton imgBtn = (ImageButton) ll.findViewById(R.id.pin_image_btn);
				imgBtn.setMapView(this);
				
				// On a recluster, zooming in labels the pin with the new cluster size, while
				// zooming out first shows the post's old neighbor count and updates it when the
				// slide ends.
				if (!firstUse) {
					if(direction == ZOOM_IN ) {
						btn.setText(String.valueOf(clusterCount));
					}else{
						btn.setText(String.valueOf(post.getNumberOfNeighbors()));
					}
					
					// A post that was alone before or is alone now shows only its own image, the
					// author avatar for promotion 2.
					if(post.getNumberOfNeighbors()==1|| clusterCount == 1) {
						btn.setVisibility(View.GONE);
						imgBtn.setVisibility(View.VISIBLE);
						imgBtn.setImageBitmap(ImageManager.getImageBitmap(post.getPromotion() == 2 ? post.getAuthor().getAvatarUrl() : post.getThumbnailUrl(), context));
					}else{
						btn.setVisibility(View.VISIBLE);
						imgBtn.setVisibility(View.VISIBLE);
						imgBtn.setImageBitmap(ImageManager.getImageBitmap(thumbUrl, context));
					}
					
					btn.setDrawingCacheEnabled(true);
					btn.buildDrawingCache();
					
					Projection projection = this.getProjection();

					Point pStart = new Point();
					Point pEnd = new Point();

					final String url = thumbUrl;
									
					// Start is the post's previous cluster center and end the new one; the offsets
					// are their difference, so start (100,50) and end (130,40) give a slide from
					// (-30,10) to (0,0).
					projection.toPixels(post.getClusterGPoint(), pStart);
					projection.toPixels(clusterCenterPoint, pEnd);
							
					// slide the pin from its previous cluster position to the new center
					if (pStart.x != pEnd.x || pStart.y != pEnd.y) {
							
							
						TranslateAnimation anim = new TranslateAnimation(pStart.x - pEnd.x,
								0, pStart.y - pEnd.y, 0);
							
						// Fill-after keeps the pin at the end point once the 400 ms slide
						// finishes.
						anim.setFillAfter(true);
						anim.setDuration(400);	
							
						if(direction == ZOOM_OUT) {
							final int numberOfNeighbors = postListOne.size();
							anim.setAnimationListener(new Animation.AnimationListener() {
									
									@Override
									public void onAnimationStart(Animation animation) {
									}
									
									@Override
									public void onAnimationRepeat(Animation animation) {
									}
									
									@Override
									public void onAnimationEnd(Animation animation) {
										
										// After a zoom-out slide, a merged cluster switches to the
										// cluster thumbnail and the new count.
										if (numberOfNeighbors > 1) {
											imgBtn.setVisibility(View.VISIBLE);
											imgBtn.setImageBitmap(ImageManager.getImageBitmap(url,
											context));
												
											btn.setVisibility(View.VISIBLE);
												
											btn.setText(String.valueOf(clusterCount));
										}
										
									}
								});
							
							}
							
							ll.startAnimation(anim);
							}
					} else  {
														
						// On first use a one-post cluster shows only that post's image, while
						// larger clusters show the count and the cluster thumbnail.
						if(clusterCount == 1){
							btn.setVisibility(View.GONE);
							imgBtn.setVisibility(View.VISIBLE);
										
							String postUrl =post.getThumbnailUrl();
							
							if(post.getPromotion() == 2){
								postUrl = post.getAuthor().getAvatarUrl();
							}
							
							
							imgBtn.setImageBitmap(ImageManager.getImageBitmap(postUrl, context));
						}else{
							btn.setVisibility(View.VISIBLE);
							btn.setText(String.valueOf(clusterCount));
							
							imgBtn.setVisibility(View.VISIBLE);
							imgBtn.setImageBitmap(ImageManager.getImageBitmap(thumbUrl, context));
						}
								
						// Drops from 400 px above the anchor and bounces for 1.2 s.
						TranslateAnimation anim = new TranslateAnimation(0, 0,-400, 0);
						anim.setFillAfter(true);
						anim.setInterpolator(new BounceInterpolator());
						anim.setDuration(1200);
						ll.startAnimation(anim);
										
						}
						
						
						// Anchored BOTTOM_CENTER at the cluster center, which the hit box in
						// onTouchEvent assumes.
						MapView.LayoutParams layoutParams = new MapView.LayoutParams(
							LayoutParams.WRAP_CONTENT,
							LayoutParams.WRAP_CONTENT, clusterCenterPoint,
							MapView.LayoutParams.BOTTOM_CENTER);

						this.addView(ll, layoutParams);
																
						// Saved so the next recluster starts this pin's slide here and labels it
						// with this size.
						post.setClusterGPoint(clusterCenterPoint);
						post.setNumberOfNeighbors(clusterCount);
						// After the loop this is the last pin added, used only for its measured
						// size.
						llMeasure = ll;
					
					
				}	
				
		}

		
		// Waits past the animations: 1300 ms covers the 1200 ms drop on first use and 500 ms
		// covers the 400 ms slide.
		postDelayed(new Runnable() {
			@Override
			public void run() {
				changeViewToOverlay(); 			
			}
		}, (firstUse)? 1300:500);
		
	}

	private void changeViewToOverlay(){
	}
	
	public void setClusterOverlays(ArrayList<ArrayList<Post>> resultList) {
		this.removeAllViews();
	}
	
	/**
	 * Averages the E6 latitudes and longitudes and truncates to int, e.g. 52000000 and 52000003
	 * give 52000001.
	 */
	public GeoPoint findCenterPoint(List<Post> postList){
	
		double lat = 0, lon = 0;
		for (Post post : postList) {
			
			lat += (double)post.getgPoint().getLatitudeE6();
			lon += (double)post.getgPoint().getLongitudeE6();
		}
		lat/=(double)postList.size();
		lon/= (double)postList.size();
		
		
		return new GeoPoint ((int)lat, (int)lon);
	
}
	
	/**
	 * Writes the same center point to every post in the list.
	 */
	public void setClusterPoint(GeoPoint centerPoint, List<Post> postList){
		
		for (Post post : postList) {
			post.setClusterGPoint(centerPoint);
				
		}
	}
	
	
	/**
	 * Flattens the clusters in order and clears both flags on each post so checkCluster can
	 * regroup them.
	 */
	private ArrayList<Post> changeClusterToPostList() {
		ArrayList<Post> result = new ArrayList<Post>();
		for (ArrayList<Post> clusterPost : clusterList) {
			for (Post post : clusterPost) {
				post.setVisited(false);
				post.setInNeighbor(false);
				result.add(post);
			}
		}
		return result;
	}
	
	/**
	 * Grows the list while walking it: each neighbor's free neighbors are appended and visited in
	 * turn, so chains of pins, each within clusterDistance of the next, join one cluster. The
	 * in-neighbor flag keeps a post from being added twice, and the given list itself is returned.
	 */
	private ArrayList<Post> expandCluster(Post post,
			ArrayList<Post> neighborPosts, ArrayList<Post> postListAll) {
		post.setVisited(true);
		for (int i = 0; i < neighborPosts.size(); i++) {

			neighborPosts.get(i).setVisited(true);
			ArrayList<Post> itemsToAdd = regionQuery(neighborPosts.get(i),
					postListAll);
			neighborPosts.addAll(itemsToAdd);
		}
		return neighborPosts;
	}
	
	// unvisited posts within clusterDistance pixels of the given post
	private ArrayList<Post> regionQuery(Post post, ArrayList<Post> postList) {
		ArrayList<Post> neighbors = new ArrayList<Post>();
		Projection projection = getProjection();
		Point mainPoint = new Point();
		// Distances are measured in screen pixels of the current projection, so the same posts
		// group differently at each zoom.
		projection.toPixels(post.getgPoint(), mainPoint);

		for (Post postTmp : postList) {

			if (postTmp.isVisited())
				continue;
			Point slavePoint = new Point();
			projection.toPixels(postTmp.getgPoint(), slavePoint);
			// Euclidean distance: pins at (0,0) and (30,40) are 50 px apart, within the 80 px
			// limit.
			double length = Math.sqrt(Math.pow((mainPoint.x - slavePoint.x), 2)
					+ Math.pow((mainPoint.y - slavePoint.y), 2));

			// Setting inNeighbor claims the post, so later queries skip it.
			if (length < clusterDistance && !postTmp.isInNeighbor()) {
				postTmp.setInNeighbor(true);
				neighbors.add(postTmp);
			}
		}
		return neighbors;
	}
	

	
	private void initTestCluster() {
		
		
		GeoPoint p = new GeoPoint(52403673, 16984863);
		mc.animateTo(p);
		mc.setZoom(14);

	}
	
	@Override
	public void draw(Canvas canvas) {
		super.draw(canvas);

	}

	public ArrayList<Post> getPostList() {
		return postList;
	}

	/**
	 * Same effect as setAdapter: stores the list without reclustering.
	 */
	public void setPostList(ArrayList<Post> postList) {
		this.postList = postList;
	}

	@Override
	public void onImageReceived(ImageDisplayer displayer) {
	}
	
}
