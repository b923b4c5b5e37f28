/*
 * Receives every Linphone Core callback and acts on only three of them; the rest just print their
 * own name to standard output. Call state changes are stored in CallService.callState and then
 * sent to each listener in SharedState.serviceListeners as integer codes looked up in EnumCodes,
 * together with the handler field. Registration state changes update SharedState and CallService,
 * and keep a failure counter in the preferences of SharedState.sharedPreferenceManager. After more
 * than 10 counted failures all accounts are removed, and an "io error" triggers a network reset
 * and a fresh register. When the FROM_INCOMING flag is set, a successful registration posts a
 * ready notice once per call id. Last-call-ended resets the stored ready call id.
 */
package h4;

import android.os.Handler;
import android.util.Log;

import c4.SharedState;

import exchange.mizban.superapp_call.service.CallService;

import f4.ServiceListener;

import h2.ApiClient;

import j4.IncomingCallLog;

import java.util.Date;
import java.util.concurrent.TimeUnit;

import org.linphone.core.Account;
import org.linphone.core.Address;
import org.linphone.core.Alert;
import org.linphone.core.AudioDevice;
import org.linphone.core.AuthInfo;
import org.linphone.core.AuthMethod;
import org.linphone.core.Call;
import org.linphone.core.CallLog;
import org.linphone.core.CallStats;
import org.linphone.core.ChatMessage;
import org.linphone.core.ChatMessageReaction;
import org.linphone.core.ChatRoom;
import org.linphone.core.Conference;
import org.linphone.core.ConferenceInfo;
import org.linphone.core.ConfiguringState;
import org.linphone.core.Content;
import org.linphone.core.Core;
import org.linphone.core.CoreListener;
import org.linphone.core.EcCalibratorStatus;
import org.linphone.core.Event;
import org.linphone.core.Friend;
import org.linphone.core.FriendList;
import org.linphone.core.GlobalState;
import org.linphone.core.Headers;
import org.linphone.core.InfoMessage;
import org.linphone.core.MessageWaitingIndication;
import org.linphone.core.PresenceModel;
import org.linphone.core.ProxyConfig;
import org.linphone.core.PublishState;
import org.linphone.core.RegistrationState;
import org.linphone.core.SubscriptionState;
import org.linphone.core.VersionUpdateCheckResult;

import u.EnumCodes;

public final class LinphoneCoreListener implements CoreListener {
    /**
     * Passed unchanged as the last argument of every ServiceListener callback. Nothing in this
     * class assigns it, so listeners get null unless the owner sets it before events arrive.
     */
    public Handler handler;

    @Override
    public final void onAccountAdded(Core core, Account account) {
        // Prints only. Account registration is handled by the ProxyConfig-based
        // onRegistrationStateChanged, not by the account callbacks.
        System.out.println("onAccountAdded called.");
    }

    @Override
    public final void onAccountRegistrationStateChanged(Core core, Account account, RegistrationState registrationState,
                                                  String message) {
        System.out.println("onAccountRegistrationStateChanged called.");
    }

    @Override
    public final void onAccountRemoved(Core core, Account account) {
        System.out.println("onAccountRemoved called.");
    }

    @Override
    public final void onAudioDeviceChanged(Core core, AudioDevice audioDevice) {
        System.out.println("onAudioDeviceChanged called.");
    }

    @Override
    public final void onAudioDevicesListUpdated(Core core) {
        System.out.println("onAudioDevicesListUpdated called.");
    }

    @Override
    public final void onAuthenticationRequested(Core core, AuthInfo authInfo, AuthMethod authMethod) {
        System.out.println("onAuthenticationRequested called.");
    }

    @Override
    public final void onBuddyInfoUpdated(Core core, Friend friend) {
        System.out.println("onBuddyInfoUpdated called.");
    }

    @Override
    public final void onCallCreated(Core core, Call call) {
        // Prints only. Call progress reaches listeners through onCallStateChanged, not at
        // creation.
        System.out.println("onCallCreated called.");
    }

    @Override
    public final void onCallEncryptionChanged(Core core, Call call, boolean encrypted, String authenticationToken) {
        System.out.println("onCallEncryptionChanged called.");
    }

