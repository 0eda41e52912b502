/*
 * Feeds a ListView with one row per Notification held in a replaceable list, inflating a row
 * layout only when no recycled view is given and caching its child views in a ViewHolder. getView
 * fills the date, avatar, bolded username and body text, then uses the notification's integer type
 * to decide whether the post thumbnail is shown and which screen a tap opens. Each tap builds an
 * Intent for the profile or post-list screen. When the hosting Activity's parent is a
 * TabActivityGroup it pushes that Intent into the group; otherwise it starts the Activity
 * directly. Images come from the shared ImageManager, with placeholder bitmaps shown meanwhile.
 */
package com.jalvito.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.database.DataSetObserver;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jalvito.data.Notification;
import com.jalvito.image.ImageReceivedCallback;
import com.jalvito.imageasync.ImageManager;
import com.jalvito.util.Calculation;
import com.talnomex.starpin.PostListActivity;
import com.talnomex.starpin.ProfileActivity;
import com.talnomex.starpin.R;
import com.talnomex.starpin.TabActivityGroup;

import java.util.ArrayList;
import java.util.List;

public class NotificationAdapter extends BaseAdapter {
	private LayoutInflater mInflater;
	private List<Notification> listAdapter;
	private Resources res;
	private Context context;
	private ImageReceivedCallback imageRenderCallback;
	private BaseAdapter ownAdapter;
	private Bitmap placeholderUser, placeholderPost;
	
	/**
	 * Forwards the observer only when it is non-null, so a null argument is ignored instead of
	 * reaching the base class.
	 */
	public void unregisterDataSetObserver (DataSetObserver observer) {
	    if (observer != null) {
	        super.unregisterDataSetObserver(observer);
	    }
	}
	
	/**
	 * Starts with an empty ArrayList, so getCount returns 0 until setListAdapter supplies data.
	 * Both placeholder bitmaps are decoded once here and reused for every row.
	 */
	public NotificationAdapter(Context context, ImageReceivedCallback imgRendererCallback)
	{	
		mInflater = LayoutInflater.from(context);
		listAdapter = new ArrayList<Notification>();
		res = context.getResources();
		this.context = context;
		this.imageRenderCallback = imgRendererCallback;
		ownAdapter = this;
		placeholderUser = BitmapFactory.decodeResource(res, R.drawable.placeholder_user_myprofile_activity);
		placeholderPost = BitmapFactory.decodeResource(res, R.drawable.placeholder_photo_grid);
	}
	
	/**
	 * The list must not be null, because getCount and getView call size() on it without a check.
	 */
	public NotificationAdapter(Context context, ImageReceivedCallback imgRendererCallback, List<Notification> listAdapter)
	{
		this.res = context.getResources();
		setListAdapter(listAdapter);
		mInflater = LayoutInflater.from(context);
		this.context = context;
		this.imageRenderCallback = imgRendererCallback;
		ownAdapter = this;
		placeholderUser = BitmapFactory.decodeResource(res, R.drawable.placeholder_user_myprofile_activity);
		placeholderPost = BitmapFactory.decodeResource(res, R.drawable.placeholder_photo_grid);
	}
	
	@Override
	public int getCount() 
	{
		// The count follows whatever list is current, so after setListAdapter the caller must call
		// notifyDataSetChanged for the ListView to see the new size.
		return getListAdapter().size();
	}

	@Override
	public Notification getItem(int position) 
	{
		return listAdapter.get(position);
	}

	@Override
	public long getItemId(int position) 
	{
		// The position doubles as the id, so an id belongs to a slot rather than to a notification
		// and changes when the list is reordered.
		return position;
	}

