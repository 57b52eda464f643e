/*
 * Counts uses against a limit: with limit 3, isWithinLimit stays true through the third increment
 * and turns false after the fourth.
 */
package com.synonex.filemaker;

public class UsageCounter {

    private int limit = 0;
    private int count = 0;
    private boolean flag = false;
    private FMPluginBroker broker = null;

    UsageCounter(FMPluginBroker broker, int max) {
	this.broker = broker;
	limit = max;
    }

    public void increment() {
	++count;
    }

    public boolean isWithinLimit() {
	return count <= limit;
    }

    public void setLimit(int max) {
	limit = max;
    }
}