    @Override
    public final void onCallGoclearAckSent(Core core, Call call) {
        System.out.println("onCallGoclearAckSent called.");
    }

    @Override
    public final void onCallIdUpdated(Core core, String previousCallId, String currentCallId) {
        System.out.println("onCallIdUpdated called.");
    }

    @Override
    public final void onCallLogUpdated(Core core, CallLog callLog) {
        System.out.println("onCallLogUpdated called.");
        // Writes the log's toString output to the Android debug log under the tag "Call Log".
        // Nothing is stored, and a null callLog would throw here uncaught.
        Log.d("Call Log", callLog.toString());
    }

    @Override
    public final void onCallReceiveMasterKeyChanged(Core core, Call call, String masterKey) {
        System.out.println("onCallReceiveMasterKeyChanged called.");
    }

    @Override
    public final void onCallSendMasterKeyChanged(Core core, Call call, String masterKey) {
        System.out.println("onCallSendMasterKeyChanged called.");
    }

    /**
     * Records the new call state, fans it out to every listener in SharedState.serviceListeners, then logs for
     * IncomingReceived and Released.
     */
    @Override
    public final void onCallStateChanged(Core core, Call call, Call.State state, String message) {
        System.out.println("onCallStateChanged called.");

        // Set before the listeners run, so any listener reading CallService.callState sees this event's
        // state.
        CallService.callState = state;

        for (ServiceListener serviceListener : SharedState.serviceListeners) {
            try {
                // The ordinal indexes the array returned by EnumCodes.codes(22), so reordering Call.State
                // changes the code each listener receives. An index past the array's end throws
                // and is logged here, and only that listener is skipped.
                int stateCode = EnumCodes.codes(22)[state.ordinal()];
                serviceListener.onCallStateChanged(stateCode, message, handler);
            } catch (Exception e) {
                Log.d("Java on Call State Changed Failed: ", e.toString());
            }
        }

        try {
            // Only IncomingReceived records the caller. CallService.incomingUsername keeps the
            // last incoming username until the next incoming call overwrites it.
            if (state == Call.State.IncomingReceived) {
                String name = call.getRemoteAddress().getUsername();
                // The address is read three times, and any exception from these getters is caught
                // below. When that happens the username is not stored.
                Log.d("call: incoming received", String.valueOf(call.getCallLog().getStartDate()) + "\n" +
                        name + "\n" + call.getRemoteAddress().asStringUriOnly());

                CallService.incomingUsername = call.getRemoteAddress().getUsername();
            }

        } catch (Exception e) {
            Log.i("Error while handling incoming call.", e.getMessage());
        }
        try {
            // Released only prints a line. No shared state is cleared here.
            if (state == Call.State.Released) {
                System.out.print("LINPHONE: Releasing the call has ended\n");
            }
        } catch (Exception e) {
            Log.i("Error while releasing the call logs:", e.getMessage());
        }
    }

    @Override
    public final void onCallStatsUpdated(Core core, Call call, CallStats callStats) {
        System.out.println("onCallStatsUpdated called.");
    }

    @Override
    public final void onChatRoomEphemeralMessageDeleted(Core core, ChatRoom chatRoom) {
        System.out.println("onChatRoomEphemeralMessageDeleted called.");
    }

    @Override
    public final void onChatRoomRead(Core core, ChatRoom chatRoom) {
        System.out.println("onChatRoomRead called.");
    }

    @Override
    public final void onChatRoomSessionStateChanged(Core core, ChatRoom chatRoom, Call.State state, String message) {
        // Gets a Call.State but neither stores it in CallService.callState nor forwards it, unlike
        // onCallStateChanged.
        System.out.println("onChatRoomSessionStateChanged called.");
    }

    @Override
    public final void onChatRoomStateChanged(Core core, ChatRoom chatRoom, ChatRoom.State state) {
        System.out.println("onChatRoomStateChanged called.");
    }

    @Override
    public final void onChatRoomSubjectChanged(Core core, ChatRoom chatRoom) {
        System.out.println("onChatRoomSubjectChanged called.");
    }

