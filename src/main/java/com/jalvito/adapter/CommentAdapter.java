/*
 * Binds a list of Comment rows to list_view_factory_comment views for one post. getView reuses a
 * recycled row through its ViewHolder tag, then fills the avatar, name, body and relative date
 * from the Comment at that position. The avatar goes through the shared ImageManager, with one
 * placeholder bitmap decoded in the constructor. The list is read live, so changes to it appear
 * once the owner notifies the adapter.
 */
package com.jalvito.adapter;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.TextView;

import com.jalvito.data.Comment;
import com.jalvito.image.ImageReceivedCallback;
import com.jalvito.imageasync.ImageManager;
import com.jalvito.util.Calculation;
import com.talnomex.starpin.R;

import java.util.List;

/**
 * Adapter for the comments of one post. Row 0 may be the post title (id "main", secondsAgo -1),
 * which shows no date.
 */
public class CommentAdapter extends BaseAdapter {

	private Context context;
	private LayoutInflater mInflater;
	private List<Comment> listAdapter;
	private ImageReceivedCallback imageRenderCallback;
	private String postId;
	/**
	 * Decoded once here and handed to every row's avatar load instead of being decoded per row.
	 */
	private Bitmap placeholder;

	/**
	 * Caches a row's child views so a recycled row skips the findViewById lookups.
	 */
	static class ViewHolder {
		ImageButton avatar;
		TextView username;
		TextView body;
		TextView date;
	}

	/**
	 * The list is kept by reference, not copied.
	 */
	public CommentAdapter(Context context, ImageReceivedCallback imgRendererCallback,
			List<Comment> listAdapter, String postId) {
		this.context = context;
		mInflater = LayoutInflater.from(context);
		this.imageRenderCallback = imgRendererCallback;
		this.listAdapter = listAdapter;
		this.postId = postId;
		Resources res = context.getResources();
		placeholder = BitmapFactory.decodeResource(res, R.drawable.placeholder_user_myprofile_activity);
	}

	@Override
	public int getCount() {
		return getListAdapter().size();
	}

	@Override
	public Comment getItem(int position) {
		return listAdapter.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Positions double as ids, so an id does not follow a comment when the list changes order.
		return position;
	}

	@Override
	public View getView(int position, View view, ViewGroup parent) {
		ViewHolder holder;
		if (view == null) {
			// Inflated without a parent; the list attaches the row after getView returns.
			view = mInflater.inflate(R.layout.list_view_factory_comment, null);
			holder = new ViewHolder();
			holder.avatar = (ImageButton) view.findViewById(R.id.list_view_factory_comment_avatar);
			holder.username = (TextView) view.findViewById(R.id.list_view_factory_comment_textView_username);
			holder.body = (TextView) view.findViewById(R.id.list_view_factory_comment_textView_body);
			holder.date = (TextView) view.findViewById(R.id.list_view_factory_comment_textView_date);
			view.setTag(holder);
		} else {
			holder = (ViewHolder) view.getTag();
		}

		Comment temp = getListAdapter().get(position);
		// Requested on every bind, since a recycled row may still show the previous comment's
		// avatar.
		ImageManager.getInstance().getImage(holder.avatar, temp.getAvatarUrl(), temp.getAvatarTimestamp(),
				placeholder);
		holder.username.setText(temp.getUsername());
		holder.body.setText(temp.getBody());
		// -1 (the title row) gives ""
		holder.date.setText(Calculation.changeSecondsToDate(temp.getSecondsAgo(), context));
		return view;
	}

	public List<Comment> getListAdapter() {
		return listAdapter;
	}
}
