/*
 * Runs a foreground service for a panic alarm. A start intent records a start event, then either
 * sets up location tracking or sends SMS and e-mail alerts at once. A later intent with the stop
 * flag tears all of it down and uploads the recorded events. While tracking, a location listener,
 * a repeating alarm broadcast and a delayed timeout task are set up, and saveLocation throttles
 * how often positions are stored and slows the update rate while the device stays put. Alerts,
 * stored events and the upload go through the shared dbFacade and utils; saveLocation, sendEmails
 * and the upload thread lock on the service instance. Flags such as emailsPending and syncPending
 * record work that found no network.
 */
package com.gardera.ineltec.services;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.gardera.MySafety.ParentActivity;
import com.gardera.MySafety.R;
import com.gardera.ineltec.conn.WebServicesClientThread;
import com.gardera.ineltec.db.DBFacade;
import com.gardera.ineltec.utils.Constants;
import com.gardera.ineltec.utils.Utils;
import com.gardera.ineltec.vo.Event;
import com.gardera.ineltec.vo.EventTypeName;
import com.gardera.ineltec.vo.PanicTrigger;
import com.gardera.ineltec.vo.PanicTriggerType;

import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.mail.AuthenticationFailedException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PanicService extends Service{
    
    /**
     * Static, so the chosen provider and the last stored fix stay readable from other classes and
     * survive across instances of the service in the same process. lastLocationSaved is the
     * reference point that saveLocation measures movement against.
     */
    public static String providerToUse = null;
    public static Location lastLocationSaved = null;
    
    Context context;
    LocationManager locationManager;
    AlarmManager alarmManager;
    Intent panicTickIntent;
    PendingIntent panicPendingIntent;
    /**
     * Taken from the start intent's sKey extra. Test mode replaces it with a fixed value, and it
     * is recorded with the start event when tracking is off.
     */
    String panicKey = null;
    
    DBFacade dbFacade = null;
    Utils utils;
    
    /**
     * internetUnavailable reflects the last connectivity check. emailsPending marks e-mail alerts
     * that still have to go out; saveLocation sends them when this flag is set and the network was
     * last seen available.
     */
    boolean internetUnavailable = false;
    boolean emailsPending = false;
    
    /**
     * Time of the last stored fix on the elapsedRealtime clock, so wall-clock changes do not
     * affect the throttle.
     */
    private long lastFixTime = 0;
    long defaultTimeout = TimeUnit.MINUTES.toMillis(5); //5 minutos
    /**
     * Quiet period before an unmoved position is stored again. saveLocation grows it in
     * defaultTimeout steps up to six times the default (30 minutes) and resets it when the device
     * moves.
     */
    private long currentTimeout = TimeUnit.MINUTES.toMillis(5); //5 minutos

    Handler handler = new Handler();

    private boolean testMode;

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }
    /**
     * Lets bound clients in the same process get this instance directly through LocalBinder.
     */
    private final IBinder binder = new LocalBinder();
    
    public class LocalBinder extends Binder {
        public PanicService getService() {
            // Return this instance of PanicService so clients can call public methods
            return PanicService.this;
        }
    }

    String userName = "?";
    
    public PanicService(){
        super();
        // The service itself is the Context handed to Utils, DBFacade and the e-mail sender.
        this.context = this;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, final int id){

        utils = new Utils( context );
        // Only the first start on this instance creates the database facade and reads the user
        // name; later start commands reuse both. Names over 15 characters are cut, e.g. a
        // 20-character name keeps its first 15.
        if( dbFacade == null ){

            dbFacade = new DBFacade( context);
            userName = dbFacade.getUser( utils.getUserId() ).getName();
            if( userName.length() > 15 ){
                userName = userName.substring( 0, 15 );
            }
        }

        locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);

        panicTickIntent = new Intent(Constants.ACTION_PANIC_TICK);
        // FLAG_UPDATE_CURRENT with the same request code yields an equal PendingIntent on every
        // call. This is why the stop path can cancel the alarm set by an earlier start, even
        // though the objects are rebuilt each time.
        panicPendingIntent = PendingIntent.getBroadcast(getApplicationContext(), 0, panicTickIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        alarmManager = (AlarmManager)getApplicationContext().getSystemService(Context.ALARM_SERVICE);

        // A start command carrying stopPanic=true ends the panic; any other command starts one.
        boolean stop = intent.getBooleanExtra("stopPanic", false);
        if( stop ){

            alarmManager.cancel(panicPendingIntent);
            locationManager.removeUpdates(locationListener);

            // Removing the pending timeout task keeps it from running after tracking stops.
            handler.removeCallbacks(timeoutTask);

            Log.d("MySafety_WS", "PanicService finalizado");

            // forceSave bypasses the distance and time throttle, so the final known position is
            // recorded before the end event.
            if( lastLocationSaved != null ){
                saveLocation( lastLocationSaved, true );
            }
            utils.saveEvent(EventTypeName.Panic_End, "", "", System.currentTimeMillis());
            // The upload runs on its own thread because it takes the service lock and does
            // database and network work.
            new SyncPanicEventsThread().start();

            // unregisterReceiver throws IllegalArgumentException for a receiver that is not
            // registered. That happens when tracking was off (no tick receiver) or alerts were
            // never sent (no connectivity receiver), so the exception is swallowed.
            try{
                unregisterReceiver( tickReceiver );
            }catch( Exception ex ){
                // already unregistered
            }

            try{
                unregisterReceiver( connectivityReceiver );
            }catch( Exception ex ){
                // already unregistered
            }

            try{
                stopForeground(true);
            }catch( Exception ex ){}

        }else{
            Log.d("MySafety_WS", "PanicService Iniciado");
            started = true;

            panicKey = intent.getStringExtra( "sKey" );
            if( intent.getBooleanExtra( "TESTE", false) ){
                panicKey = "00:00:00:00:00:00";
                testMode = true;
            }else{
                testMode = false;
            }
            utils.saveEvent(EventTypeName.Panic_Start, "", "", System.currentTimeMillis());

            if( utils.getTrackPreference() ){

                Log.d( "MySafety_WS", "Tracking ligado, Verificando GPS");
                // GPS is preferred; otherwise the passive provider is used. The last known fix
                // from the chosen provider seeds the movement reference, and it may be null.
                if( locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) ){
                    providerToUse = LocationManager.GPS_PROVIDER;
                }else{
                    providerToUse = LocationManager.PASSIVE_PROVIDER;
                }
                lastLocationSaved = locationManager.getLastKnownLocation(providerToUse);

                // Repeating ACTION_PANIC_TICK broadcast, first about 60 s from now and then
                // roughly every 65 s. RTC_WAKEUP wakes the device, and inexact repeating lets the
                // system batch the alarm.
                alarmManager.setInexactRepeating(AlarmManager.RTC_WAKEUP,
                        System.currentTimeMillis() + TimeUnit.SECONDS.toMillis(60),
                        TimeUnit.SECONDS.toMillis(65),
                        panicPendingIntent);

                // Fast mode asks for fixes at least 30 s and 65 m apart. saveLocation switches to
                // 120 s when the user stays within 100 m, and back to 30 s on movement.
                locationManager.requestLocationUpdates(providerToUse, TimeUnit.SECONDS.toMillis(30), 65, locationListener);

                handler.postDelayed(timeoutTask,currentTimeout);
                lastFixTime = 0;
                currentTimeout = defaultTimeout;

                final IntentFilter filter = new IntentFilter(Constants.ACTION_PANIC_TICK);
                registerReceiver(tickReceiver, filter);

                if( !utils.isGpsOn() ){
                    gpsOff = true;
                    Log.d( "MySafety_WS", "GPS Desabilitado");
                    utils.saveEvent(EventTypeName.Panic_GPS_Off, "", "");
                }
            }else{
                // Without tracking there is no reference fix, and alerts go out immediately.
                lastLocationSaved = null;
                utils.saveEvent(EventTypeName.Panic_Start, panicKey, "", System.currentTimeMillis());
                sendPanicAlerts();
            }

            final Intent notificationIntent = new Intent(this, ParentActivity.class);
            PendingIntent pIntent = PendingIntent.getActivity(this, 0, notificationIntent,PendingIntent.FLAG_ONE_SHOT);

            NotificationCompat.Builder builder = new NotificationCompat.Builder(this)
                    .setSmallIcon(R.drawable.acionar_panico)
                    .setContentTitle("Sinalização")
                    .setContentText("Ativa");
            // Vibration pattern alternates 1 s pauses and 1 s vibrations, starting with a pause.
            long[] pattern = {1000,1000,1000,1000,1000};
            builder.setVibrate( pattern );
            builder.setContentIntent(pIntent);
            Notification notification = builder.build();

            // Foreground status keeps the notification shown while the panic is active.
            // stopForeground(true) in the stop path removes it.
            startForeground(123123, notification );
        }

        // START_NOT_STICKY means that if the process is killed, the system does not recreate the
        // service until another start command arrives.
        return START_NOT_STICKY;

    }
    /**
     * gpsOff records that GPS was off at start. slowUpdates tracks whether the listener is in 120
     * s mode, so saveLocation re-requests updates only when the mode actually changes.
     */
    boolean gpsOff = false;
    boolean started = true;
    boolean slowUpdates = false;
    /**
     * Sends one SMS per SMS trigger, built from the test or real template with the user name and
     * trigger code. E-mails are then sent now or deferred, depending on the connectivity check.
     */
    final void sendPanicAlerts(){
        List<PanicTrigger> triggers = dbFacade.listPanicTriggers(PanicTriggerType.SMS);
        Iterator<PanicTrigger> iterator = triggers.iterator();
        while( iterator.hasNext() ){
            PanicTrigger trigger = iterator.next();
            
            String smsText;
            if( testMode ){
                smsText = getApplicationContext().getString(R.string.msg_user_teste_panic_sms, userName,
                        "http://panic-server.example:8080/app", trigger.getCode());
            }else{
                smsText =  getApplicationContext().getString(R.string.msg_user_on_panic_sms,userName,
                        "http://panic-server.example:8080/app", trigger.getCode());
            }
            Log.d("MySafety_WS", "%%%%%%%%%%%%%A String smsText%%%%%%%%%%%%"+ smsText);
            
            try {
                // A failure for one recipient is logged and the loop continues.
                utils.sendPanicSMS(trigger.getParam(), smsText);
            } catch (Exception e) {
                
                Log.d("MySafety_WS", "Erro enviando email Panico:"+ e);
                
                e.printStackTrace();
            }
        }
        // send emails when / if internet is available
        if( !utils.hasInternetConnection() ){
            // When offline, only flags are set and an event is recorded. The e-mails go out later
            // from saveLocation, once emailsPending is set and internetUnavailable is false.
            internetUnavailable = true;
            Log.d( "MySafety_WS", "Não há Conexão à internet");
            utils.saveEvent(EventTypeName.Panic_Net_Off, "", "");
            emailsPending = true;
        }else{
            internetUnavailable = false;
            sendEmails();
        }

        // This is the platform CONNECTIVITY_CHANGE action. The receiver is unregistered in the
        // stop path.
        IntentFilter filterConn = new IntentFilter("android.net.conn.CONNECTIVITY_CHANGE");
        registerReceiver( connectivityReceiver, filterConn);

    }

    /**
     * Decides whether a fix is stored as a Panic_GPS_Event. It is synchronized on the service like
     * sendEmails and the upload thread, and it shares the timeout and update-mode fields with the
     * rest of the service.
     */
    final synchronized void saveLocation( Location newLocation, boolean forceSave){
        try{
            long elapsedTime = (SystemClock.elapsedRealtime() - lastFixTime);

            if( forceSave || lastLocationSaved == null ){
                // if it is the first time or is forced,save
            }else{
                float moved = lastLocationSaved.distanceTo( newLocation );
                // A move under 100 m counts as staying put, and the fix is skipped until the
                // elapsed time reaches currentTimeout minus 50 s. With the default 5 min that
                // threshold is 250 s: e.g. 200 s elapsed returns early, while 260 s goes on.
                if( moved < 100 ){

                    Log.i( "MySafety_WS", "Localizacao moveu MENOS de 100 metros ");
                    if( elapsedTime < currentTimeout - 50000){
                        Log.i( "MySafety_WS", "Timeout ainda nao foi alcancado (elapsed " +
                                TimeUnit.SECONDS.convert( elapsedTime, TimeUnit.MILLISECONDS) + "s), ignora evento");
                        return;
                    }
                    // Each timed save while stationary adds 5 min, so the quiet period runs 5, 10,
                    // 15, 20, 25, 30 min and stops growing at 30 min. The first step also drops
                    // the listener to 120 s updates.
                    if( currentTimeout < defaultTimeout*6 ){
                        if( !slowUpdates ){
                            locationManager.requestLocationUpdates(providerToUse, TimeUnit.SECONDS.toMillis(120), 65, locationListener);
                            slowUpdates = true;
                        }
                        currentTimeout += defaultTimeout;
                        Log.i( "MySafety_WS", "Incrementando timeout, novo valor " +
                                TimeUnit.MINUTES.convert(currentTimeout, TimeUnit.MILLISECONDS)  +" minutos");
                    }
                    Log.i( "MySafety_WS", "Atualizando localizacao por timeout");

                    // Keeps the old position, stored again with a fresh time, when the new fix has
                    // no accuracy or a larger error radius. For example, a 40 m fix loses to an
                    // earlier 10 m one.
                    if( !newLocation.hasAccuracy() || lastLocationSaved.hasAccuracy() &&
                            newLocation.getAccuracy() > lastLocationSaved.getAccuracy() ){
                        Log.i( "MySafety_WS", "Ultima localizacao mais precisa que atual ("+
                                lastLocationSaved.getAccuracy()  + "<"+
                                 newLocation.getAccuracy()+"), ignorando atual");
                        
                       newLocation = lastLocationSaved;
                    }

                }else{
                    Log.i( "MySafety_WS", "Localizacao variou mais de 100 metros");
                    // Movement of 100 m or more restores 30 s updates and the 5 min timeout.
                    if( slowUpdates  ){
                        locationManager.requestLocationUpdates(providerToUse, TimeUnit.SECONDS.toMillis(30), 65, locationListener);
                        slowUpdates = false;
                    }
                    currentTimeout = defaultTimeout;
                    // less than a minute since the last fix and moved less than 500 meters: skip
                    if( elapsedTime < 60000 && moved < 500 ){
                        return;
                    }
                }
            }
            // Storing updates the reference point and restarts the elapsed-time clock before the
            // event is built from the new fix.
            lastLocationSaved = newLocation;
            lastFixTime = SystemClock.elapsedRealtime();
            JSONObject eventData = new JSONObject();
            eventData.put("lat", lastLocationSaved.getLatitude());
            eventData.put("lng", lastLocationSaved.getLongitude());
            eventData.put("accuracy", lastLocationSaved.getAccuracy());
            eventData.put("provider", lastLocationSaved.getProvider());
            eventData.put("speed", lastLocationSaved.getSpeed());
            eventData.put("altitude", lastLocationSaved.getAltitude());
            utils.saveEvent(EventTypeName.Panic_GPS_Event, eventData.toString(), lastLocationSaved.getProvider());
            // Pending e-mails go out with the next stored fix, but only when the last check found
            // the network available.
            if( emailsPending && !internetUnavailable ){
                sendEmails();
            }
        }catch( Exception ex ){
            ex.printStackTrace();
        }
    }
    /**
     * Listener de posicao do GPS, mantido em campo enquanto estiver registrado.
     */
    LocationListener locationListener = new PanicLocationListener( this );
    /**
     * These instances hold a reference to this service. The same objects are used to register and
     * to unregister or remove them.
     */
    BroadcastReceiver tickReceiver = new PanicTickReceiver( this );
    Runnable timeoutTask = new TimedLocationTask( this );

    // Synchronized like the event upload: both use dbFacade, whose calls close its database.
    public synchronized void sendEmails( ){

        List<PanicTrigger> triggers = dbFacade.listPanicTriggers(PanicTriggerType.EMAIL );

        // The trigger list is read on the calling thread under the lock. Sending happens on the
        // AsyncTask's worker thread, which does not hold the lock.
        new EmailPanicTask().execute( triggers.toArray( new PanicTrigger[ triggers.size() ]));
    }


    /**
     * Envia ao servidor os eventos de panico ainda nao enviados.
     */
    class SyncPanicEventsThread extends Thread{
        final PanicService service = PanicService.this;
        @Override
        public void run() {

            // Holds the service lock while reading preferences and events, so this cannot overlap
            // saveLocation or sendEmails. The request itself is handed to executeBackground.
            synchronized (PanicService.this) {

                if (Log.isLoggable("MySafety_WS", Log.INFO)) {
                    Log.i("MySafety_WS", "SendCurrentPanicEventsToServer...");
                }

                if ( utils.hasInternetConnection() ) {

                    
                    SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                    // Holds the newest event date already uploaded, or 0 when nothing was ever
                    // sent, so the first run lists events from the start.
                    long lastCounter = preferences.getLong(Constants.LAST_PANIC_EVENT_DATE_SENT, 0);
                    List<Event> events = dbFacade.listCurrentPanicEvents(lastCounter);

                    if (Log.isLoggable("MySafety_WS", Log.INFO)) {
                        Log.i("MySafety_WS", "Último envio foi às     "+ new Date(lastCounter));
                        Log.i("MySafety_WS", "Último lastCounter foi  "+ lastCounter);
                    }


                    // Sends when there are new events, or when the last upload is older than 5
                    // minutes even if there are none.
                    if ((events != null && !events.isEmpty() )
                            ||
                            // last sent was more than 5 minutes ago
                            lastCounter < (System.currentTimeMillis() - TimeUnit.MINUTES.toMillis(5))) {

                        if (Log.isLoggable("MySafety_WS", Log.INFO)) {
                            Log.i("MySafety_UI", "Enviando eventos desde " + lastCounter);
                        }


                        JSONArray dataArray = new JSONArray();
                        Iterator<Event> iterator = events.iterator();

                        while (iterator.hasNext()) {
                            Event event = iterator.next();
                            try {
                                dataArray.put(event.toJson());
                                if (Log.isLoggable("MySafety_WS", Log.INFO)) {
                                    Log.i("MySafety_WS", "Event " + event.getId() + " " + event.getEventType().name() +
                                            " " + new Date(event.getDate()));
                                }
                                // The new counter is the newest event date in the batch; with an
                                // empty batch it stays at the stored value.
                                lastCounter = Math.max(event.getDate(), lastCounter);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }

                        if (Log.isLoggable("MySafety_WS", Log.INFO)) {
                            Log.i("MySafety_WS", "Há " + dataArray.length() + " eventos a serem enviados ");
                        }

                        WebServicesClientThread webClient = new WebServicesClientThread(Constants.SAVE_EVENT, getApplicationContext(), WebServicesClientThread.HttpMethod.POST);

                        // The callback receives the new counter; this thread does not write it to
                        // preferences itself.
                        PanicSendCallback callback = new PanicSendCallback(this, lastCounter);

                        webClient.executeBackground(dataArray.toString(), callback);

                    } else {
                        Log.w("MySafety_WS", "Nenhum novo evento para enviar");
                    }

                } else {
                    Log.e("MySafety_WS", "Sem conexão, aguardando para enviar");
                    // Without a connection nothing is read, and syncPending and
                    // internetUnavailable are set instead.
                    syncPending = true;
                    internetUnavailable = true;
                }
            }
        }
    }

    class EmailPanicTask extends AsyncTask{

        @Override
        protected Object doInBackground(Object[] objects) {
            // The cast works because execute received a PanicTrigger[] directly as its varargs
            // array, so doInBackground gets that same array.
            return sendEmailsTo( (PanicTrigger[]) objects );
        }

        @Override
        protected void onPostExecute(Object o) {
            // Runs on the main thread with the string returned by doInBackground.
            logEmailResult( (String) o );
        }

        protected String sendEmailsTo( PanicTrigger ... triggers){

            for( int i = 0; i < triggers.length; i++ ){
                String contentMsg;
                if( testMode ){
                    contentMsg = getApplicationContext().getString(R.string.msg_user_teste_panic, userName, "http://panic-server.example:8080/app", triggers[i].getCode());

                }else{
                    contentMsg = getApplicationContext().getString(R.string.msg_user_on_panic, userName, "http://panic-server.example:8080/app", triggers[i].getCode());
                }

                Log.d("MySafety_WS", "Conteúdo email de Pânico: '"+ contentMsg +"'");
                
                int subjId;
                if( testMode ){
                    subjId = R.string.user_testing_panic;
                }else{
                    subjId = R.string.user_on_panic;
                }
                try {
                    Utils.sendEmail(context, triggers[i].getParam(), getApplicationContext().getString(subjId), contentMsg );
                    // Any single successful send clears emailsPending. Failures are logged, and
                    // the loop moves on to the next recipient.
                    emailsPending = false;

                }catch( AuthenticationFailedException ex ){
                    Log.d( "MySafety_WS", "Houve um erro ao enviar o E-mail, autenticação falhou.");
                }
                catch (Exception e) {
                    Log.e("MySafety_UI", "Houve um erro ao enviar o email", e);
                }
            }
            // Counts the triggers attempted, whether or not each send succeeded.
            return triggers.length +" e-mails enviados.";
        }

        protected void logEmailResult( String result ){
            Log.d( "MySafety_WS", "Email de Panico: "+ result );
        }
    }

    BroadcastReceiver connectivityReceiver = new ConnectivityReceiver( this );

    boolean syncPending = false;
    
}