    @Override
    public final void onConferenceInfoReceived(Core core, ConferenceInfo conferenceInfo) {
        System.out.println("onConferenceInfoReceived called.");
    }

    @Override
    public final void onConferenceStateChanged(Core core, Conference conference, Conference.State state) {
        System.out.println("onConferenceStateChanged called.");
    }

    @Override
    public final void onConfiguringStatus(Core core, ConfiguringState configuringState, String message) {
        System.out.println("onConfiguringStatus called.");
    }

    @Override
    public final void onDefaultAccountChanged(Core core, Account account) {
        System.out.println("onDefaultAccountChanged called.");
    }

    @Override
    public final void onDtmfReceived(Core core, Call call, int dtmf) {
        System.out.println("onDtmfReceived called.");
    }

    @Override
    public final void onEcCalibrationAudioInit(Core core) {
        System.out.println("onEcCalibrationAudioInit called.");
    }

    @Override
    public final void onEcCalibrationAudioUninit(Core core) {
        System.out.println("onEcCalibrationAudioUninit called.");
    }

    @Override
    public final void onEcCalibrationResult(Core core, EcCalibratorStatus ecCalibratorStatus, int delayMs) {
        System.out.println("onEcCalibrationResult called.");
    }

    @Override
    public final void onFirstCallStarted(Core core) {
        System.out.println("onFirstCallStarted called.");
    }

    @Override
    public final void onFriendListCreated(Core core, FriendList friendList) {
        System.out.println("onFriendListCreated called.");
    }

    @Override
    public final void onFriendListRemoved(Core core, FriendList friendList) {
        System.out.println("onFriendListRemoved called.");
    }

    @Override
    public final void onGlobalStateChanged(Core core, GlobalState globalState, String message) {
        System.out.println("onGlobalStateChanged called.");
    }

    @Override
    public final void onImeeUserRegistration(Core core, boolean status, String userId, String info) {
        System.out.println("onImeeUserRegistration called.");
    }

    @Override
    public final void onInfoReceived(Core core, Call call, InfoMessage infoMessage) {
        System.out.println("onInfoReceived called.");
    }

    @Override
    public final void onIsComposingReceived(Core core, ChatRoom chatRoom) {
        System.out.println("onIsComposingReceived called.");
    }

    @Override
    public final void onLastCallEnded(Core core) {
        // Runs when the core reports that its last call has ended.
        System.out.println("onLastCallEnded called.");
        try {
            // Sets the stored ready call id back to -1, the same default read in
            // onRegistrationStateChanged. A later Ok registration with FROM_INCOMING set can then
            // post the ready notice again, even for the same call id. Any failure here, such as a
            // missing preference manager, is ignored without logging.
            SharedState.sharedPreferenceManager.setLastReadyCallId(-1L);
        } catch (Exception e) {
        }
    }

    @Override
    public final void onLogCollectionUploadProgressIndication(Core core, int offset, int total) {
        System.out.println("onLogCollectionUploadProgressIndication called.");
    }

    @Override
    public final void onLogCollectionUploadStateChanged(Core core, Core.LogCollectionUploadState logCollectionUploadState,
                                                  String info) {
        System.out.println("onLogCollectionUploadStateChanged called.");
    }

    @Override
    public final void onMessageReceived(Core core, ChatRoom chatRoom, ChatMessage chatMessage) {
        System.out.println("onMessageReceived called.");
    }

    @Override
    public final void onMessageReceivedUnableDecrypt(Core core, ChatRoom chatRoom, ChatMessage chatMessage) {
        System.out.println("onMessageReceivedUnableDecrypt called.");
    }

    @Override
    public final void onMessageSent(Core core, ChatRoom chatRoom, ChatMessage chatMessage) {
        System.out.println("onMessageSent called.");
    }

    @Override
    public final void onMessageWaitingIndicationChanged(Core core, Event event, MessageWaitingIndication messageWaitingIndication) {
        System.out.println("onMessageWaitingIndicationChanged called.");
    }

