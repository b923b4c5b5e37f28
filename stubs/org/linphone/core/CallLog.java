// Stand-in for the Linphone library: a call's log entry.
package org.linphone.core;

public class CallLog {
    private final long startDate;

    public CallLog(long startDate) {
        this.startDate = startDate;
    }

    public long getStartDate() {
        return startDate;
    }
}
