/*
 * Holds the service's shared session data: the current user, user and dispatcher lists, service
 * settings, transport and Bluetooth connection flags, video session state, and the main and active
 * channel ids. Flags and ids are volatile so that reads from other threads see the latest write
 * without locking. The four model fields are plain fields. clearSessionModels resets the
 * per-session data at the end of a session.
 */
package com.lormelin.client;

import com.lormelin.client.model.dispatchersList;
import com.lormelin.client.model.serviceSettings;
import com.lormelin.client.model.user;
import com.lormelin.client.model.usersList;

final class PTTServiceRuntimeState {
    /**
     * The four model references are not volatile, so they carry no cross-thread visibility
     * guarantee of their own.
     */
    private user currentUser;
    private usersList userList;
    private dispatchersList dispatcherList;
    private serviceSettings serviceSettings;

    private volatile boolean tcpConnected;
    private volatile boolean udpConnected;
    private volatile boolean bluetoothConnected;
    private volatile boolean videoSessionActive;
    /**
     * Never null: both the initial value and every setter path store an empty string when no name
     * is supplied.
     */
    private volatile String videoSessionDispatcherName = "";
    /**
     * Both channel ids use -1 to mean no channel; clearSessionModels restores that value.
     */
    private volatile int mainChannelId = -1;
    private volatile int activeChannelId = -1;

    user getCurrentUser() {
        return currentUser;
    }

    void setCurrentUser(user currentUser) {
        this.currentUser = currentUser;
    }

    usersList getUserList() {
        return userList;
    }

    void setUserList(usersList userList) {
        this.userList = userList;
    }

    dispatchersList getDispatcherList() {
        return dispatcherList;
    }

    void setDispatcherList(dispatchersList dispatcherList) {
        this.dispatcherList = dispatcherList;
    }

    serviceSettings getServiceSettings() {
        return serviceSettings;
    }

    void setServiceSettings(serviceSettings serviceSettings) {
        this.serviceSettings = serviceSettings;
    }

    boolean isTcpConnected() {
        return tcpConnected;
    }

    void setTcpConnected(boolean tcpConnected) {
        this.tcpConnected = tcpConnected;
    }

    boolean isUdpConnected() {
        return udpConnected;
    }

    void setUdpConnected(boolean udpConnected) {
        this.udpConnected = udpConnected;
    }

    boolean isBluetoothConnected() {
        return bluetoothConnected;
    }

    void setBluetoothConnected(boolean bluetoothConnected) {
        this.bluetoothConnected = bluetoothConnected;
    }

    boolean isVideoSessionActive() {
        return videoSessionActive;
    }

    /**
     * Flag and name are two separate volatile writes, so a reader on another thread can briefly
     * see the new flag with the old name.
     */
    void setVideoSessionActive(boolean videoSessionActive, String dispatcherName) {
        this.videoSessionActive = videoSessionActive;
        this.videoSessionDispatcherName = dispatcherName == null ? "" : dispatcherName;
    }

    String getVideoSessionDispatcherName() {
        return videoSessionDispatcherName;
    }

    int getMainChannelId() {
        return mainChannelId;
    }

    void setMainChannelId(int mainChannelId) {
        this.mainChannelId = mainChannelId;
    }

    int getActiveChannelId() {
        return activeChannelId;
    }

    void setActiveChannelId(int activeChannelId) {
        this.activeChannelId = activeChannelId;
    }

    /**
     * Resets the models, the video session and both channel ids. It leaves the TCP, UDP and
     * Bluetooth flags as they are, so connection state survives a session reset.
     */
    void clearSessionModels() {
        this.currentUser = null;
        this.userList = null;
        this.dispatcherList = null;
        this.serviceSettings = null;
        this.videoSessionActive = false;
        this.videoSessionDispatcherName = "";
        this.mainChannelId = -1;
        this.activeChannelId = -1;
    }
}