    @Override
    public final void onMessagesReceived(Core core, ChatRoom chatRoom, ChatMessage[] chatMessages) {
        System.out.println("onMessagesReceived called.");
    }

    @Override
    public final void onNetworkReachable(Core core, boolean reachable) {
        System.out.println("onNetworkReachable called.");
    }

    @Override
    public final void onNewAlertTriggered(Core core, Alert alert) {
        System.out.println("onNewAlertTriggered called.");
    }

    @Override
    public final void onNewMessageReaction(Core core, ChatRoom chatRoom, ChatMessage chatMessage, ChatMessageReaction chatMessageReaction) {
        System.out.println("onNewMessageReaction called.");
    }

    @Override
    public final void onNewSubscriptionRequested(Core core, Friend friend, String url) {
        System.out.println("onNewSubscriptionRequested called.");
    }

    @Override
    public final void onNotifyPresenceReceived(Core core, Friend friend) {
        System.out.println("onNotifyPresenceReceived called.");
    }

    @Override
    public final void onNotifyPresenceReceivedForUriOrTel(Core core, Friend friend, String uriOrTel, PresenceModel presenceModel) {
        System.out.println("onNotifyPresenceReceivedForUriOrTel called.");
    }

    @Override
    public final void onNotifyReceived(Core core, Event event, String notifiedEvent, Content content) {
        System.out.println("onNotifyReceived called.");
    }

    @Override
    public final void onNotifySent(Core core, Event event, Content content) {
        System.out.println("onNotifySent called.");
    }

    @Override
    public final void onPreviewDisplayErrorOccurred(Core core, int errorCode) {
        System.out.println("onPreviewDisplayErrorOccurred called.");
    }

    @Override
    public final void onPublishReceived(Core core, Event event, String publishEvent, Content content) {
        System.out.println("onPublishReceived called.");
    }

    @Override
    public final void onPublishStateChanged(Core core, Event event, PublishState publishState) {
        System.out.println("onPublishStateChanged called.");
    }

    @Override
    public final void onPushNotificationReceived(Core core, String payload) {
        System.out.println("onPushNotificationReceived called.");
    }

    @Override
    public final void onQrcodeFound(Core core, String result) {
        System.out.println("onQrcodeFound called.");
    }

    @Override
    public final void onReactionRemoved(Core core, ChatRoom chatRoom, ChatMessage chatMessage, Address address) {
        System.out.println("onReactionRemoved called.");
    }

    @Override
    public final void onReferReceived(Core core, Address address, Headers headers, Content content) {
        System.out.println("onReferReceived called.");
    }

