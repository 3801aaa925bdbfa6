/*
 * Contract for per-board workers: lifecycle control reported as stopped, started or stopping,
 * relay toggling by column, credential reset and locate requests.
 */
package com.prirelor.workers;

public interface BoardHandler {

    public enum handlerState {stopped, started, stopping};

    public void toggleRelay(int column);

    public void clearCredentials();

    public handlerState getState();

    public void start();

    public void stop();

    public void pause();

    public void resume();
    
    public boolean sendBoardLocate(boolean locate);
}
