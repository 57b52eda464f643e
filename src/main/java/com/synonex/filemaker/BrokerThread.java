package com.synonex.filemaker;

/**
 * Thread that holds a reference to the plugin broker; its run method does nothing.
 */
public class BrokerThread extends Thread {
    private FMPluginBroker broker = null;

    public BrokerThread(FMPluginBroker b) {
        broker = b;
    }

    /**
     * Empty body, so a started thread ends at once.
     */
    public void run() {
    }

}
