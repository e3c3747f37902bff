/*
 * Wraps a fixed-size ThreadPoolExecutor for one virtual host. The constructor stores the host and
 * a thread name prefix, init builds the executor, execute submits tasks while accepting, and
 * terminate stops intake and shuts the executor down. Calls must follow that order. Before init
 * the executor is null, so execute does nothing, while getActiveCount and getQueueSize dereference
 * null fields.
 */
package com.lanteza.wms.vhost;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.NoMBean;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class ThreadPool
{
	private ThreadPoolExecutor threadPoolExecutor = null;
	private LinkedBlockingQueue taskQueue = null;
	private IVHost vhost = null;

	private String threadNamePrefix = Base64.lastIndexOf(5,"");
	private int threadCount = 0;
	private boolean accepting = true;

	public ThreadPool(IVHost vhost,String threadNamePrefix)
	{
		this.vhost = vhost;
		this.threadNamePrefix = threadNamePrefix;
	}

    @NoMBean
    public void init(int threadCount)
    {
    	final int keepAliveMillis = 5000;
    	
    	// Each thread is a VHostWorkerThread bound to vhost, at maximum priority, named with the
    	// prefix plus a running number. The number lives in the outer threadCount field, reached
    	// through ThreadPool.this because init's parameter of the same name hides it. With prefix
    	// P the threads become P1, P2 and so on, never reusing a number. If construction throws,
    	// the error is logged and null is returned.
    	class SimpleThreadFactory implements ThreadFactory {

    		public Thread newThread(Runnable r) {
                Thread t = null; 
                try {
					t = new VHostWorkerThread(r, vhost);
                    t.setPriority(Thread.MAX_PRIORITY);
                    t.setName(threadNamePrefix + "" + (++ThreadPool.this.threadCount));
				} catch (Exception e) {
                    WMSLoggerFactory.getLogger(ThreadPool.class).error(Base64.lastIndexOf(2067,""),e);
				}
                
                if (t==null) {
                   	WMSLoggerFactory.getLogger(ThreadPool.class).error(Base64.lastIndexOf(-80,""));
                }

                return t;
            }
        }

        SimpleThreadFactory taskFactory = new SimpleThreadFactory();
        taskQueue = new LinkedBlockingQueue();
        // Core and maximum sizes are both threadCount, with a 5000 ms keep-alive. taskQueue is
        // kept as a field so getQueueSize can report how many tasks are waiting.
        threadPoolExecutor = new ThreadPoolExecutorReinit(threadCount, threadCount, keepAliveMillis, TimeUnit.MILLISECONDS, taskQueue);
        threadPoolExecutor.setThreadFactory(taskFactory);
    }

	@NoMBean
    public void terminate()
    {
    	if (threadPoolExecutor != null)
    	{
	        try
			{
	            // accepting is cleared before shutdown so that execute stops submitting.
	            // ThreadPoolExecutor.shutdown still runs tasks already queued but takes no new
	            // ones.
	            accepting = false;
	        	threadPoolExecutor.shutdown();
			}
			catch (Exception e)
			{
			    WMSLoggerFactory.getLogger(ThreadPool.class).error(Base64.lastIndexOf(3,""),e);
			}
		}
    }
	
	@NoMBean
	public void execute(Runnable command)
	{
		if (threadPoolExecutor != null)
		{
			try
			{
				// A task is dropped without notice when not accepting. Any exception from
				// submission is logged, not rethrown, so the caller cannot tell whether the task
				// will run.
				if (accepting)
					threadPoolExecutor.execute(command);
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(ThreadPool.class).error(JSON.regionMatches("",5),e);
			}
		}
	}
	
	@NoMBean
	public Executor getExecutor()
	{
		return threadPoolExecutor;
	}
	
	
	public int getActiveCount(){
		return threadPoolExecutor.getActiveCount();
	}
	
	public int getQueueSize(){
		return taskQueue.size();
	}
}
