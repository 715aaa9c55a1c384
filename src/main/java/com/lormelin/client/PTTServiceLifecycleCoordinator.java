/*
 * Runs the push-to-talk service through creation, background relay socket setup, teardown and an
 * optional restart. onCreate hands off from any earlier instance, checks permissions and builds
 * the controllers and geo routing. If initData succeeds, it then starts the platform hooks and a
 * worker thread that builds the UDP and TCP relay sockets. The worker attaches its sockets only if
 * it is still the current attempt, teardown has not begun and the service is still
 * PTT_Service.Instance; that check shares the coordinator's monitor with the destroying flag set
 * in onDestroy. onDestroy tears everything down and, unless terminate set DoNotRestart, asks for a
 * fresh start.
 */
package com.lormelin.client;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.lormelin.client.PTTServiceHelpers.ServiceRestartPolicy;
import com.lormelin.client.model.serviceSettings;
import com.lormelin.client.model.user;

import java.net.InetAddress;
import java.net.SocketException;

import org.json.JSONObject;

final class PTTServiceLifecycleCoordinator {
   private static final String TAG = "PTT_SERVICE";

   private final PTT_Service service;
   private final PTTServiceRuntimeState runtimeState;
   /**
    * Set by onDestroy under the monitor and cleared by onCreate; while it is true, no relay socket
    * attach succeeds and restartRelaySocketsAfterSessionRefresh does nothing.
    */
   private volatile boolean destroying = false;
   /**
    * The worker of the current attempt; each start or cancel replaces it, so an older worker sees
    * a mismatch and discards its sockets.
    */
   private volatile Thread relaySocketInitThread;

   PTTServiceLifecycleCoordinator(PTT_Service service, PTTServiceRuntimeState runtimeState) {
      this.service = service;
      this.runtimeState = runtimeState;
   }

   /**
    * Takes the runtime state from the service itself.
    */
   PTTServiceLifecycleCoordinator(PTT_Service service) {
      this(service, service.runtimeState());
   }

   /**
    * Returns false only when permissions are missing, after terminating the service; if initData
    * fails it still returns true, leaving the controllers built but no audio, receivers, location,
    * Bluetooth or relay sockets started.
    */
   boolean onCreate() {
      Log.d(TAG, "RELAUNCH : " + service);
      destroying = false;

      // A different live instance is terminated before this one claims Instance, so two services
      // do not share the static slot.
      PTT_Service previousInstance = PTT_Service.Instance;
      if (previousInstance != null && previousInstance != service) {
         Log.d(service.TAG, "Terminating stale PTT service instance before handoff");
         previousInstance.terminate();
      }

      if (!service.platformCoordinator().allPermsGranted()) {
         service.terminate();
         return false;
      }

      // Instance must point here before sockets start, because the worker's attach check and
      // restartRelaySocketsAfterSessionRefresh both compare it with this service.
      PTT_Service.Instance = this.service;
      service.localBroadcastManager = LocalBroadcastManager.getInstance(this.service);
      // Create the service's controllers up front
      service.relaySessionCoordinator();
      service.audioSessionController();
      service.transmissionStateController();
      service.userWsStateReporter();
      service.videoSessionController();
      // The geo coordinator reads settings, user, channels and location through callbacks at call
      // time, so it sees later runtime state rather than values captured here.
      service.geoRoutingCoordinator = buildGeoRoutingCoordinator();
      service.platformCoordinator().initialize();
      service.broadcastServiceDidChange();
      service.platformCoordinator().setupFloatingWidgetController();

      // Without data there is no session to run, so everything from here on is skipped.
      if (!service.initData()) {
         return true;
      }

      service.putIcon();
      service.initAudioPlayer();
      service.initCueSounds();
      service.platformCoordinator().initMediaSession();
      service.platformCoordinator().registerBroadcastReceiver();
      service.platformCoordinator().registerNetworkRestoreReceiver();
      service.platformCoordinator().startLocationManager();
      service.platformCoordinator().setupBluetoothLE();
      service.platformCoordinator().tryToConnectPttButton();
      // Socket setup comes last and runs off the calling thread.
      startRelaySocketInitialization();
      return true;
   }

   /**
    * DoNotRestart is set before stopSelf, so the onDestroy that follows logs the shutdown instead
    * of requesting a restart.
    */
   void terminate() {
      service.DoNotRestart = true;
      service.clearPendingRelayLogoutState();
      service.relaySessionCoordinator().clearPendingClientAuditState(true);
      service.stopSelf();
      PTT_Service.Instance = null;
   }