    @Override
    public final void onRegistrationStateChanged(Core lc, ProxyConfig proxy, RegistrationState state, String smessage) {
        // Logs the state and the message. String.valueOf turns a null message into the text "null"
        // instead of throwing.
        Log.d("\uD83D\uDCDE SIP: reg stateeeee", state.toString());
        Log.d("\uD83D\uDCDE SIP: Sip Register Message:", String.valueOf(smessage));

        // Both stores hold the latest registration state. The io-error retry check below reads
        // SharedState.registrationState.
        SharedState.registrationState = state;
        CallService.registrationState = state;

        // Only these four states end an attempt and clear the registering flag. Progress leaves it
        // unchanged, which keeps the io-error retry from firing while an attempt is marked as
        // running.
        if (state == RegistrationState.Ok || state == RegistrationState.Failed || state == RegistrationState.Cleared || state == RegistrationState.None)
            SharedState.registering.set(false);

        // LAST_TRY_SIP_REGISTER holds epoch milliseconds. A missing key gives 0, so the difference
        // is huge and the failure counter is reset.
        Date lastTry = new Date(SharedState.sharedPreferenceManager.preferences.getLong("LAST_TRY_SIP_REGISTER", 0));

        long diff = new Date().getTime() - lastTry.getTime();
        // toSeconds truncates. For example 75,000 ms gives 75, which is over 60, so the counter is
        // reset, while 60,999 ms gives 60 and the counter is kept.
        long diffSeconds = TimeUnit.MILLISECONDS.toSeconds(diff);

        if (diffSeconds > 60) {
            // This reset runs before the Failed increment below. A failure more than 60 seconds
            // after the last try therefore counts as the first failure, leaving the counter at 1.
            SharedState.sharedPreferenceManager.editor.putInt("NUM_OF_SIP_REGISTER_TRY_FAILURE", 0);
            SharedState.sharedPreferenceManager.editor.apply();
            // The edit is both applied and committed. commit writes synchronously and its returned
            // result is ignored.
            SharedState.sharedPreferenceManager.editor.commit();

        }

        if (SharedState.sharedPreferenceManager != null)
            if (SharedState.sharedPreferenceManager.preferences.getBoolean("FROM_INCOMING", false)) {
                if (state == RegistrationState.Ok) {
                    try {
                        // The default -1 matches the value written by onLastCallEnded. Any real
                        // call id differs from it, so the post goes ahead.
                        Long readyCallId = SharedState.sharedPreferenceManager.preferences.getLong("LAST_READY_CALL_ID", -1L);

                        IncomingCallLog incomingCallLog = SharedState.sharedPreferenceManager.getIncomingCallLog();

                        if (incomingCallLog != null) {
                            // The ready notice is posted at most once per call id. For example, a
                            // log with callId 42 and a stored -1 posts to
                            // ".../incoming_direct_calls/42" with body {"call_id": 42, "isReady":
                            // true} and stores 42. A second Ok with the same log is skipped.
                            if (!incomingCallLog.callId.equals(readyCallId)) {

                                // If building or sending the request throws, the exception is
                                // logged below and the call id is not stored as ready.
                                new ApiClient(incomingCallLog.apiAddress).post("restricted/core/apiv1/incoming_direct_calls/"
                                        + incomingCallLog.callId, "{\"call_id\": " + incomingCallLog.callId + ", \"isReady\": true}");
                                SharedState.sharedPreferenceManager.setLastReadyCallId(incomingCallLog.callId);
                            }
                        }

                    } catch (Exception e) {
                        Log.d("Registration Incoming Adapter Error", e.toString());
                    } finally {
                        // Runs even when the post failed or no log exists, so a failed ready
                        // notice is not retried on a later Ok unless FROM_INCOMING is set again.
                        SharedState.sharedPreferenceManager.editor.putBoolean("FROM_INCOMING", false);
                        SharedState.sharedPreferenceManager.editor.apply();
                        SharedState.sharedPreferenceManager.editor.commit();

                    }
                }

            }


        // Prints the failure counter as it stands before this event's increment.
        System.out.print("\uD83D\uDCDE SIP: onRegistrationStateChanged. number of try: " + SharedState.sharedPreferenceManager.preferences.getInt("NUM_OF_SIP_REGISTER_TRY_FAILURE", 0) + "\n");

        if (state == RegistrationState.Failed) {
            // apply updates the in-memory preferences at once, so the read on the next check
            // already sees the increased value.
            SharedState.sharedPreferenceManager.editor.putInt("NUM_OF_SIP_REGISTER_TRY_FAILURE",
                    SharedState.sharedPreferenceManager.preferences.getInt("NUM_OF_SIP_REGISTER_TRY_FAILURE", 0) + 1);
            SharedState.sharedPreferenceManager.editor.apply();
            SharedState.sharedPreferenceManager.editor.commit();

            // The check is strictly greater than 10. Going from 10 to 11 on the eleventh counted
            // failure clears everything. Removing accounts does not reset the counter, so each
            // later failure clears again until an Ok or a gap of more than 60 seconds resets it.
            if (SharedState.sharedPreferenceManager.preferences.getInt("NUM_OF_SIP_REGISTER_TRY_FAILURE", 0) > 10) {
                System.out.print("\uD83D\uDCDE SIP: Clearing all accounts\n");
                // Every account and every stored credential is removed from lc, so it has nothing
                // left to register with.
                Account[] accounts = lc.getAccountList();
                for (Account account : accounts) {
                    lc.removeAccount(account);
                }
                AuthInfo[] authInfos = lc.getAuthInfoList();
                for (AuthInfo authInfo : authInfos) {
                    lc.removeAuthInfo(authInfo);
                }

            }

            if (smessage != null) {
                // Lower-casing makes the match case-insensitive, so "IO Error" and "io error" both
                // take this path.
                String msg = smessage.toLowerCase();

                if (msg.contains("io error")) {
                    try {
                        // These log lines only add diagnostics. Their own exceptions are caught,
                        // so the retry below still runs.
                        Log.d("\uD83D\uDCDE SIP: IO error detected", "reachable=" + lc.isNetworkReachable() + ", accounts=" + lc.getAccountList().length);
                        Log.d("\uD83D\uDCDE SIP: IO identity", proxy.getIdentityAddress() != null ? proxy.getIdentityAddress().asStringUriOnly() : "null");
                    } catch (Exception e) {
                        Log.d("\uD83D\uDCDE SIP: IO log error", e.toString());
                    }

                    // Toggle network reachability to reset the transport, then retry registration
                    if (!SharedState.registering.get() && diffSeconds > 10 && SharedState.registrationState != RegistrationState.Progress) {
                        // Reachability is toggled on SharedState.core, which is not necessarily lc. It is
                        // turned off and then on, in that order. refreshRegisters on lc still runs
                        // when SharedState.core is null.
                        if (SharedState.core != null) {
                            SharedState.core.setNetworkReachable(false);
                            SharedState.core.setNetworkReachable(true);
                        }
                        lc.refreshRegisters();
                    }
                }
            }
        } else if (state == RegistrationState.Ok) {

            // A successful registration clears the failure count, so the removal threshold counts
            // only consecutive failures.
            SharedState.sharedPreferenceManager.editor.putInt("NUM_OF_SIP_REGISTER_TRY_FAILURE", 0);
            SharedState.sharedPreferenceManager.editor.apply();
            SharedState.sharedPreferenceManager.editor.commit();

            // Stores the success time in epoch milliseconds under LAST_SIP_REGISTER_OK. This class
            // does not read it back.
            SharedState.sharedPreferenceManager.editor.putLong("LAST_SIP_REGISTER_OK", new Date().getTime());
            SharedState.sharedPreferenceManager.editor.apply();
            SharedState.sharedPreferenceManager.editor.commit();
        }


        // Listeners are notified last, after the counters, the ready post and any account removal,
        // and for every state including Progress.
        for (ServiceListener serviceListener : SharedState.serviceListeners) {
            try {
                // Same ordinal-to-code mapping as in onCallStateChanged, with EnumCodes.codes(6) for
                // RegistrationState. Each listener gets its own try, so one failing listener does
                // not stop the rest.
                int stateCode = EnumCodes.codes(6)[state.ordinal()];
                serviceListener.onRegistrationStateChanged(stateCode, smessage, handler);
            } catch (Exception e) {
                Log.d("Java onRegistrationStateChanged Failed: ", e.toString());
            }
        }
    }

    @Override
    public final void onRemainingNumberOfFileTransferChanged(Core core, int downloadCount, int uploadCount) {
        System.out.println("onRemainingNumberOfFileTransferChanged called.");
    }

    @Override
    public final void onSnapshotTaken(Core core, String filePath) {
        System.out.println("onSnapshotTaken called.");
    }

    @Override
    public final void onSubscribeReceived(Core core, Event event, String subscribeEvent, Content content) {
        System.out.println("onSubscribeReceived called.");
    }

    @Override
    public final void onSubscriptionStateChanged(Core core, Event event, SubscriptionState subscriptionState) {
        System.out.println("onSubscriptionStateChanged called.");
    }

    @Override
    public final void onTransferStateChanged(Core core, Call call, Call.State state) {
        // Gets a Call.State for a transfer but only prints. Transfer progress is not forwarded to
        // listeners.
        System.out.println("onTransferStateChanged called.");
    }

    @Override
    public final void onVersionUpdateCheckResultReceived(Core core, VersionUpdateCheckResult versionUpdateCheckResult, String version, String url) {
        // Prints only, like the other unhandled callbacks.
        System.out.println("onVersionUpdateCheckResultReceived called.");
    }
}
