// Stand-in for the Linphone library's Core, whose real one is native code: it keeps accounts, auth infos and
// listeners; with no SIP network here, a run plays the network's events through the listeners list.
package org.linphone.core;

import java.util.ArrayList;
import java.util.List;

public class Core {
    public enum LogCollectionUploadState {
    }

    public final List<CoreListener> listeners = new ArrayList<>();
    private final List<Account> accounts = new ArrayList<>();
    private final List<AuthInfo> authInfos = new ArrayList<>();
    private boolean networkReachable = true;
    public int refreshes;

    public void addListener(CoreListener listener) {
        listeners.add(listener);
    }

    public void start() {
    }

    public void addAccount(Account account) {
        accounts.add(account);
    }

    public Account[] getAccountList() {
        return accounts.toArray(new Account[0]);
    }

    public void removeAccount(Account account) {
        accounts.remove(account);
    }

    public void addAuthInfo(AuthInfo authInfo) {
        authInfos.add(authInfo);
    }

    public AuthInfo[] getAuthInfoList() {
        return authInfos.toArray(new AuthInfo[0]);
    }

    public void removeAuthInfo(AuthInfo authInfo) {
        authInfos.remove(authInfo);
    }

    public boolean isNetworkReachable() {
        return networkReachable;
    }

    public void setNetworkReachable(boolean reachable) {
        if (reachable == networkReachable) {
            return;
        }
        networkReachable = reachable;
        for (CoreListener listener : new ArrayList<>(listeners)) {
            listener.onNetworkReachable(this, reachable);
        }
    }

    public void refreshRegisters() {
        refreshes++;
    }
}
