/*
 * Renders the home task list. Each row shows task type, status, pickup location and appointment
 * time, plus a collapsible menu and an action button whose entries depend on the task's status and
 * the current user's rights. getView takes the user from the shared cApplicationData and the task
 * from the adapter's own list. It stores the row position in the tag of every menu label, the
 * action button and the details layout. The More button instead carries its menu layout, which
 * MoreClickListener toggles before forcing a redraw that swaps the button icon.
 */
package uk.co.ixnenex.innovise.portertrac.adapter;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

import uk.co.ixnenex.innovise.portertrac.R;
import uk.co.ixnenex.innovise.portertrac.cApplicationData;
import uk.co.ixnenex.innovise.portertrac.database.wrapper.cEmployeeRightsItem.eRightsEnumerator;
import uk.co.ixnenex.innovise.portertrac.database.wrapper.cTasksItem;

// <editor-fold defaultstate="collapsed" desc="cTaskListArrayAdapter">
public class cTaskListArrayAdapter extends ArrayAdapter<cTasksItem> 
{	
    private static final String TAG = "TaskList.Arr.Adptr";
    
    /**
     * The list read by getCount and getView. UpdateList replaces it, while ArrayAdapter keeps the
     * list given at construction.
     */
    private ArrayList<cTasksItem> marrTaskItems;
    public cTaskListArrayAdapter(Context context, int textViewResourceId, ArrayList<cTasksItem> objects) 
    {
        super(context, textViewResourceId, objects);
        marrTaskItems = objects;
    }	

    /**
     * Swaps in a new task list and redraws; a null list shows no rows because getCount returns
     * zero.
     */
    public void UpdateList(ArrayList<cTasksItem> tasks)
    {
        marrTaskItems = tasks;
    	notifyDataSetChanged();
    }
    
	@Override
	public int getCount() 
	{
		return marrTaskItems != null ? marrTaskItems.size() : 0;
	}
	
	/**
	 * View Wrapper class
	 */
	private class ViewHolder
	{
		public TextView lblTask;
		public TextView lblStatus;
		public TextView lblEnd;
		public TextView lblLocation;
		
		public TextView lblMoreAccept;
		public TextView lblMoreStart;
		public TextView lblMoreEnd;
		public TextView lblMoreHold;
		public TextView lblMoreResume;
		
		public TextView lblMoreDetails;
		
		public LinearLayout lytMenu;
		public ImageButton btnMore;
		public LinearLayout lytDetails;
		public Button btnAction;
		public ViewHolder(View view)
        {
        	lblTask = (TextView) view.findViewById(R.id.list_home_task);
        	lblStatus = (TextView) view.findViewById(R.id.list_home_status);
        	lblEnd = (TextView) view.findViewById(R.id.list_home_end);
        	lblLocation = (TextView) view.findViewById(R.id.list_home_location);

        	lblMoreAccept = (TextView) view.findViewById(R.id.list_home_lblaccept);
        	lblMoreStart = (TextView) view.findViewById(R.id.list_home_lblstart);
        	lblMoreEnd = (TextView) view.findViewById(R.id.list_home_lblend);
        	lblMoreHold = (TextView) view.findViewById(R.id.list_home_lblhold);
        	lblMoreResume = (TextView) view.findViewById(R.id.list_home_lblresume);
        	
        	lblMoreDetails = (TextView) view.findViewById(R.id.list_home_lbldetails);
        	
        	lytMenu = (LinearLayout) view.findViewById(R.id.list_home_menulyt);
        	btnMore = (ImageButton) view.findViewById(R.id.list_home_more);
        	btnAction = (Button) view.findViewById(R.id.list_home_action);
        	lytDetails = (LinearLayout) view.findViewById(R.id.list_home_details);
        }
	}
	
