/*
 * Feeds a ListView with one row per Place, showing its name and an icon chosen by whether the
 * place is new. Each row's background is picked by its position so that first, middle, last and
 * lone rows get different cell drawables. Rows are recycled through a ViewHolder kept in the view
 * tag, and the data is swapped with setListAdapter.
 */
package com.jalvito.adapter;

import android.content.Context;
import android.content.res.Resources;
import android.database.DataSetObserver;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalvito.data.Place;
import com.jalvito.image.ImageReceivedCallback;
import com.talnomex.starpin.R;

import java.util.ArrayList;
import java.util.List;

public class PlaceAdapter extends BaseAdapter {
	private LayoutInflater mInflater;
	private List<Place> listAdapter;
	private Resources res;
	private Context context;
	private ImageReceivedCallback imageRenderCallback;
	
	/**
	 * Forwards the observer only when it is non-null, so a null argument is ignored.
	 */
	public void unregisterDataSetObserver (DataSetObserver observer) {
	    if (observer != null) {
	        super.unregisterDataSetObserver(observer);
	    }
	}
	
	public PlaceAdapter(Context context, ImageReceivedCallback imgRendererCallback)
	{	
		mInflater = LayoutInflater.from(context);
		// Starts empty, so getCount returns 0 until a list is set.
		listAdapter = new ArrayList<Place>();
		res = context.getResources();
		this.context = context;
		this.imageRenderCallback = imgRendererCallback;
	}
	
	public PlaceAdapter(Context context, ImageReceivedCallback imgRendererCallback, List<Place> listAdapter)
	{
		this.res = context.getResources();
		setListAdapter(listAdapter);
		mInflater = LayoutInflater.from(context);
		this.context = context;
		this.imageRenderCallback = imgRendererCallback;
	}
	
	@Override
	public int getCount() 
	{
		// Unlike getView, the count tolerates a null list and reports 0.
		return getListAdapter() == null ? 0 : getListAdapter().size();
	}

	@Override
	public Place getItem(int position) 
	{
		return listAdapter.get(position);
	}

	@Override
	public long getItemId(int position) 
	{
		// The position doubles as the id, so ids change when the list is reordered.
		return position;
	}

	public View getView(int position, View view, ViewGroup viewGroup) 
	{
		//1a. zwrocenie pustego "listview" jesli lista jest pusta
		if(getListAdapter().size() == 0)
		{
			return new TextView(mInflater.getContext());
		}
		//1b. zwrocenie wypelnionego "listview" jesli sa dane
		else
		{
			ViewHolder holder;
			if (view == null) 
			{
				view = mInflater.inflate(R.layout.list_view_factory_place, null);
				
				holder = new ViewHolder();
				
				holder.arrow = (ImageView)view.findViewById(R.id.list_view_factory_place_img_arrow);
				holder.name = (TextView)view.findViewById(R.id.list_view_factory_place_name);
				
				view.setTag(holder);
			} 
			else 
			{
				holder = (ViewHolder)view.getTag();
			}
			
			// With one row the background is cell_single. With three rows, positions 0, 1 and 2
			// get cell_top, cell_middle and cell_bottom; with two rows there is no middle cell.
			if(getListAdapter().size() == 1)
			{
				view.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.cell_single));
			}
			
			if(getListAdapter().size() > 1)
			{
				if(position == 0)
				{
					view.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.cell_top));
				}
				else if(position == (getListAdapter().size() - 1))
				{
					view.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.cell_bottom));
				}
				else
				{
					view.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.cell_middle));
				}
			}

			Place temp = getListAdapter().get(position);

			holder.name.setText(temp.getName());
			
			// Both branches set an image, so a recycled row never keeps the previous row's icon.
			if(temp.isNew())
			{
				holder.arrow.setImageResource(R.drawable.icon_plus);
			}
			else
			{
				holder.arrow.setImageResource(R.drawable.icon_arrow);
			}
		}
		return view;
	}
	public void setListAdapter(List<Place> listAdapter) {
		this.listAdapter = listAdapter;
	}
	public List<Place> getListAdapter() {
		return listAdapter;
	}
	
	static class ViewHolder 
	{	
		ImageView arrow;
		TextView name;
	}

}
