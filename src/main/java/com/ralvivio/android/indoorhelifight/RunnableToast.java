/*
 * Shows a long toast built from a custom layout, with the message given as text or as a string
 * resource id. When error is true, the background becomes the red frame. The view work is done in
 * run, so the object can be posted to a Handler.
 */
package com.ralvivio.android.indoorhelifight;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

public class RunnableToast implements Runnable
{
	private String msg;
	private Activity activity;
	private boolean error;
	
	public RunnableToast(Activity activity, String msg, boolean error)
	{
		this.msg = msg;
		this.activity = activity;
		this.error = error;
	}
	
	public RunnableToast(Activity activity, int id, boolean error)
	{
		// The resource id is resolved here, at construction, not when the toast is shown.
		this.msg = activity.getString(id);
		this.activity = activity;
		this.error = error;
	}
	
	@Override
	public void run()
	{
		LayoutInflater inflater = activity.getLayoutInflater();
		View layout = inflater.inflate(R.layout.toast, null);
		if (error) layout.setBackgroundResource(R.drawable.toast_waku_red);
		TextView txt = (TextView) layout.findViewById(R.id.txtToast);
		txt.setText(msg);
		Toast toast = new Toast(activity);
		toast.setView(layout);
		toast.setDuration(Toast.LENGTH_LONG);
		toast.show();
	}
}
