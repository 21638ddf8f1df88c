/*
 * Shows a list of title and value pairs, one row per cTaskDetailsItem, using the list_taskdetails
 * row layout. The adapter keeps its own reference to the item list: getCount and getView both read
 * it, and UpdateTaskDetailsArray swaps it and asks the ListView to redraw.
 */
package uk.co.ixnenex.innovise.portertrac.adapter;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.ArrayList;

import uk.co.ixnenex.innovise.portertrac.R;
import uk.co.ixnenex.innovise.portertrac.cApplicationData;
import uk.co.ixnenex.innovise.portertrac.process.cTaskDetailsItem;

// <editor-fold defaultstate="collapsed" desc="cTaskDetailsArrayAdapter">
public class cTaskDetailsArrayAdapter extends ArrayAdapter<cTaskDetailsItem>
{
    private static final String TAG = "TaskDetail.Arr.Adptr";
	/**
	 * The list that getCount and getView read. ArrayAdapter keeps the list passed to the
	 * constructor, so after UpdateTaskDetailsArray the two can differ and only this one drives the
	 * rows.
	 */
	private ArrayList<cTaskDetailsItem> marrTaskDetailsItems;

	public cTaskDetailsArrayAdapter(Context context, int textViewResourceId, ArrayList<cTaskDetailsItem> arrTaskDetailsItems) 
	{
		super(context, textViewResourceId, arrTaskDetailsItems);
		this.marrTaskDetailsItems = arrTaskDetailsItems;
	}
	
	@Override
	public int getCount() 
	{
		// A null list gives zero rows, so the ListView draws nothing and never calls getView with
		// a position into it.
		return marrTaskDetailsItems != null ? marrTaskDetailsItems.size() : 0;
	}
	
	/**
	 * View Wrapper class
	 */
	private class ViewHolder
	{
		public TextView Title;
		public TextView Value;
		
		/**
		 * The two labels are found once per inflated row and kept in the row's tag, so rebinding a
		 * recycled row skips the findViewById lookups.
		 */
		public ViewHolder(View view)
		{
			Title = (TextView) view.findViewById(R.id.list_task_title);
			Value = (TextView) view.findViewById(R.id.list_task_value);
		}
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) 
	{
		try
		{
			if(convertView == null)
			{
				// The context must be an Activity; any other context makes this cast throw, and
				// the catch below returns the still-null row.
				LayoutInflater vi = ((Activity) getContext()).getLayoutInflater();
				convertView = vi.inflate(R.layout.list_taskdetails, null);
				convertView.setTag(new ViewHolder(convertView));
			}
			
			// Every row reaching this line carries a ViewHolder, either from a recycled row or
			// from the inflation just above.
			ViewHolder viewHolder = (ViewHolder) convertView.getTag();
			cTaskDetailsItem item = marrTaskDetailsItems.get(position);
			
			viewHolder.Title.setText(item.Title);
			viewHolder.Value.setText(item.Value);
			return convertView;
		}
		catch(Exception e)
		{
			cApplicationData.LogExceptionInGoogleAnalytics(TAG, "getView", getContext(), e);
			// On any failure the row is shown as it stands. ArrayAdapter's default view can't stand
			// in: this row layout is not a TextView.
			return convertView;
		}
	}
	
	/**
	 * Replaces the shown items and redraws; a null list leaves the view empty because getCount
	 * reports zero.
	 */
	public void UpdateTaskDetailsArray(ArrayList<cTaskDetailsItem> tasks)
	{
		marrTaskDetailsItems = tasks;
		notifyDataSetChanged();
	}
}
// </editor-fold>
