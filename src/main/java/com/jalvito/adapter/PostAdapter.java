/*
 * Shows a feed of posts as cards in an Android list and handles the actions on each card. getView
 * inflates a row once, keeps its child views in a ViewHolder tag, and on every call resets the
 * images to placeholders and binds them to the post at that position. Only InstagramPost entries
 * get their content and click listeners; every post gets a frame background picked by its
 * promotion value. Clicks store lastPositionClick and then open another screen, either by pushing
 * onto a TabActivityGroup parent or by calling startActivity. Star, delete and report requests go
 * through WebServiceClient, and inner callbacks change the shared post list and call
 * notifyDataSetChanged.
 */
package com.jalvito.adapter;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.database.DataSetObserver;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.jalvito.App;
import com.jalvito.data.InstagramPost;
import com.jalvito.data.Place;
import com.jalvito.data.Post;
import com.jalvito.data.User;
import com.jalvito.image.ImageReceivedCallback;
import com.jalvito.imageasync.ImageManager;
import com.jalvito.parser.JSonParser;
import com.jalvito.util.Calculation;
import com.jalvito.util.PreferencesUtil;
import com.jalvito.util.WebServiceClient;
import com.talnomex.starpin.CommentsActivity;
import com.talnomex.starpin.ImagePagerActivity;
import com.talnomex.starpin.PostGridActivity;
import com.talnomex.starpin.PostListActivity;
import com.talnomex.starpin.ProfileActivity;
import com.talnomex.starpin.R;
import com.talnomex.starpin.TabActivityGroup;
import com.talnomex.starpin.VideoPlayerWallActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class PostAdapter extends BaseAdapter { 
	/**
	 * Holds the menu dialog that initChooseDialog built most recently; it is rebuilt for the
	 * tapped post each time the "more" button is pressed.
	 */
	private AlertDialog dialog;
	private LayoutInflater mInflater;
	/**
	 * Backing list for every row. The callbacks below change this same list object, and
	 * setListAdapter replaces the reference without copying it.
	 */
	private List<Post> listAdapter;
	private Context context;
	/**
	 * Self reference so the star callback can call notifyDataSetChanged on this adapter.
	 */
	private PostAdapter ownAdapter;
	private ImageReceivedCallback imageRenderCallback;
	private Resources res;
	public boolean disableClick = false;
	/**
	 * Every click listener sets this to its row position; it stays -1 until the first click.
	 */
	public int lastPositionClick = -1;
    private int screenWidth;
    /**
     * Two thirds of the screen width in pixels, for example 1080 gives 2*1080/3 = 720. It is
     * applied as the picture height only when a row is first inflated.
     */
    private int picHeight;
	
	/**
	 * Both placeholders are decoded once per adapter and passed to ImageManager as fallbacks while
	 * images load.
	 */
	private Bitmap userPlaceHolder;
	private Bitmap photoPlaceHolder;
	
	/**
	 * Starts with an empty list, so getCount is 0 until setListAdapter is called or the list is
	 * filled.
	 */
	public PostAdapter(Context context, ImageReceivedCallback imgRendererCallback) {
        // Cache the LayoutInflate to avoid asking for a new one each time.
		mInflater = LayoutInflater.from(context);
		listAdapter = new ArrayList<Post>();
		res = context.getResources();
		this.context = context;
		this.imageRenderCallback = imgRendererCallback;
		ownAdapter = this;
		photoPlaceHolder = BitmapFactory.decodeResource(res, R.drawable.placeholder_photo_timeline);
		userPlaceHolder = BitmapFactory.decodeResource(res, R.drawable.placeholder_user_timeline);
		
		screenWidth = context.getResources().getDisplayMetrics().widthPixels;
		picHeight = 2*screenWidth/3;
	}

	
	/**
	 * Uses the caller's list object directly as the backing list. The other fields are set up the
	 * same way as in the first constructor.
	 */
	public PostAdapter(Context context, ImageReceivedCallback imgRendererCallback, List<Post> list) {	       
		res = context.getResources();
		setListAdapter(list);
		mInflater = LayoutInflater.from(context);
		this.context = context;
		this.imageRenderCallback = imgRendererCallback;
		ownAdapter = this;
		photoPlaceHolder = BitmapFactory.decodeResource(res, R.drawable.placeholder_photo_timeline);
		userPlaceHolder = BitmapFactory.decodeResource(res, R.drawable.placeholder_user_timeline);
		
		screenWidth = context.getResources().getDisplayMetrics().widthPixels;
		picHeight = 2*screenWidth/3;
	}
	
	/**
	 * Only non-null observers are passed to the base class; a null observer is ignored.
	 */
	@Override
	public void unregisterDataSetObserver(DataSetObserver observer) {
	    if (observer != null) {
	        super.unregisterDataSetObserver(observer);
	    }
	}

	public int getCount() {
		return getListAdapter().size();
	}

	public Post getItem(int position) {
		return listAdapter.get(position);
	}

	/**
	 * The id is just the position, so after a removal the ids shift to other posts.
	 */
	public long getItemId(int position) {
		return position;
	}


	public void onViewInvalidated(int w, int h) {
		
	}
	
	/**
	 * Builds or reuses the row for position and binds it to the post there; the listeners capture
	 * position and the post as final values.
	 */
	public View getView(final int position, View convertView, ViewGroup parent) {
		// With an empty list a bare TextView is returned, and no holder is created.
		if(getListAdapter().size() == 0) {
	        return new TextView(mInflater.getContext());
		}
		
        ViewHolder holder;

        // A new row is inflated and its child lookups are cached in the tag, so recycled rows skip
        // findViewById.
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.list_view_factory_post, null);
            
			holder = new ViewHolder();
	        holder.frame = (LinearLayout) convertView.findViewById(R.id.list_view_factory_post_ll_frame);
            holder.picture = (ImageView) convertView.findViewById(R.id.list_view_factory_post_imageView_picture);
            holder.picturePlay = (ImageView) convertView.findViewById(R.id.list_view_factory_post_imageView_play);
            holder.avatar = (ImageButton) convertView.findViewById(R.id.list_view_factory_post_imageBtn_user);
            holder.nickname = (TextView) convertView.findViewById(R.id.list_view_factory_post_textView_username);
            holder.date = (TextView) convertView.findViewById(R.id.list_view_factory_post_textView_date);
            holder.dateAgo = (TextView) convertView.findViewById(R.id.list_view_factory_post_textView_dateAgo);
            holder.placeBtn = (Button) convertView.findViewById(R.id.list_view_factory_post_button_place);
            holder.starBtn = (LinearLayout) convertView.findViewById(R.id.list_view_factory_post_button_star);
            holder.commentBtn = (LinearLayout) convertView.findViewById(R.id.list_view_factory_post_button_comment);
            holder.moreLl = (LinearLayout) convertView.findViewById(R.id.list_view_factory_post_button_more); 
            holder.bottomStarIcon = (ImageView) convertView.findViewById(R.id.list_view_factory_post_button_star_image);
            holder.bottomStarText = (TextView) convertView.findViewById(R.id.list_view_factory_post_button_star_text);
            holder.bottomCommentText = (TextView) convertView.findViewById(R.id.list_view_factory_post_button_comment_text);
            holder.bottomLl = (LinearLayout) convertView.findViewById(R.id.list_view_factory_post_bottom_navigation);
			convertView.setTag(holder);  
			
			
		    // The picture height is fixed here with the parent's full width, and recycled rows
		    // keep it.
		    FrameLayout.LayoutParams layoutParamsF = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.FILL_PARENT, picHeight);
		    holder.picture.setLayoutParams(layoutParamsF);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        
		// Below API level 14 the backgrounds of the three bottom buttons are removed.
		if(Build.VERSION.SDK_INT<14 )  {
            holder.moreLl.setBackgroundDrawable(null);
            holder.commentBtn.setBackgroundDrawable(null);
            holder.starBtn.setBackgroundDrawable(null); 
		}
        
        // The previous post's images are cleared first, so a recycled row does not show them while
        // the new ones load.
        holder.picture.setImageDrawable(context.getResources().getDrawable(R.drawable.placeholder_photo_timeline));
        holder.avatar.setImageDrawable(context.getResources().getDrawable(R.drawable.placeholder_user_timeline));
	    
        final Post temp = getListAdapter().get(position);
        
        int promo = temp.getPromotion();
        
        // Promotion 0 gives the plain frame, 1 the promo frame and 2 the competition frame. Any
        // other value leaves whatever backgrounds the recycled row already had.
        if(temp.getPromotion() == 0) {
        	holder.frame.setBackgroundResource(R.drawable.frame_photo_universal);
        	holder.bottomLl.setBackgroundResource(R.drawable.frame_photo_bottom_border);
        } else if(promo == 1) {
        	holder.frame.setBackgroundResource(R.drawable.frame_photo_universal_promo5);
        	holder.bottomLl.setBackgroundResource(R.drawable.frame_photo_bottom_promo);
        } else if(promo == 2) {
        	holder.frame.setBackgroundResource(R.drawable.frame_photo_universal_competitionnew);
        	holder.bottomLl.setBackgroundResource(R.drawable.frame_photo_bottom_competition);
        }
        
        // Everything in this block, including all click listeners, runs only for InstagramPost
        // entries.
        if(temp instanceof InstagramPost) {
        	 User author = temp.getAuthor();
 	        final Place place = temp.getPlace();
 	        if(temp.getMediaType() == Post.MEDIA_PHOTO) {
 	        	holder.picturePlay.setVisibility(View.GONE);
 	        } else {
 	        	holder.picturePlay.setVisibility(View.VISIBLE);
 	        }
     	   
     	    // The picture is requested with a timestamp of 1 and the avatar with the author's
     	    // avatar timestamp, and each has its own placeholder.
     	    ImageManager.getInstance().getImage(holder.picture, ((InstagramPost) temp).getBigUrl(), 1, photoPlaceHolder);
	        ImageManager.getInstance().getImage(holder.avatar, author.getAvatarUrl(), author.getAvatarTimestamp(), userPlaceHolder);
	        
	        // A photo opens the image pager; any other media type starts the video player.
	        holder.picture.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
		    		lastPositionClick  = position;

		    		if(temp.getMediaType() == Post.MEDIA_PHOTO) {
			    		// The pager gets the URLs of every InstagramPost in the list, not the
			    		// index of the tapped one.
			    		ArrayList<String> urls = new ArrayList<String>();
			    		// Collects the big URL of every InstagramPost in the list. Other Post types
			    		// have no picture URL and are skipped.
			    		for(Post p : getListAdapter()) {
			    			if(p instanceof InstagramPost)
			    				urls.add(((InstagramPost) p).getBigUrl());
			    		}
		                Intent intent = new Intent(context, ImagePagerActivity.class);
		                intent.putExtra("URLS", urls);
		                context.startActivity(intent);
		                
		                return;
		    		}
		    		
                    // video folder is the first four characters of the id, right-padded with zeros
                    String videoFolder = "";
                    // For example, id "12" gives max = 2, so the padding is "00" and the folder is
                    // "1200"; id "123456" gives "1234".
                    if(temp.getId().length()<4) {
                    	int max = 4 - temp.getId().length();
                    	for(int i=0; i<max;i++) {
                    		videoFolder += "0"; 
                    	}
                    	videoFolder = temp.getId()+videoFolder;
                    } else {
                    	videoFolder = temp.getId().substring(0,4); 
                    }
		    		// The video path is made of the folder and then the full post id.
		    		String postVideoUrl = "http://static.photoapp.example/video/"+videoFolder+"/"+temp.getId()+"/original.mp4";
	                Intent intent = new Intent(context, VideoPlayerWallActivity.class);
	                // The big picture URL is passed along as the thumbnail for the player.
	                intent.putExtra("THUMB", ((InstagramPost) temp).getBigUrl());
	                intent.putExtra("VIDEO", postVideoUrl);

			                
	                context.startActivity(intent);
				}
			});
	        
	        holder.nickname.setText(author.getUsername());
	        
	        // An empty title hides the date view; the title text is still set on it.
	        if(temp.getTitle().equalsIgnoreCase("")) {
	        	holder.date.setVisibility(View.GONE);
	        } else {
	        	holder.date.setVisibility(View.VISIBLE);
	        }
	        holder.date.setText(temp.getTitle());
	        // The seconds-ago value is turned into display text by Calculation with this context.
	        holder.dateAgo.setText(Calculation.changeSecondsToDate(((InstagramPost) temp).getSecondsAgo(), context));
	        holder.placeBtn.setText(place.getName());
	        
	        // A count of zero or less shows empty text instead of "0".
	        if(temp.getCommentsCount() > 0) {
	        	holder.bottomCommentText.setText(String.valueOf( temp.getCommentsCount()));
	        } else {
	        	holder.bottomCommentText.setText("");
	        }
	        
	        // A value in PostListActivity.commentsSynchronize for this post id overrides the
	        // post's own count. For example, an entry of 3 shows "3" and an entry of 0 blanks the
	        // text.
	        if(PostListActivity.commentsSynchronize.get(temp.getId()) !=null) {
	        	int size =  PostListActivity.commentsSynchronize.get(temp.getId());
		        if(size > 0) {
		        	holder.bottomCommentText.setText(String.valueOf( size ));
		        } else {
		        	holder.bottomCommentText.setText("");
		        }
	        }
	        
	        // Star count shown the same way as comments, with empty text for zero.
	        if(temp.getStarpinCount() > 0) {
	        	holder.bottomStarText.setText(String.valueOf( temp.getStarpinCount()));
	        } else {
	        	holder.bottomStarText.setText("");
	        }
	        
	        
	        // When the activity runs inside a TabActivityGroup, the grid is pushed under a key
	        // made of the class name plus the place id. Otherwise it is started normally. Both
	        // intents carry the same id, E6 coordinates and name.
	        holder.placeBtn.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View arg0) {
		    		lastPositionClick  = position;

					Activity activity = (Activity)context;
					if(activity.getParent() instanceof TabActivityGroup) {
				                TabActivityGroup parent = (TabActivityGroup)activity.getParent();			            
				                Intent intent = new Intent(context, PostGridActivity.class); 
				        	    intent.putExtra("PLACE_ID", place.getId());
				        	    intent.putExtra("LAT", place.getgPoint().getLatitudeE6());
				        	    intent.putExtra("LON", place.getgPoint().getLongitudeE6());
				        	    intent.putExtra("NAME", place.getName());
				                parent.push(PostGridActivity.class.getSimpleName()+place.getId(), intent);
				                
					} else {
				        Intent intent = new Intent(context, PostGridActivity.class);
				        intent.putExtra("PLACE_ID", place.getId());
				        intent.putExtra("LAT", place.getgPoint().getLatitudeE6());
				        intent.putExtra("LON", place.getgPoint().getLongitudeE6());
				        intent.putExtra("NAME", place.getName());
				        context.startActivity(intent);
					}
				}
			});
	        
	        // Avatar and nickname open the same profile screen. The tab key joins the class name
	        // with the author object's string form.
	        holder.avatar.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
		    		lastPositionClick  = position;

					
					Activity activity = (Activity)context;
					if(activity.getParent() instanceof TabActivityGroup) {
				                TabActivityGroup parent = (TabActivityGroup)activity.getParent();			            
				                Intent intent = new Intent(context, ProfileActivity.class); 
				        	    intent.putExtra("ID", String.valueOf(temp.getAuthor().getId()));
				                parent.push(ProfileActivity.class.getSimpleName()+temp.getAuthor(), intent);
					} else {
				        Intent intent = new Intent(context, ProfileActivity.class);
				        intent.putExtra("ID", String.valueOf(temp.getAuthor().getId()));
				        context.startActivity(intent);
					}
				}
			});
	        
	        holder.nickname.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
		    		lastPositionClick  = position;

					Activity activity = (Activity)context;
					if(activity.getParent() instanceof TabActivityGroup) {
				                TabActivityGroup parent = (TabActivityGroup)activity.getParent();			            
				                Intent intent = new Intent(context, ProfileActivity.class); 
				        	    intent.putExtra("ID", String.valueOf(temp.getAuthor().getId()));
				                parent.push(ProfileActivity.class.getSimpleName()+temp.getAuthor(), intent);
					} else {
				        Intent intent = new Intent(context, ProfileActivity.class);
				        intent.putExtra("ID", String.valueOf(temp.getAuthor().getId()));
				        context.startActivity(intent);
					}
				}
			});
	   
	        
	       
	        
	        // The icon shows whether the current user has starred this post.
	        if(temp.isHasStarpin()) {
	        	holder.bottomStarIcon.setImageDrawable(context.getResources().getDrawable(R.drawable.icon_star_timeline_selected));
	        } else {
	        	holder.bottomStarIcon.setImageDrawable(context.getResources().getDrawable(R.drawable.icon_star_timeline_unselected));
	        }
	        
	        
	        // The star request is a POST with an empty parameter map. The position is captured so
	        // the callback can update that list entry.
	        holder.starBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
		    		lastPositionClick  = position;

		    		String url = "http://photoapp.example/api/posts/"+temp.getId()+"/starpin";
		    		WebServiceClient.doPost(url, new HashMap<String, String>(), new  WebServiceCallbackStarpin(position));  
                }
            });
            
	        // The comment button and the comment count text both open the comments screen with the
	        // post id.
	        holder.commentBtn.setOnClickListener(new View.OnClickListener() {
                 @Override
                 public void onClick(View v) {
		    		lastPositionClick  = position;

		    		Activity activity = (Activity)context;
        	    	
			                Intent intent = new Intent(context, CommentsActivity.class);
			                intent.putExtra("ID", temp.getId());
			                context.startActivity(intent);
                 }
            });
            
            holder.bottomCommentText.setOnClickListener(new View.OnClickListener() {
                 @Override
                 public void onClick(View v) {
		    		lastPositionClick  = position;

		    		Activity activity = (Activity)context;
			                Intent intent = new Intent(context, CommentsActivity.class);
			                intent.putExtra("ID", temp.getId());
			                context.startActivity(intent);
                 }
            });
            
            // The dialog has to be built before show, because initChooseDialog assigns the dialog
            // field.
            holder.moreLl.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
		    		lastPositionClick  = position;
		    		
	    	        initChooseDialog(temp);
	     	        dialog.show();
                }
            });
        }
		return convertView;
	}
	
	/**
	 * Builds the three-option menu for one post and stores it in dialog without showing it. Inside
	 * a TabActivityGroup the builder uses the parent activity, otherwise this context.
	 */
	private void initChooseDialog(final Post post) {
		AlertDialog.Builder builder;
		if(((Activity) context).getParent() instanceof TabActivityGroup) {
			builder = new AlertDialog.Builder(((Activity) context).getParent());
		} else {
			builder = new AlertDialog.Builder(context);
		}
		ListView modeList;

		modeList = new ListView(context);
		
	    String[] stringArray; 
	    
	    // own posts can be deleted, other users' posts can only be reported
	    if(post.getAuthor().getId().equalsIgnoreCase(PreferencesUtil.getString("USER_ID"))) {
	    	stringArray = new String[] { 
					context.getString(R.string.dialog_share_post),
					context.getString(R.string.dialog_get_directions),
					context.getString(R.string.dialog_delete_post)
					};
	    } else {
	    	stringArray = new String[] { 
					context.getString(R.string.dialog_share_post),
					context.getString(R.string.dialog_get_directions),
					context.getString(R.string.dialog_report_post)
					};
	    }
		// Item 0 shares the post link, 1 opens directions, and 2 deletes or reports. Ownership is
		// checked again when item 2 is tapped.
		builder.setItems(stringArray, new DialogInterface.OnClickListener() {
			
		    public void onClick(DialogInterface dialog, int which) {
		    	if(which==0) {
		    		 Intent sharingIntent = new Intent(android.content.Intent.ACTION_SEND);
		    	     sharingIntent.setType("text/plain");
		    	     // The share text is the post's public link built from its id, shown through a
		    	     // chooser with an empty title.
		    	     String url = "http://photoapp.example/post/"+post.getId();
		    	     sharingIntent.putExtra(android.content.Intent.EXTRA_TEXT, url);
		    	     context.startActivity(Intent.createChooser(sharingIntent, ""));
		    	    
		    	     dialog.dismiss();
		    	} else if(which==1) {
	    	         // The coordinates are stored as integers in millionths of a degree, for
	    	         // example 40712800 / 1E6 = 40.7128.
	    	         double lat   = (double) post.getPlace().getgPoint().getLatitudeE6() / 1E6;
		     	     double lon   = (double) post.getPlace().getgPoint().getLongitudeE6() / 1E6;	
		     	     
		     	     // The route starts at the location from App.getLocation() and ends at the
		     	     // place, and it is opened as a maps URL with ACTION_VIEW.
		     	     Intent navigation = new Intent(
		     	                 android.content.Intent.ACTION_VIEW,
		     	                 Uri.parse("http://maps.google.com/maps"+ "?saddr="+App.getLocation().getLatitude()+"," + App.getLocation().getLongitude() + "&daddr="+ lat + "," + lon));
    	         context.startActivity(navigation);
    	         
    	         dialog.dismiss();
		    	} else if(which==2) {
		    		
		    		
		    		
		    		// The same ownership test as when the labels were chosen. A match sends
		    		// DELETE, otherwise a GET to the report endpoint.
		    		if(post.getAuthor().getId().equalsIgnoreCase(PreferencesUtil.getString("USER_ID"))) {
				    	String url = "http://photoapp.example/api/posts/"+post.getId();
				    	WebServiceClient.doDelete(url, new WebServicePostDelete(post) );
				    	dialog.dismiss();
		    		} else {
				    	String url = "http://photoapp.example/api/posts/"+post.getId()+"/report";
				    	WebServiceClient.doGet(url, new WebServicePostReport(post));
				    	dialog.dismiss();
		    		}
		    	}
		    }
		});

		 dialog = builder.create();
	}
	
	/**
	 * Caches one row's child views; it is stored as the row's tag.
	 */
	static class ViewHolder {
		LinearLayout frame;
        ImageView picture;
        ImageView picturePlay;
        ImageButton avatar;
        TextView nickname;
        TextView date;
        TextView dateAgo;
        Button placeBtn;
        LinearLayout starBtn;
        LinearLayout commentBtn;
		LinearLayout moreLl;
        ImageView bottomStarIcon;
        TextView bottomStarText;
        TextView bottomCommentText;
        LinearLayout bottomLl;
    }
	
	
	/**
	 * Handles the report response. When the parser accepts it, one toast is shown for each list
	 * entry whose id matches the reported post, ignoring case.
	 */
	private class WebServicePostReport implements WebServiceClient.IWebserviceCallback {
    	Post reportedPost;
    	
    	public WebServicePostReport(Post post) {
    		this.reportedPost = post;
    	}
    	
		public void onResponseReceived(byte [] response) { 
	    	JSonParser parser = new JSonParser();
	    	
			try {
				if(parser.isValid(response)) {
			    	for(int i=0;i<getListAdapter().size();i++) {
			    		Post post = getListAdapter().get(i);
			    		if(post.getId().equalsIgnoreCase(reportedPost.getId())) {
			    			Toast.makeText(context, R.string.report_abuse_answer, Toast.LENGTH_LONG).show();
			    		}
			    	}
				}
			} catch (Exception e) {
				// Any exception from parsing or the loop is only printed, and the list stays
				// unchanged.
				e.printStackTrace();
			}
		}
		/**
		 * A failed request does nothing, and the user gets no message.
		 */
		public void onError(Exception exception) {
			
		}
    }
	

	/**
	 * Handles the delete response and removes every list entry whose id matches the deleted post,
	 * ignoring case.
	 */
	private class WebServicePostDelete implements WebServiceClient.IWebserviceCallback {
    	Post postToDelete;
    	
    	public WebServicePostDelete(Post post) {
    		this.postToDelete = post;
    	}
    	
		public void onResponseReceived(byte [] response) { 
	    	JSonParser parser = new JSonParser();
	    	
			try {
				if(parser.isValid(response)) {
			    	for(int i=0;i<getListAdapter().size();i++) {
			    		Post post = getListAdapter().get(i);
			    		if(post.getId().equalsIgnoreCase(postToDelete.getId())) {
			    			// After a removal the following entries shift down one, so i-- makes
			    			// the loop check the same index again. The adapter is notified after
			    			// each removal.
			    			getListAdapter().remove(i);
			    			i--;
			    			notifyDataSetChanged();
			    		}
			    	}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		public void onError(Exception exception) {
			
		}
    }
	
		/**
		 * Handles the star toggle response. The flag comes from the parser, and the count moves by
		 * one to match it, for example 4 with hasPin true becomes 5, and false becomes 3.
		 */
		private class WebServiceCallbackStarpin implements WebServiceClient.IWebserviceCallback {
			int position;
			
			public WebServiceCallbackStarpin(int position) {
				this.position = position;
			}
			
			public void onResponseReceived(byte [] response) { 
		    	JSonParser parser = new JSonParser();
				boolean hasPin = parser.getHasPin(response);
				// The entry is looked up by the position captured when the star was clicked, not
				// by post id.
				getListAdapter().get(position).setHasStarpin(hasPin);
				if(hasPin) {
					getListAdapter().get(position).setStarpinCount(getListAdapter().get(position).getStarpinCount()+1) ;
				} else {
					getListAdapter().get(position).setStarpinCount(getListAdapter().get(position).getStarpinCount()-1) ;
				}
				ownAdapter.notifyDataSetChanged();
			}
			
			public void onError(Exception exception) {
				
			}
	    }
	

	/**
	 * Replaces the backing list reference without calling notifyDataSetChanged, so the caller must
	 * notify if the list is already shown.
	 */
	public void setListAdapter(List<Post> listAdapter) {
		this.listAdapter = listAdapter;
	}

	public List<Post>  getListAdapter() {
		return listAdapter;
	}
}
