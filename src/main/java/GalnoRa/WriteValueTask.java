/*
 * Runs on a handler thread at foreground priority and hands a written value and its device to the
 * manager's executeWriteValue.
 */
package GalnoRa;

class WriteValueTask implements Runnable{
	final GattCallback task;
	private final BleDevice device;
	private final byte[] value;
	WriteValueTask(GattCallback task,byte[] value,BleDevice device){this.task=task;this.value=value;this.device=device;}
	
    @Override
    public void run(){
	 		android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_FOREGROUND);
	               task.manager.executeWriteValue(value,device); // processa o valor escrito
           }
	}
