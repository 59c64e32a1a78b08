/*
 * Raises the handler thread to foreground priority, then calls scheduleScanStop with 0.
 */
package GalnoRa;

class ResetStateTask implements Runnable{
	final GalnoRa api;
	ResetStateTask(GalnoRa api)
	{this.api=api;}
	
  @Override
    public void run()
                   { android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_FOREGROUND);
                       api.scheduleScanStop(0);
                   }
	}
