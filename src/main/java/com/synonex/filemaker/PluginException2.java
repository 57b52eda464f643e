/*
 * Checked exception with an optional message and no added behavior.
 */
package com.synonex.filemaker;

public class PluginException2 extends Exception {
    public PluginException2() {
        super();
    }

    public PluginException2(String s) {
        super(s);
    }
}
