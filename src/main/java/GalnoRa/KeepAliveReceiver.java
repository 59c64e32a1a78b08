/*
 * Handles the keep-alive broadcast: the first alarm time received is stored in the api and added
 * to the log tag, a newer alarm time closes the api, and in the other cases the RSSI check runs.
 */
package GalnoRa;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

class KeepAliveReceiver  extends BroadcastReceiver
{
	final GalnoRa api;
	KeepAliveReceiver(GalnoRa api){this.api=api;}
	
@Override
public void onReceive(Context context, Intent intent) 
{	if (intent.getAction().equals(GalnoRa.ACTION_CRB_KEEP_ALIVE)) 
				{  long momentoAcionamento=intent.getLongExtra(GalnoRa.EXTRA_DATA,-1);	// horário de ativação da chave
				    // An intent without the extra yields -1 and goes straight to the RSSI check.
				    if(momentoAcionamento!=-1)
						if(api.lastAcionamentoTime==-1) 
						 { api.lastAcionamentoTime=momentoAcionamento;	// o primeiro alarme fica arquivado
			  			   GalnoRa.TAG="GalnoRa"+api.lastAcionamentoTime;
						 }
				    	else if(api.lastAcionamentoTime < momentoAcionamento)	// foi agendado mais algum outro alarme
				    		{	api.close(null);
				    			return;
				    		}
				    api.checkRssi();
				}
}
}