   /**
    * Ignored once teardown has begun or when another service holds Instance, so a stale
    * coordinator cannot open sockets; a new start cancels any worker still running.
    */
   void restartRelaySocketsAfterSessionRefresh() {
      if (destroying || PTT_Service.Instance != service) {
         return;
      }
      startRelaySocketInitialization();
   }

   void onDestroy() {
      // Set before anything is torn down so the init thread's attach check sees it and closes what
      // it built; an attach already past the check has finished when the lock is taken.
      synchronized (this) {
         destroying = true;
      }
      // Clearing the worker field makes the worker's attach check fail even if it never observes
      // the interrupt.
      cancelRelaySocketInitialization();
      if (service.relaySessionCoordinator != null) {
         service.relaySessionCoordinator.teardown();
      }
      service.clearPendingRelayLogoutState();
      service.relaySessionCoordinator().clearPendingClientAuditState(true);
      if (service.transmissionStateController != null) {
         service.transmissionStateController.teardown();
         service.transmissionStateController = null;
      }
      service.userWsStateReporter = null;
      if (service.videoSessionController != null) {
         service.videoSessionController.teardown();
         service.videoSessionController = null;
      }
      if (service.geoRoutingCoordinator != null) {
         service.geoRoutingCoordinator.onDestroy();
         service.geoRoutingCoordinator = null;
      }
      service.removeIcon();
      if (service.platformCoordinator != null) {
         service.platformCoordinator.teardown();
         service.platformCoordinator = null;
      }
      if (service.audioSessionController != null) {
         service.audioSessionController.teardown();
         service.audioSessionController = null;
      }
      if (service.UDPSocket != null) {
         if (service.UDPSocket.stop()) Log.d("PTT", "udp manager stopped");
         service.UDPSocket.removeListener();
         service.UDPSocket = null;
      }
      if (service.TCPSocket != null) {
         service.TCPSocket.stop();
         service.TCPSocket.removeListener();
         service.TCPSocket = null;
      }
      // In this class only terminate sets DoNotRestart; any other destroy goes through the restart
      // policy.
      if (service.DoNotRestart) {
         Log.d("PTT", "PTTService is now being destroyed");
      } else {
         Log.d("PTT", "RESTARTING");
         requestServiceRestartSafely();
      }
      // Cleared only while it still points here, so an instance that claimed Instance during a
      // handoff keeps it.
      if (PTT_Service.Instance == service) {
         PTT_Service.Instance = null;
      }
   }

   /**
    * The previous worker is cancelled first, and the field is set before start so the new worker's
    * identity check matches itself.
    */
   private void startRelaySocketInitialization() {
      cancelRelaySocketInitialization();
      Thread worker = new Thread(new Runnable() {
         @Override
         public void run() {
            Thread currentThread = Thread.currentThread();
            try {
               // Null means the session was not ready, a token refresh was requested instead, or
               // construction failed and was already reported.
               RelaySocketPair relaySockets = buildRelaySocketPair();
               if (relaySockets == null) {
                  return;
               }
               // The check is made after the sockets are built: a newer attempt, teardown or a
               // lost Instance in the meantime means these sockets are discarded. It and the
               // attach hold the lock that onDestroy takes to begin teardown, so teardown either
               // finds these sockets in the service fields or makes the check fail.
               UDPSocketManager previousUdpSocket;
               TCPSocketManager previousTcpSocket;
               synchronized (PTTServiceLifecycleCoordinator.this) {
                  if (!shouldAttachRelaySockets(currentThread)) {
                     relaySockets.close();
                     return;
                  }

                  // The fields are swapped under the monitor, and the replaced sockets are closed
                  // after it is released, so the monitor is held only for the swap.
                  previousUdpSocket = service.UDPSocket;
                  previousTcpSocket = service.TCPSocket;
                  service.UDPSocket = relaySockets.udpSocket;
                  service.TCPSocket = relaySockets.tcpSocket;
               }
               closeRelaySockets(previousUdpSocket, previousTcpSocket);
               // The TCP connection listener is added only once the pair is attached, so a
               // discarded pair never reports TCP connection events to the callbacks.
               relaySockets.tcpSocket.addConnectionListener(relaySockets.relayCallbacks);
            } catch (RuntimeException e) {
               Log.e(service.TAG, "Relay socket initialization failed", e);
               RuntimeDiagnosticReporter.report(service, "REL-01", R.string.diagnostic_relay_socket_start_failed);
            } finally {
               // Cleared only if still this thread, so a newer worker's registration survives an
               // older worker finishing.
               if (relaySocketInitThread == currentThread) {
                  relaySocketInitThread = null;
               }
            }
         }
      }, "olem-relay-socket-init");
      this.relaySocketInitThread = worker;
      worker.start();
   }

