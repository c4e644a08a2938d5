/*
 * Runs a foreground service that checks once a second whether the app's own process is running and
 * logs how long it has been in or out of the foreground. It runs only when the "cleanstart"
 * preference is non-zero; otherwise onCreate stops it at once. Each start through onStartCommand
 * replaces a daemon Timer whose task posts isProcessRunning to a Handler. The static second-based
 * stamps backgroundtime and foregroundtime record the last tick seen in the foreground and the
 * last tick seen outside it.
 */
package be.dratano.phoneme.fpmidp;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.util.Log;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * This is a service that monitors whether the PhoneME process is still running
 * and logs its foreground/background state.
 */
public class PhoneMEMonitorService extends Service
{
    /**
     * Created in onStart; the timer task posts each check to it.
     */
    private static Handler handler = null;
    private static Timer timer = null;
    private static TimerTask timertask = null;
    private static long backgroundtime = 0L;
    private static long foregroundtime = 0L;
    private boolean isRunning = true;
    
	@Override
	public IBinder onBind(Intent intent)
	{
		return null;
	}
	
	@Override
	public void onCreate()
	{
		Log.d("PhoneME", "PhoneMEMonitorService.onCreate");
    	// Both stamps start at the current second, so the first logged durations count from
    	// service creation.
    	backgroundtime = System.currentTimeMillis()/1000;
    	foregroundtime = System.currentTimeMillis()/1000;
    	
    	// Are we even interested in using this service?
    	SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
    	// A value of 0, which is also the default when the key is unset, ends the service before
    	// any notification or timer is set up.
    	if(settings.getInt("cleanstart", 0) == 0) {
    		stopSelf();
    		return;
    	}

    	// Run as a foreground service with a status bar notification
    	Intent notificationIntent = new Intent(this, MidletActivity.class);
        notificationIntent.setAction(Intent.ACTION_MAIN);
        notificationIntent.addCategory(Intent.CATEGORY_LAUNCHER);
        // Tapping the notification brings MidletActivity to the front, or starts it in a new task.
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        PendingIntent pi = PendingIntent.getActivity(this, 0, notificationIntent, 0);
    	Notification notice = new Notification.Builder(this).setSmallIcon(R.drawable.ic_launcher).setTicker(getText(R.string.app_name)).setContentTitle(getText(R.string.notification_title)).setContentText(getText(R.string.notification_message)).setContentIntent(pi).build();
        // Set the notice as the foreground context
    	startForeground(9, notice);
	}

    @Override
    public void onDestroy()
    {
    	Log.d("PhoneME", "PhoneMEMonitorService.onDestroy");
		// timer is static and is still null when onStart has never run.
		if (timer != null) timer.cancel();
        stopForeground(true);
    }

