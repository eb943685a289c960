package com.qualerix.glasssdk2;

/**
 * Glass disconnection or success connection or error listener
 */
public abstract class GlassStatusListener {
    /**
     * while connect to glass, this method called
     */
    public void onConnect(){ }

    /**
     * while disconnect glass, this method called
     */
    public void onDisconnect(){ }

    /**
     * while connect or disconnect fail,this method called
     * @param e error
     */
    public void onError(Exception e){ }
}