	/**
	 * Shared by every row. It reads the menu layout from the clicked button's tag, flips it
	 * between VISIBLE and GONE, then calls notifyDataSetChanged so getView runs again and shows
	 * the collapse or more icon to match.
	 */
	public View.OnClickListener MoreClickListener = new View.OnClickListener() 
	{
		@Override
		public void onClick(View v) 
		{
			LinearLayout tag = (LinearLayout) v.getTag();
			tag.setVisibility(tag.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
			notifyDataSetChanged();
		}
	};
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) 
	{
		try
		{	        
	        if(convertView == null)
	        {
	            LayoutInflater vi;
	            vi = ((Activity) getContext()).getLayoutInflater();
	            // The context must be an Activity or this cast throws, and the catch then returns
	            // a null row.
	            convertView = vi.inflate(R.layout.list_home, null);
	            convertView.setTag(new ViewHolder(convertView));
	        }
	        
	        if(marrTaskItems != null)
	        {        
	        	cTasksItem item = marrTaskItems.get(position);
	        	// The user's rights decide which menu entries and button text appear, so they are
	        	// read on every bind, not cached.
	        	cApplicationData data = cApplicationData.sharedInstance(getContext());
	        	ViewHolder viewHolder = (ViewHolder) convertView.getTag();
	        	// Each of these views carries its row position, so anything reading the tag can
	        	// fetch the task from the list by index.
	        	viewHolder.lblMoreAccept.setTag(position);
	        	viewHolder.lblMoreStart.setTag(position);
	        	viewHolder.lblMoreEnd.setTag(position);
	        	viewHolder.lblMoreHold.setTag(position);
	        	viewHolder.lblMoreResume.setTag(position);
	        	viewHolder.lblMoreDetails.setTag(position);
	        	viewHolder.btnAction.setTag(position);
	        	viewHolder.lytDetails.setTag(position);
	        	// The More button's tag is the menu layout, not a position; that layout is what
	        	// MoreClickListener needs.
	        	viewHolder.btnMore.setTag(viewHolder.lytMenu);
	        	viewHolder.btnMore.setOnClickListener(MoreClickListener);
	        	
	        	// The icon follows the menu's current visibility, so after MoreClickListener
	        	// toggles the menu and the list redraws, the icon changes with it.
	        	if(viewHolder.lytMenu.getVisibility() == View.VISIBLE)
	        		viewHolder.btnMore.setImageResource(R.drawable.collapse_icon);
	        	else
	        		viewHolder.btnMore.setImageResource(R.drawable.more_icon);
	        	
	        	// All status-specific entries are hidden first because recycled rows may still
	        	// show entries from the task they held before; the switch then turns on at most
	        	// one.
	        	viewHolder.lblMoreAccept.setVisibility(View.GONE);
	        	viewHolder.lblMoreStart.setVisibility(View.GONE);
	        	viewHolder.lblMoreEnd.setVisibility(View.GONE);
	        	viewHolder.lblMoreResume.setVisibility(View.GONE);
	        	
	        	// Hold depends only on the PDA_HOLD right here, but the ON_HOLD case and the
	        	// default case hide it again below.
	        	if(data.User.HasRight(eRightsEnumerator.PDA_HOLD))
		        	viewHolder.lblMoreHold.setVisibility(View.VISIBLE);
	        	else
	        		viewHolder.lblMoreHold.setVisibility(View.GONE);
	        	
	        	// For example, a STARTED task and a user with PDA_TIME_MANAGEMENT show the End
	        	// entry and an action_end button. Without that right the button reads
	        	// action_details, and the only menu entry that can show is Hold, if PDA_HOLD is
	        	// held.
	        	switch(item.getTaskStatus())
                {
                	case ACKNOWLEDGE:
                		if(data.User.HasRight(eRightsEnumerator.PDA_TIME_MANAGEMENT))
                		{
                			viewHolder.lblMoreAccept.setVisibility(View.VISIBLE);
                			viewHolder.btnAction.setText(R.string.action_accept);
                		}else
                			viewHolder.btnAction.setText(R.string.action_details);
                		break;
                	case ASSIGNED:
                		if(data.User.HasRight(eRightsEnumerator.PDA_TIME_MANAGEMENT))
                		{
		                	viewHolder.lblMoreStart.setVisibility(View.VISIBLE);
		                	viewHolder.btnAction.setText(R.string.action_start);
                		}else
                			viewHolder.btnAction.setText(R.string.action_details);
                		break;
                	case STARTED:
                		if(data.User.HasRight(eRightsEnumerator.PDA_TIME_MANAGEMENT))
                		{
                			viewHolder.lblMoreEnd.setVisibility(View.VISIBLE);
                			viewHolder.btnAction.setText(R.string.action_end);
                		}else
                			viewHolder.btnAction.setText(R.string.action_details);
                		break;
                	// A held task never offers Hold again. Resume and its button text need
                	// PDA_RESUME, otherwise the button falls back to details.
                	case ON_HOLD:
                    	viewHolder.lblMoreHold.setVisibility(View.GONE);
                		if(data.User.HasRight(eRightsEnumerator.PDA_RESUME))
                		{
	                		viewHolder.lblMoreResume.setVisibility(View.VISIBLE);
	                		viewHolder.btnAction.setText(R.string.action_resume);
                		}else
                			viewHolder.btnAction.setText(R.string.action_details);
                		break;
                	// Any status not listed above gets only the details action and no menu entry.
                	default: 
                		viewHolder.lblMoreHold.setVisibility(View.GONE);
                		viewHolder.btnAction.setText(R.string.action_details);
                		break;
                }
	        	
	        	// The task type is looked up by the user's building. With no user or no matching
	        	// type the label is blanked, so a recycled row does not keep the old text.
	        	if(data.User != null && item.getTaskType(getContext(), data.User.BuildingID) != null)
	            	viewHolder.lblTask.setText(item.getTaskType(getContext(), data.User.BuildingID).getDisplayName());
	        	else
	        		viewHolder.lblTask.setText("");
	            
	        	viewHolder.lblStatus.setText(item.getTaskStatus().getName());
	        	// An empty or null location name blanks the label for the same reason.
	        	if(!TextUtils.isEmpty(item.getFromDisplayName(getContext())))
	        		viewHolder.lblLocation.setText(item.getFromDisplayName(getContext()));
	        	else
	        		viewHolder.lblLocation.setText("");
	        	
	            // A task with no appointment time shows this placeholder. Otherwise the time uses
	            // the device's locale and 12 or 24-hour setting.
	            String endTime = "--:--";
	            if(item.AppointmentTime != null)
	            {
	                java.text.DateFormat timeFormat = DateFormat.getTimeFormat(getContext());
	                endTime = timeFormat.format(item.AppointmentTime);
	            }
	            viewHolder.lblEnd.setText(endTime);
	        }
	        return convertView;
		}catch(Exception ex)
		{
			cApplicationData.LogExceptionInGoogleAnalytics(TAG, "getView", getContext(), ex);
			// On any failure, such as no user while logging out, the row is shown as it stands.
			// ArrayAdapter's default view can't stand in: this row layout is not a TextView.
			return convertView;
		}
	}
}
// </editor-fold>
