package j4;

/**
 * An incoming call: the API address it came from and its call id.
 */
public final class IncomingCallLog {
    public final String apiAddress;
    public final Long callId;

    public IncomingCallLog(String apiAddress, Long callId) {
        this.apiAddress = apiAddress;
        this.callId = callId;
    }
}
