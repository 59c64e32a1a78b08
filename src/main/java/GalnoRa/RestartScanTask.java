/*
 * Restarts the scan only while GalnoRa.retryCount is still above zero.
 */
package GalnoRa;

class RestartScanTask implements Runnable{
	final GalnoRa api;
	RestartScanTask(GalnoRa api){this.api=api;}
	
	@Override
	public void run() {if(GalnoRa.retryCount>0) api.startScan();}
}
