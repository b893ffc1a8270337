package com.solrovia.garrabex;

import android.os.Handler;

/**
 *  A helper class used for background work that needs to continually occur.
 *  Sends a message periodically that indicates work needs to be done.
 *  
 *  PollingThreads have 2 States:
 *  0 - indicates scheduled events will NOT occur
 *  1 - normal, scheduled events will occur
 */

public class PollingThread extends Thread {

    //main pieces: handler, interval, lock and state
	private Handler handler;
	private long intervalMillis;
    private final Object lock;
    private int state;

    // logging Strings
    private final String packageName = "com.solrovia.garrabex";
    private String logTag = "PollingThread - ";

    /**
     *  Constructor.
     * @param handler Handler that receives the periodic messages
     * @param intervalMillis Interval in which to trigger a recurring event in milliseconds
     * @param name A name for logging
     */
    public PollingThread(Handler handler, long intervalMillis, String name)
    { 
    	super(name);
    	
    	// A null handler is rejected before any field is assigned.
    	if (handler == null){ 
    		new StringBuilder().append(logTag).append("Handler was null! We will crash.");
    		throw new NullPointerException("Handler was null!");
    	}
    	// Update logTag so we know what thread is being polled!
    	logTag += name +" - ";
    	this.intervalMillis = intervalMillis;
    	this.handler = handler;
        this.lock = new Object();
        // The thread starts in state 1, so run() loops as soon as the thread is started.
        this.state = 1;
    }

    /**
     * Returns the current state of the Polling Thread
     */
    public boolean isPolling()
    {
        synchronized (lock) {
            // Also false before start() is called and after run() has returned.
            return (state == 1 && isAlive());
        }
    }

    /**
     * This will stopPolling but requires the polling thread to be restarted.
     */
    public void stopPolling()
    {
        synchronized (lock) {
            // State 0 is final for this object. A Thread can be started only once, so polling
            // again needs a new PollingThread.
            this.state = 0;
            // Clear cached messages if polling events stop.
            this.handler.removeMessages(90001);
            // Wakes a waiting run() loop early, so it exits without waiting out the interval.
            lock.notify();
        }
    }

    /**
     * run.
     */
	@Override
	public void run() 
	{
		//entering the new thread, log time started 
		long time = System.currentTimeMillis();
		
		new StringBuilder().append(logTag).append("Entering PollingThread - time started: ").append(time);

        while (this.state == 1) 
		{
			// lock associated with a specific PollingThread.
			synchronized (this.lock) 
			{  
				try {
					// wait() releases the lock, which lets stopPolling take it. Ticks come at most
					// once per interval; 1000 ms gives about one per second.
					this.lock.wait(this.intervalMillis); //wait for the interval or a stop notification
				} catch (InterruptedException e) {
					// An interrupt does not end the loop. The state check below still decides.
					new StringBuilder().append(logTag).append("Thread Interrupted");
				}
				if (this.state == 1) //avoid sending a tick when stopPolling was called while waiting.
                {
                    // tick message id
                    this.handler.sendEmptyMessage(90001);
                }
			} 
		} 

		new StringBuilder().append(logTag).append("Exiting PollingThread - time started: ").append(time);
	}

}