	public View getView(int position, View view, ViewGroup viewGroup) 
	{
		// With an empty list a bare TextView is returned. getCount is then 0, so this branch is
		// only a fallback for a call made anyway.
		if(getListAdapter().size() == 0)
		{
			return new TextView(mInflater.getContext());
		}
		else
		{
			ViewHolder holder;
			// Inflation and the findViewById lookups happen only for a fresh row; a recycled row
			// reuses the ViewHolder stored in its tag.
			if (view == null) 
			{
				// No parent is passed, so the inflated row is not attached here; the ListView adds
				// the returned view itself.
				view = mInflater.inflate(R.layout.list_view_factory_notification, null);
				
				holder = new ViewHolder();
				
				holder.avatar = (ImageButton)view.findViewById(R.id.list_view_factory_notification_avatar);
				holder.body = (TextView)view.findViewById(R.id.list_view_factory_notification_textView);
				holder.username = (TextView)view.findViewById(R.id.list_view_factory_notification_textView_username);
				holder.date = (TextView)view.findViewById(R.id.list_view_factory_notification_textView_date);
				holder.postThumb = (ImageButton)view.findViewById(R.id.list_view_factory_notification_post_thumb);
				holder.postThumbLl = (LinearLayout)view.findViewById(R.id.list_view_factory_notification_post_thumb_ll);
				
				view.setTag(holder);
			} 
			else 
			{
				holder = (ViewHolder)view.getTag();
			}
			
			
			// temp is final so the click listeners created below capture this row's notification.
			// Each bind installs new listeners tied to the current item.
			final Notification temp = getListAdapter().get(position);
			// The notification's age in seconds is turned into display text by Calculation, which
			// also receives the context.
			holder.date.setText(Calculation.changeSecondsToDate(temp.getSecondsAgo(), this.context));
			// The avatar request passes the notification's timestamp, whereas the post thumbnail
			// requests below pass the constant 1.
			ImageManager.getInstance().getImage(holder.avatar, temp.getUserThumb(), temp.getTimestamp(), placeholderUser);
			
			// Type 2 hides the thumbnail and its container. The body then opens the user's
			// profile, as the username and avatar do.
			if(temp.getType() == 2)
			{
				holder.postThumb.setVisibility(View.GONE);
				holder.postThumbLl.setVisibility(View.GONE);
				holder.body.setOnClickListener(new View.OnClickListener() 
				{
					public void onClick(View v) 
					{
						// The context must be an Activity, or this cast throws ClassCastException
						// when the row is tapped.
						Activity parentActivity = ((Activity)context);
						
						// Inside a TabActivityGroup the new screen is pushed into that group;
						// otherwise it is started as a normal Activity.
						if(parentActivity.getParent() instanceof TabActivityGroup)
						{
							TabActivityGroup parentActivityGroup = ((TabActivityGroup)parentActivity.getParent());
							Intent goingTo = new Intent(context, ProfileActivity.class);
							// The user id is sent as a String under the key "ID". The post screens
							// instead receive getPostId() under "POST_ID".
							goingTo.putExtra("ID", String.valueOf(temp.getUserId()));
							// The push key joins the simple class name and the notification id; a
							// notification with id 42 gives "NotificationAdapter42".
							parentActivityGroup.push(NotificationAdapter.class.getSimpleName() + temp.getId(), goingTo);
						}
						else
						{
							Intent goingTo = new Intent(context, ProfileActivity.class);
							goingTo.putExtra("ID", String.valueOf(temp.getUserId()));
							context.startActivity(goingTo);
						}			
					}
				 });
			}
			else if(temp.getType() == 1)
			{
				// Type 1 shows the thumbnail and makes both the thumbnail and the body open
				// PostListActivity with only POST_ID.
				holder.postThumb.setVisibility(View.VISIBLE);
				holder.postThumbLl.setVisibility(View.VISIBLE);
				
				ImageManager.getInstance().getImage(holder.postThumb, temp.getPostThumb(), 1, placeholderPost);			
				
				holder.postThumb.setOnClickListener(new View.OnClickListener() 
				{
					public void onClick(View v) 
					{
						Activity parentActivity = ((Activity)context);
						
						if(parentActivity.getParent() instanceof TabActivityGroup)
						{
							TabActivityGroup parentActivityGroup = ((TabActivityGroup)parentActivity.getParent());
							Intent goingTo = new Intent(context, PostListActivity.class);
							// Only POST_ID is sent, so PostListActivity receives no COMMENT extra
							// on this path.
							goingTo.putExtra("POST_ID", temp.getPostId());
							parentActivityGroup.push(NotificationAdapter.class.getSimpleName() + temp.getId(), goingTo);
						}
						else
						{
							Intent goingTo = new Intent(context, PostListActivity.class);
							goingTo.putExtra("POST_ID", temp.getPostId());
							context.startActivity(goingTo);
						}
					}
				 });
				
				holder.body.setOnClickListener(new View.OnClickListener() 
				{
					public void onClick(View v) 
					{
						Activity parentActivity = ((Activity)context);
						
						if(parentActivity.getParent() instanceof TabActivityGroup)
						{
							TabActivityGroup parentActivityGroup = ((TabActivityGroup)parentActivity.getParent());
							Intent goingTo = new Intent(context, PostListActivity.class);
							goingTo.putExtra("POST_ID", temp.getPostId());
							parentActivityGroup.push(NotificationAdapter.class.getSimpleName() + temp.getId(), goingTo);
						}
						else
						{
							Intent goingTo = new Intent(context, PostListActivity.class);
							goingTo.putExtra("POST_ID", temp.getPostId());
							context.startActivity(goingTo);
						}
					}
				 });
			}
			else if(temp.getType() == 4)
			{
				// Type 4 works like type 1 but adds a COMMENT extra of 1 to both the thumbnail and
				// body intents.
				holder.postThumb.setVisibility(View.VISIBLE);
				holder.postThumbLl.setVisibility(View.VISIBLE);
				
				ImageManager.getInstance().getImage(holder.postThumb, temp.getPostThumb(), 1, placeholderPost);

				holder.postThumb.setOnClickListener(new View.OnClickListener() 
				{
					public void onClick(View v) 
					{
						Activity parentActivity = ((Activity)context);
						
						if(parentActivity.getParent() instanceof TabActivityGroup)
						{
							TabActivityGroup parentActivityGroup = ((TabActivityGroup)parentActivity.getParent());
							Intent goingTo = new Intent(context, PostListActivity.class);
							goingTo.putExtra("POST_ID", temp.getPostId());
							// COMMENT is sent as the int 1 alongside POST_ID, in both the pushed
							// and the started Intent.
							goingTo.putExtra("COMMENT", 1);
							parentActivityGroup.push(NotificationAdapter.class.getSimpleName() + temp.getId(), goingTo);
						}
						else
						{
							Intent goingTo = new Intent(context, PostListActivity.class);
							goingTo.putExtra("POST_ID", temp.getPostId());
							goingTo.putExtra("COMMENT", 1);
							context.startActivity(goingTo);
						}
					}
				 });
				
				holder.body.setOnClickListener(new View.OnClickListener() 
				{
					public void onClick(View v) 
					{
						Activity parentActivity = ((Activity)context);
						
						if(parentActivity.getParent() instanceof TabActivityGroup)
						{
							TabActivityGroup parentActivityGroup = ((TabActivityGroup)parentActivity.getParent());
							Intent goingTo = new Intent(context, PostListActivity.class);
							goingTo.putExtra("POST_ID", temp.getPostId());
							goingTo.putExtra("COMMENT", 1);
							parentActivityGroup.push(NotificationAdapter.class.getSimpleName() + temp.getId(), goingTo);
						}
						else
						{
							Intent goingTo = new Intent(context, PostListActivity.class);
							goingTo.putExtra("POST_ID", temp.getPostId());
							goingTo.putExtra("COMMENT", 1);
							context.startActivity(goingTo);
						}
					}
				 });
			}
			else if(temp.getType() == 16)
			{
				// Type 16 behaves exactly like type 1: it shows the thumbnail and opens the post
				// list with POST_ID only.
				holder.postThumb.setVisibility(View.VISIBLE);
				holder.postThumbLl.setVisibility(View.VISIBLE);
				
				ImageManager.getInstance().getImage(holder.postThumb, temp.getPostThumb(), 1, placeholderPost);

				holder.postThumb.setOnClickListener(new View.OnClickListener() 
				{
					public void onClick(View v) 
					{
						Activity parentActivity = ((Activity)context);
						
						if(parentActivity.getParent() instanceof TabActivityGroup)
						{
							TabActivityGroup parentActivityGroup = ((TabActivityGroup)parentActivity.getParent());
							Intent goingTo = new Intent(context, PostListActivity.class);
							goingTo.putExtra("POST_ID", temp.getPostId());
							parentActivityGroup.push(NotificationAdapter.class.getSimpleName() + temp.getId(), goingTo);
						}
						else
						{
							Intent goingTo = new Intent(context, PostListActivity.class);
							goingTo.putExtra("POST_ID", temp.getPostId());
							context.startActivity(goingTo);
						}
					}
				 });
				
				holder.body.setOnClickListener(new View.OnClickListener() 
				{
					public void onClick(View v) 
					{
						Activity parentActivity = ((Activity)context);
						
						if(parentActivity.getParent() instanceof TabActivityGroup)
						{
							TabActivityGroup parentActivityGroup = ((TabActivityGroup)parentActivity.getParent());
							Intent goingTo = new Intent(context, PostListActivity.class);
							goingTo.putExtra("POST_ID", temp.getPostId());
							parentActivityGroup.push(NotificationAdapter.class.getSimpleName() + temp.getId(), goingTo);
						}
						else
						{
							Intent goingTo = new Intent(context, PostListActivity.class);
							goingTo.putExtra("POST_ID", temp.getPostId());
							context.startActivity(goingTo);
						}
					}
				 });
			}
			else if(temp.getType() == 8)
			{
				// Type 8 behaves exactly like type 4, sending both POST_ID and COMMENT = 1.
				holder.postThumb.setVisibility(View.VISIBLE);
				holder.postThumbLl.setVisibility(View.VISIBLE);
				
				ImageManager.getInstance().getImage(holder.postThumb, temp.getPostThumb(), 1, placeholderPost);

				holder.postThumb.setOnClickListener(new View.OnClickListener() 
				{
					public void onClick(View v) 
					{
						Activity parentActivity = ((Activity)context);
						
						if(parentActivity.getParent() instanceof TabActivityGroup)
						{
							TabActivityGroup parentActivityGroup = ((TabActivityGroup)parentActivity.getParent());
							Intent goingTo = new Intent(context, PostListActivity.class);
							goingTo.putExtra("POST_ID", temp.getPostId());
							goingTo.putExtra("COMMENT", 1);
							parentActivityGroup.push(NotificationAdapter.class.getSimpleName() + temp.getId(), goingTo);
						}
						else
						{
							Intent goingTo = new Intent(context, PostListActivity.class);
							goingTo.putExtra("POST_ID", temp.getPostId());
							goingTo.putExtra("COMMENT", 1);
							context.startActivity(goingTo);
						}
					}
				 });
				
				holder.body.setOnClickListener(new View.OnClickListener() 
				{
					public void onClick(View v) 
					{
						Activity parentActivity = ((Activity)context);
						
						if(parentActivity.getParent() instanceof TabActivityGroup)
						{
							TabActivityGroup parentActivityGroup = ((TabActivityGroup)parentActivity.getParent());
							Intent goingTo = new Intent(context, PostListActivity.class);
							goingTo.putExtra("POST_ID", temp.getPostId());
							goingTo.putExtra("COMMENT", 1);
							parentActivityGroup.push(NotificationAdapter.class.getSimpleName() + temp.getId(), goingTo);
						}
						else
						{
							Intent goingTo = new Intent(context, PostListActivity.class);
							goingTo.putExtra("POST_ID", temp.getPostId());
							goingTo.putExtra("COMMENT", 1);
							context.startActivity(goingTo);
						}
					}
				 });
			}	
			
			// Html.fromHtml renders the tags as bold in both fields. The body is also parsed as
			// HTML, so username "ana" and body "liked your photo" give "<b>ana</b> liked your
			// photo".
			String boldUsername = "<b>" + temp.getUsername() + "</b>";

			holder.body.setText(Html.fromHtml(boldUsername + " " + temp.getBody()));
			holder.username.setText(Html.fromHtml(boldUsername));
			
			// Both the username and avatar listeners are set for every type, and both open the
			// profile of temp.getUserId().
			holder.username.setOnClickListener(new View.OnClickListener() 
			{
				public void onClick(View arg0) 
				{
					Activity parentActivity = ((Activity)context);
					
					if(parentActivity.getParent() instanceof TabActivityGroup)
					{
						TabActivityGroup parentActivityGroup = ((TabActivityGroup)parentActivity.getParent());
						Intent goingTo = new Intent(context, ProfileActivity.class);
						goingTo.putExtra("ID", String.valueOf(temp.getUserId()));
						parentActivityGroup.push(NotificationAdapter.class.getSimpleName() + temp.getId(), goingTo);
					}
					else
					{
						Intent goingTo = new Intent(context, ProfileActivity.class);
						goingTo.putExtra("ID", String.valueOf(temp.getUserId()));
						context.startActivity(goingTo);
					}			
				}
			});
			
			holder.avatar.setOnClickListener(new View.OnClickListener() 
			{
				public void onClick(View v) 
				{
					Activity parentActivity = ((Activity)context);
					
					if(parentActivity.getParent() instanceof TabActivityGroup)
					{
						TabActivityGroup parentActivityGroup = ((TabActivityGroup)parentActivity.getParent());
						Intent goingTo = new Intent(context, ProfileActivity.class);
						goingTo.putExtra("ID", String.valueOf(temp.getUserId()));
						parentActivityGroup.push(NotificationAdapter.class.getSimpleName() + temp.getId(), goingTo);
					}
					else
					{
						Intent goingTo = new Intent(context, ProfileActivity.class);
						goingTo.putExtra("ID", String.valueOf(temp.getUserId()));
						context.startActivity(goingTo);
					}			
				}
			 });
			
		}
		return view;
	}
	/**
	 * Replaces the list reference without copying it and without notifying observers.
	 */
	public void setListAdapter(List<Notification> listAdapter) {
		this.listAdapter = listAdapter;
	}
	public List<Notification> getListAdapter() {
		return listAdapter;
	}
	
	/**
	 * Caches one row's child views; it is stored as the row's tag so recycled rows skip
	 * findViewById.
	 */
	static class ViewHolder 
	{
		TextView username;
		TextView date;
		TextView body;
		ImageButton avatar;
		ImageButton postThumb;
		LinearLayout postThumbLl;
	}
}