   /**
    * The worker is interrupted but not joined; it may finish building, but its attach check then
    * fails and it closes what it built.
    */
   private void cancelRelaySocketInitialization() {
      Thread relaySocketInitThread = this.relaySocketInitThread;
      this.relaySocketInitThread = null;
      if (relaySocketInitThread != null) {
         relaySocketInitThread.interrupt();
      }
   }

   /**
    * All three must hold: no teardown, still the current attempt, and the service still active.
    */
   private boolean shouldAttachRelaySockets(Thread initThread) {
      return !destroying
            && relaySocketInitThread == initThread
            && PTT_Service.Instance == service;
   }

   /**
    * On SocketException or RuntimeException, closes any UDP socket already created, reports REL-01
    * and returns null; a successful build clears an earlier REL-01 diagnostic.
    */
   private RelaySocketPair buildRelaySocketPair() {
      UDPSocketManager udpSocket = null;
      try {
         serviceSettings sSettings = runtimeState.getServiceSettings();
         if (sSettings == null || runtimeState.getCurrentUser() == null) {
            Log.w(service.TAG, "Skipping relay socket bootstrap: runtime session not ready");
            return null;
         }
         boolean refreshAuthToken = service.relaySessionCoordinator().shouldRefreshAuthToken();
         if (refreshAuthToken) {
            Log.w(service.TAG, "Skipping relay socket bootstrap: auth token needs refresh");
            service.relaySessionCoordinator().handleAuthTokenRefreshRequired("relay_socket_bootstrap_token_refresh");
            return null;
         }

         // One resolved address is used for both sockets, so UDP and the websocket reach the same
         // server.
         InetAddress pinnedServerAddress = service.resolveRelayAddress(sSettings);
         PTTServiceRelayCallbacks relayCallbacks = new PTTServiceRelayCallbacks(service);
         udpSocket = new UDPSocketManager(
               sSettings.getServiceURL(),
               sSettings.getUdp_port(),
               pinnedServerAddress);
         udpSocket.addDataReceivedListener(relayCallbacks);
         udpSocket.addConnectionListener(relayCallbacks);

         int localUdpPort = udpSocket.getPort();
         Log.d(service.TAG, "Relay settings host=" + sSettings.getServiceURL()
               + " udpPort=" + sSettings.getUdp_port()
               + " ws=" + sSettings.getWsBaseUrl());
         Log.d("LOGIN", "connecting UDP local port " + localUdpPort);

         String wsUrl = sSettings.getWsBaseUrl();
         Log.d("LOGIN", "connecting relay ws to " + wsUrl);
         TCPSocketManager tcpSocket = new TCPSocketManager(wsUrl, runtimeState.getCurrentUser(), pinnedServerAddress, service);
         RuntimeDiagnosticReporter.clearIfCode(service, "REL-01");
         return new RelaySocketPair(udpSocket, tcpSocket, relayCallbacks);
      } catch (SocketException | RuntimeException e) {
         Log.w(service.TAG, "Relay socket bootstrap failed", e);
         // The TCP socket is created last and only assigned when its constructor returns, so here
         // only the UDP socket can need closing.
         closeRelaySockets(udpSocket, null);
         RuntimeDiagnosticReporter.report(service, "REL-01", R.string.diagnostic_relay_socket_start_failed);
         return null;
      }
   }

   private void closeRelaySockets(UDPSocketManager udpSocket, TCPSocketManager tcpSocket) {
      if (udpSocket != null) {
         if (udpSocket.stop()) Log.d("PTT", "udp manager stopped");
         udpSocket.removeListener();
      }
      if (tcpSocket != null) {
         tcpSocket.stop();
         tcpSocket.removeListener();
      }
   }

   /**
    * Both sockets are built together with the callbacks object they share.
    */
   private static final class RelaySocketPair {
      final UDPSocketManager udpSocket;
      final TCPSocketManager tcpSocket;
      final PTTServiceRelayCallbacks relayCallbacks;

      RelaySocketPair(UDPSocketManager udpSocket, TCPSocketManager tcpSocket, PTTServiceRelayCallbacks relayCallbacks) {
         this.udpSocket = udpSocket;
         this.tcpSocket = tcpSocket;
         this.relayCallbacks = relayCallbacks;
      }