    /**
     * Scans the running processes for "be.dratano.phoneme.fpmidp". A foreground tick sets
     * backgroundtime to now, and any other importance sets foregroundtime to now. Each stamp
     * therefore marks the last tick in the opposite state, so now minus that stamp is the time
     * spent in the current state.
     */
    public boolean isProcessRunning()
    {
    	boolean isRunning = false;
    	
    	// Convenient means of retrieving information about the currently running processes
    	ActivityManager activityManager = (ActivityManager)getSystemService(ACTIVITY_SERVICE);
    	List<ActivityManager.RunningAppProcessInfo> appProcesses = activityManager.getRunningAppProcesses();
    	
    	// For all processes running
    	for (int i=0; i < appProcesses.size(); i++)
    	{
    		// If we have found our own process
    		if (appProcesses.get(i).processName.equals("be.dratano.phoneme.fpmidp"))
    		{
    			isRunning = true;
    			
            	final long now = System.currentTimeMillis()/1000;
            	// Example: with the last non-foreground tick at second 1000 and a foreground tick
            	// at 1060, the log shows 60 sec.
            	if (appProcesses.get(i).importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
            		// This process is running the foreground UI.
            		backgroundtime = now;
            		// Logs only on ticks whose second is a multiple of 60, so about once a minute.
            		// A tick that misses that exact second skips the log.
            		if ((now%60) == 0) Log.i("PhoneME", "PhoneMEMonitorService: PhoneME running in foreground (" + (now - foregroundtime) + " sec)");
            	} else if (appProcesses.get(i).importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_BACKGROUND) {
            		foregroundtime = now;
            		if ((now%60) == 0) Log.i("PhoneME", "PhoneMEMonitorService: PhoneME running in background (" + (now - backgroundtime) + " sec)");
            	} else if (appProcesses.get(i).importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_SERVICE) {
            		// This process is running something that should remain running /
            		// Background Services: These are entirely invisible to the user and generally can be killed
            		foregroundtime = now;
            		if ((now%60) == 0) Log.i("PhoneME", "PhoneMEMonitorService: PhoneME has service that should remain running (" + (now - backgroundtime) + " sec)");
            	} else if (appProcesses.get(i).importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_VISIBLE) {
            		// This process is running something that is actively visible to the user, though not in
            		// the immediate foreground.  This may be running a window that is behind the current foreground
            		// (so paused and with its state saved, not interacting with the user, but visible to them to some degree);
            		// it may also be running other services under the system's control.
            		// Visible Background Services: These are not visible to the user but should still be available to run.
            		foregroundtime = now;
            		if ((now%60) == 0) Log.i("PhoneME", "PhoneMEMonitorService: PhoneME has something visible (" + (now - backgroundtime) + " sec)");
            	} else if (appProcesses.get(i).importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_PERCEPTIBLE) {
            		// This process is running something that may be considered visible to the user, such as a
            		// service connected to the service that is in the foreground.
            		// Perceptible Background Services: These apps are partially hidden from user view and can still
            		// manipulate the service, although as this may impact the user's experience, you don't want
            		// the service to go away under normal situations.
            		foregroundtime = now;
            		if ((now%60) == 0) Log.i("PhoneME", "PhoneMEMonitorService: PhoneME is perceptible (" + (now - backgroundtime) + " sec)");
            	} else {
            		foregroundtime = now;
            		if ((now%60) == 0) Log.i("PhoneME", "PhoneMEMonitorService: PhoneME has importance value [" + appProcesses.get(i).importance + "] (" + (now - backgroundtime) + " sec)");
            	}
    		}
    	}
    	// When the process is not found, backgroundtime is reset to 0 and a line is logged on
    	// every tick.
    	if (!isRunning) {
    		backgroundtime = 0;
    		Log.i("PhoneME", "PhoneMEMonitorService: PhoneME not running");
    	}
    	
    	return isRunning;
    }

    /**
     * Posts notification id 1, which opens PhoneMEActivity; the text shows backgroundtime as it
     * currently stands.
     */
    private void showNotification() {
        NotificationManager nm = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
        CharSequence text = "Process no longer active (was in the background for "+backgroundtime+" sec)";
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0, new Intent(this, PhoneMEActivity.class), 0);
        Notification notification = new Notification.Builder(this).setSmallIcon(R.drawable.ic_launcher).setTicker(text).setContentTitle("PhoneME").setContentText(text).setContentIntent(contentIntent).build();
        nm.notify(1, notification);
    }

    @Override
    public void onStart(Intent intent, int startid)
    {
    	Log.d("PhoneME", "PhoneMEMonitorService.onStart");
    	
    	// Created on the thread running onStart, so the posted checks run on that thread.
    	handler = new Handler();
    	// A repeated start replaces the running timer
    	if (timer != null) timer.cancel();
    	// A daemon timer does not keep the JVM alive. The task first runs after 1 s and then every
    	// 1 s.
    	timer = new Timer("WakeUp", true);
		timertask = new TimerTask() {
			public void run() {
				handler.post(new Runnable() {
					public void run() {
						isProcessRunning();
					}
				});
			}
		};
        timer.schedule(timertask, 1000, 1000);
    }
    
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
    	Log.d("PhoneME", "PhoneMEMonitorService.onStartCommand");
    	onStart(intent, startId);
    	// START_STICKY asks the system to recreate the service after it is killed and call
    	// onStartCommand again, which restarts the timer.
    	return START_STICKY;
    }
}
