package com.renlelix.mobile.plugins.nativeutils;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;

import java.util.ArrayList;

/**
 * Connects an adapter class used on client activity with a running instance of
 * {@link AudioPlayerService}, to send orders and receive events.
 * 
 */
public final class AudioPlayerServiceConnection extends Handler 
        implements ServiceConnection {

    private Messenger clientMessenger;
    private Messenger serverMessenger;
    private ArrayList<Integer> requestQueue;
    private MXAudioPlayer currentPlayer;
    
    /**
     * Instantiates the connection to {@link AudioPlayerService}.
     */
    public AudioPlayerServiceConnection() {
        clientMessenger = new Messenger(this);
        serverMessenger = null;
        requestQueue = new ArrayList<Integer>();
        currentPlayer = null;
    }
    
    /**
     * Connects with {@link AudioPlayerService}, starting it if needed.
     * 
     * @param context           The context.
     */
    public void connect(Context context) {
        Intent startIntent = new Intent(context.getApplicationContext(), AudioPlayerService.class);
        context.bindService(startIntent, this, /*flags*/Context.BIND_AUTO_CREATE);
    }
    
    /**
     * Disconnects from {@link AudioPlayerService}.
     * 
     * @param context           The context.
     */
    public void disconnect(Context context) {
        try {
            context.unbindService(this);
        }
        catch (Throwable t) {
            // Silent error
        }
    }
        
    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        // requestQueue is also the lock, so connecting, setting the player and queued sends are
        // handled as one unit.
        synchronized (requestQueue) {
            serverMessenger = new Messenger(service);
            try {
                // Register this client with the service
                Message msg = Message.obtain(null, MediaConstants.MESSAGE_REGISTER_CLIENT_REQUEST);
                msg.replyTo = clientMessenger;
                serverMessenger.send(msg);

                // Send pending requests
                sendAllPendingServiceRequests();
            }
            catch (Throwable t) {
                // Silent error
            }
        }
    }
    
    @Override
    public void onServiceDisconnected(ComponentName name) {
        synchronized (requestQueue) {
            // Release reference
            serverMessenger = null;
        }
    }
    
    @Override
    public void handleMessage(Message msg) {
        if (currentPlayer == null || !currentPlayer.handleServiceMessage(msg)) {
            // If not handled by player, let manage by super class
            super.handleMessage(msg);
        }
    }
    
    /**
     * Safely performs an order to {@link AudioPlayerService}.
     * 
     * @param what              The type of request.
     */
    public void sendServiceRequest(int what) {
        synchronized (requestQueue) {
            // A message can't be built without a player and can't be sent without a connection, so
            // the request is queued until both exist.
            if (serverMessenger != null && currentPlayer != null) {
                // Connected and ready?
                sendServiceRequestHelper(what);
            }
            else {
                // Not connected yet or no player yet, save for future usage
                requestQueue.add(Integer.valueOf(what));
            }
        }
    }
    
    private void sendServiceRequestHelper(int what) {
        try {
            // The player builds the message, including any payload. A null message is skipped.
            Message msg = currentPlayer.createMessageForService(what);

            if (msg != null) {
                serverMessenger.send(msg);
            }
        }
        catch (Throwable t) {
            // Silent error
        }
    }    
    
    /**
     * Callers must hold the requestQueue lock. The queue is emptied only when everything could be
     * sent; requests whose send fails are still dropped.
     */
    private void sendAllPendingServiceRequests() {
        if (serverMessenger != null && currentPlayer != null) {
            for (int pendingWhat : requestQueue) {
                sendServiceRequestHelper(pendingWhat);
            }
            requestQueue.clear();
        }
    }
    
    /**
     * Sends an event to client activity.
     * 
     * @param what          The type of event.
     */
    public void sendClientRequest(int what) {
        // Posts to this handler, so the event reaches the current player on the thread that
        // created this connection.
        sendMessage(Message.obtain(null, what));
    }
    
    /**
     * Set current player for notifications.
     * 
     * @param currentPlayer     The player that will build requests and handle events.
     */
    public void setCurrentPlayer(MXAudioPlayer currentPlayer) {
        synchronized (requestQueue) {
            this.currentPlayer = currentPlayer;
            sendAllPendingServiceRequests();
        }
    }
    
    /**
     * Clears the current player only if it is the given one.
     * 
     * @param currentPlayer     The player to remove.
     */
    public void deleteIfCurrentPlayer(MXAudioPlayer currentPlayer) {
        synchronized (requestQueue) {
            // Compares by reference, so a player that was already replaced can't clear its
            // replacement.
            if (this.currentPlayer == currentPlayer) {
                this.currentPlayer = null;
            }
        }
    }
}