      /**
       * Stops both sockets without null checks, which holds because a pair is created only after
       * both constructors have returned.
       */
      void close() {
         udpSocket.stop();
         udpSocket.removeListener();
         tcpSocket.stop();
         tcpSocket.removeListener();
      }
   }

   private GeoRoutingCoordinator buildGeoRoutingCoordinator() {
      return new GeoRoutingCoordinator(service, service.localBroadcastManager, new GeoRoutingCoordinator.Callbacks() {
         @Override
         public serviceSettings getServiceSettings() {
            return runtimeState.getServiceSettings();
         }

         @Override
         public user getCurrentUser() {
            return runtimeState.getCurrentUser();
         }

         @Override
         public int getActiveChannelId() {
            return service.getActiveChannelId();
         }

         @Override
         public int getMainChannelId() {
            return service.getMainChannelId();
         }

         @Override
         public void setActiveChannelId(int channelId) {
            service.setActiveChannelId(channelId);
         }

         @Override
         public void setMainChannelId(int channelId) {
            service.setMainChannelId(channelId);
         }

         @Override
         public boolean isCircleGeoGroup(int groupId) {
            return service.isCircleGeoGroup(groupId);
         }

         @Override
         public int resolveBestAnyZoneGroupId() {
            return service.resolveBestAnyZoneGroupId();
         }

         @Override
         public boolean hasLatestLocation() {
            return service.userWsStateReporter().hasLatestLocation();
         }

         @Override
         public double latestLat() {
            return service.userWsStateReporter().latestLat();
         }

         @Override
         public double latestLng() {
            return service.userWsStateReporter().latestLng();
         }

         @Override
         public boolean isAppInBackground() {
            // The app-wide visibility flag; an unqualified isAppInBackground() here would call
            // this method itself.
            return Utilities.isAppInBackground();
         }

         @Override
         public void updateFloatingWidgetVisibility() {
            service.updateFloatingWidgetVisibility();
         }

         @Override
         public void resetMediaStateForActiveChannelChange(String reason) {
            service.resetMediaStateForActiveChannelChange(reason);
         }

         @Override
         public void requestUdpBindToken(boolean force, String reason) {
            service.relaySessionCoordinator().requestUdpBindToken(force, reason);
         }

         @Override
         public void refreshMediaAuthenticationStatus() {
            service.refreshMediaAuthenticationStatus();
         }

         @Override
         public void makeToast(String text) {
            service.makeToast(text);
         }

         @Override
         public boolean sendRelayEvent(String name, JSONObject data) {
            // Returns false without sending when there is no TCP socket or runtime state reports
            // it disconnected; otherwise the data is passed as a single-element argument array.
            if (service.TCPSocket == null || !runtimeState.isTcpConnected()) {
               return false;
            }
            return service.TCPSocket.sendEvent(name, new Object[]{data});
         }
      });
   }

   /**
    * True only when the cached session in the FleetControlPrefs preferences is usable.
    */
   private boolean hasValidSessionForRestart() {
      SharedPreferences prefs = service.getSharedPreferences("FleetControlPrefs", Context.MODE_PRIVATE);
      return CachedSessionValidator.hasUsableCachedSession(prefs);
   }

   private boolean hasNewerServiceInstanceActive() {
      return PTT_Service.Instance != null && PTT_Service.Instance != service;
   }

   /**
    * The restart intent is sent only when the policy allows it for the current session and
    * instance state.
    */
   private void requestServiceRestartSafely() {
      boolean hasValidSession = hasValidSessionForRestart();
      boolean hasNewerInstance = hasNewerServiceInstanceActive();
      if (!ServiceRestartPolicy.shouldRequestRestart(hasValidSession, hasNewerInstance)) {
         // When the policy refuses despite a valid session, the logged reason assumes a newer
         // instance was the cause.
         if (!hasValidSession) {
            Log.d(service.TAG, "Skipping service restart: no valid session");
         } else {
            Log.d(service.TAG, "Skipping service restart: newer instance already active");
         }
         return;
      }

      Intent intent = new Intent(service, PTT_Service.class);
      try {
         // From Android O the platform requires startForegroundService for this start; older
         // versions use startService.
         if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            service.startForegroundService(intent);
         } else {
            service.startService(intent);
         }
      } catch (RuntimeException e) {
         Log.w(service.TAG, "Unable to restart service from onDestroy", e);
      }
   }
}
