package com.synonex.filemaker;

/**
 * <p>General exception for plugins, carrying an optional message.</p>
 * 
 *
 */
@SuppressWarnings("serial")
public class PluginException extends Exception {
    public PluginException() {
    }

    /**
     * The message becomes the standard detail message returned by getMessage().
     */
    public PluginException(String msg) {
        super(msg);
    }
}
