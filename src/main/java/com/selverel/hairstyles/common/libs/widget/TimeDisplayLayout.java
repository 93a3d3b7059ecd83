/*
 * Shows a live clock line and a date line in a vertical layout. A background thread wakes once a
 * second and posts updateTime to the UI thread. The thread starts when the view becomes shown and
 * stops when it is hidden or an "onPause" signal arrives. An "onResume" signal restarts it only if
 * the view is shown. updateTime builds a zero-padded 12-hour time with an AM/PM suffix, and a
 * weekday, day, month and year line, using the Date getters.
 */
package com.selverel.hairstyles.common.libs.widget;

import android.content.Context;
import android.graphics.Color;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.selverel.hairstyles.common.libs.WidgetManager;
import com.selverel.libs.signal.SignalManager;

import java.util.Date;

public class TimeDisplayLayout extends LinearLayout implements SignalManager.SignalListener{
	private String TAG = "TimeDisplayLayout";

	private String[] daysOfTheWeek = { "Sunday", "Monday", "Tuesday",
									 "Wednesday", "Thursday", "Friday",
									 "Saturday" };
	private String[] monthOfTheYear = { "January", "Feburary", "March",
										"April", "May", "June", "July",
										"August", "September", "October",
										"November", "December" };
	TextView time, date, title;
	
	/**
	 * Null means no ticker is running; startThread and stopThread use this field as their guard,
	 * so startThread never starts a second thread while one is recorded here.
	 */
	Thread timeThread;
	 	 
	public TimeDisplayLayout(Context context) {
		super(context);
		init(context);
	}

	public void init(Context context)
	{
		setOrientation(VERTICAL);

		WidgetManager.makeWidget(this);
		
		int w = this.getWidth();
		
		time = new TextView(context);
		time.setTextColor(Color.GREEN);
		time.setTextSize(30.0f);
		time.setGravity(Gravity.CENTER_HORIZONTAL);
		addView(time);
		
		date = new TextView(context);
		date.setTextSize(20.0f);
		date.setGravity(Gravity.CENTER_HORIZONTAL);
		addView(date);
		
		updateTime();
	}
	
	@Override
	public void onVisibilityChanged(View changedView, int visibility) {
		// isShown checks this view and all its ancestors, so hiding a parent also stops the
		// thread.
		if (isShown()) startThread();
		else stopThread();
	}

	public void startThread()
	{
		if (timeThread == null)
		{
			timeThread = new Thread(new CountDownRunner());
			timeThread.start();
		}
	}

	public void stopThread()
	{
		if (timeThread != null)
		{
			timeThread.interrupt();
			// An interrupted thread cannot be restarted, so the field is cleared and a later
			// startThread creates a new one.
			timeThread = null;
		}
	}	
	
	public void updateTime()
	{
		try
		{
			Date dt = new Date();
			
			int hours = dt.getHours();
			int minutes = dt.getMinutes();
			int seconds = dt.getSeconds();
			
			String pam = "AM";
			
			// Hours run 0 to 23, so 13 becomes 1 PM, 12 becomes 0 PM and then 12 PM below, and 0
			// stays AM and becomes 12 AM.
			if (hours >= 12)
			{
				hours -= 12;
				pam = "PM";
				
			}
			if (hours == 0) hours = 12;
			
			String curTime = "";
			
			// Each field is padded to two digits, with no space before the suffix: 21:05:07 gives
			// "09:05:07PM".
			if (hours < 10) curTime += '0';
			curTime += hours + ":";
			
			if (minutes < 10) curTime += '0';
			curTime += minutes + ":";
			
			if (seconds < 10) curTime += '0';
			curTime += seconds + pam;
			
			time.setText(curTime);
			
			String curDate = "";
			// getDay is 0 for Sunday and getMonth is 0 for January, matching the array order;
			// getYear counts from 1900, hence the added 1900.
			curDate += daysOfTheWeek[dt.getDay()];
			curDate += ", ";
			curDate += dt.getDate() + " ";
			curDate += monthOfTheYear[dt.getMonth()];
			curDate += ", " + (dt.getYear()+1900);
			date.setText(curDate);

		}
		catch (Exception e)
		{
			// Any failure while formatting stops the ticker rather than retrying every second.
			stopThread();
		}
	}
	
	public void doWork()
	{
		// doWork runs on the background thread, and TextViews must be changed on the UI thread, so
		// the update is posted to this view's handler.
		post(new Runnable() {
            public void run() {
        			updateTime();
	            }
		});
		
	}
    
	class CountDownRunner implements Runnable
	{
		public void run() 
		{
			while(!Thread.currentThread().isInterrupted())
			{
				try 
				{
					doWork();
					// An interrupt during sleep throws InterruptedException and breaks the loop;
					// an interrupt at any other point is caught by the while condition.
					Thread.sleep(1000); // Pause for 1 seconds
					Log.d(TAG, "Thread running ...");
				}
				catch (InterruptedException e) 
				{
					break;
				}
			}
		}
	}

	@Override
	public void onSignal(Object oFrom, Comparable<?> signal, Object[] oParams) 
	{
		// Signals are matched by equals against the lifecycle names, so only these two strings
		// have an effect.
		if (signal.equals("onPause") == true) 
		{
			stopThread();
		}
		else if (signal.equals("onResume") == true) 
		{
			if (isShown()) startThread();
		}
	}
    
}
