/*
 * Manages downlink playback routing and the Opus encoder/decoder handles for the service.
 * initAudioPlayer registers a volume-preference listener, picks a Bluetooth voice-call route or a
 * regular music route, and builds both codecs from a settings snapshot; teardown undoes all three.
 * A route selection only records the preferred stream type and mode and marks the current track
 * stale. The track is replaced lazily on the next writeDecodedFrame. Shared state is guarded by
 * this object's monitor, and volatile fields let unsynchronized readers see current values. The
 * playback output reads its audio config back through the inner runtime's resolveAudioConfig.
 */
package com.lormelin.client;

import android.content.Context;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.util.Log;

import com.lormelin.client.PTTServiceHelpers.PTTAudioPlaybackOutput;
import com.lormelin.client.PTTServiceHelpers.PTTBluetoothAudioRouteCoordinator;
import com.lormelin.client.model.serviceSettings;

final class PTTAudioCodecPlaybackController {
	/**
	 * Callback used when an explicit track switch must drop downlink frames that were queued for
	 * the old track.
	 */
	interface Host {
		void clearPendingDownlinkFrames(String reason);
	}

	private final PTT_Service service;
	private final PTTServiceRuntimeState runtimeState;
	private final Host host;
	private final PTTAudioCodecSupport.CodecHandleFactory defaultCodecHandleFactory;
	/**
	 * Starts as the default factory and can be swapped by setCodecHandleFactoryForTests;
	 * rebuildCodecsLocked reads it on each rebuild.
	 */
	private volatile PTTAudioCodecSupport.CodecHandleFactory codecHandleFactory;
	private final PTTAudioPlaybackOutput.PlaybackOutputRuntime playbackOutputRuntime = new PlaybackOutputRuntime();
	private final SharedPreferences audioPreferences;
	/**
	 * Held in a field because SharedPreferences keeps registered listeners only weakly; it ignores
	 * every key except the volume-percent key.
	 */
	private final SharedPreferences.OnSharedPreferenceChangeListener audioVolumePreferenceListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
		@Override
		public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
			if ("ptt_audio_volume_percent".equals(key)) {
				refreshPlaybackVolumePreference();
			}
		}
	};

	/**
	 * Volume scale read from preferences at construction and on each change, and reapplied to any
	 * replacement output.
	 */
	private volatile float playbackVolumeScale;
	private volatile int preferredPlaybackStreamType = AudioManager.STREAM_MUSIC;
	private volatile int preferredPlaybackMode = AudioManager.MODE_NORMAL;
	/**
	 * True once a track exists for the current preferred stream type and mode; any route selection
	 * clears it, so the next write rebuilds the track.
	 */
	private volatile boolean playbackTrackPrimed = false;
	/**
	 * Set when a route change finds an existing track, so the next write releases that track
	 * before building a new one.
	 */
	private volatile boolean releasePlaybackTrackBeforeNextWrite = false;
	private volatile PTTAudioPlaybackOutput playbackOutput;
	private volatile PTTAudioCodecSupport.AudioConfigSnapshot audioConfig;
	private volatile PTTAudioCodecSupport.UplinkEncoderHandle uplinkEncoder;
	private volatile PTTAudioCodecSupport.DownlinkDecoderHandle downlinkDecoder;
	private volatile AudioManager audioManager;
	/**
	 * Not volatile, because it is touched only from synchronized methods.
	 */
	private boolean audioVolumePreferenceListenerRegistered = false;
	PTTAudioCodecPlaybackController(PTT_Service service, PTTServiceRuntimeState runtimeState,
			Host host, PTTAudioCodecSupport.CodecHandleFactory defaultCodecHandleFactory) {
		this.service = service;
		this.runtimeState = runtimeState;
		this.host = host;
		this.defaultCodecHandleFactory = defaultCodecHandleFactory;
		this.codecHandleFactory = defaultCodecHandleFactory;
		this.audioPreferences = service.getSharedPreferences("FleetControlPrefs", Context.MODE_PRIVATE);
		this.playbackVolumeScale = PTTAudioVolumePreference.readScale(service);
		// The output exists from construction, so refreshPlaybackVolumePreference and
		// writeDecodedFrame never see a null output.
		this.playbackOutput = createPlaybackOutput();
		this.playbackOutput.setVolumeScale(this.playbackVolumeScale);
	}

	/**
	 * Routes chosen here pass clearPendingFrames false, so startup drops no queued frames. If no
	 * AudioManager is available it returns before building codecs, and existing encoder/decoder
	 * fields are left unchanged.
	 */
	synchronized void initAudioPlayer(PTTBluetoothAudioRouteCoordinator bluetoothAudioRouteCoordinator) {
		Log.d("AUDIOMANAGER","init started");
        registerAudioVolumePreferenceListenerLocked();
        refreshPlaybackVolumePreference();
        audioManager = (AudioManager) service.getSystemService(Context.AUDIO_SERVICE);

		if(audioManager == null) {
			Log.d("AUDIOMANAGER","audio manager = null !!");
			return;
		} else {
			Log.d("AUDIOMANAGER","not null");
			if (bluetoothAudioRouteCoordinator != null && service.isBluetoothHeadsetConnected()) {
				Log.d("AUDIOMANAGER", "selecting bluetooth playback route for lazy track startup");
                selectPlaybackRouteLocked(AudioManager.STREAM_VOICE_CALL, AudioManager.MODE_IN_COMMUNICATION, false);
				// SCO is started now, but setMode is deferred to ensurePlaybackTrackPrimedForWrite
				// on the first write.
				audioManager.setBluetoothScoOn(true);
				audioManager.startBluetoothSco();
			} else {
				Log.d("AUDIOMANAGER","selecting regular playback route for lazy track startup");
				selectPlaybackRouteLocked(AudioManager.STREAM_MUSIC, AudioManager.MODE_NORMAL, false);
			}
		}

		// The snapshot is cached for resolveAudioConfig. A null snapshot (settings missing) makes
		// rebuildCodecsLocked release the codecs and leave them null. rebuildCodecsLocked catches
		// its own failures, so this catch mainly covers fromSettings.
		try {
			audioConfig = PTTAudioCodecSupport.AudioConfigSnapshot.fromSettings(runtimeState.getServiceSettings());
			rebuildCodecsLocked(audioConfig);
		} catch (Exception e) {
			Log.d("AudioManager", "Could not initialize audio codec state");
		}

	}

	/**
	 * The playback output object is kept; with the primed flags cleared, a later write builds a
	 * fresh track on it. Clearing audioConfig makes resolveAudioConfig read settings again.
	 */
	synchronized void teardown() {
		unregisterAudioVolumePreferenceListenerLocked();
		playbackOutput.release();
		releaseCodecsLocked();
		audioConfig = null;
		playbackTrackPrimed = false;
		releasePlaybackTrackBeforeNextWrite = false;
	}

	/**
	 * Explicit switch back to the music route; frames queued for the old track are dropped through
	 * the host.
	 */
	synchronized void createTrack() {
		Log.d("AudioManager", "CreateTrack");
        selectPlaybackRouteLocked(AudioManager.STREAM_MUSIC, AudioManager.MODE_NORMAL, true);
	}

	/**
	 * Explicit switch to the voice-call route used with Bluetooth, dropping frames queued for the
	 * old track.
	 */
	synchronized void createBluetoothTrack() {
		Log.d("AudioManager", "CreateBluetoothTrack");
        selectPlaybackRouteLocked(AudioManager.STREAM_VOICE_CALL, AudioManager.MODE_IN_COMMUNICATION, true);
	}

	synchronized AudioManager getAudioManager() {
		return audioManager;
	}

	/**
	 * Scales the music-stream volume to 0..10, or -1 when there is no manager or max is not
	 * positive, which also avoids dividing by zero. Example: max 15, current 9 gives 0.6, rounded
	 * to 6.
	 */
	int getCurrentMediaVolumeLevel() {
		AudioManager audioManagerRef = getAudioManager();
		if (audioManagerRef == null) {
			return -1;
		}
		int maxVolume = audioManagerRef.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
		if (maxVolume <= 0) {
			return -1;
		}
		float currentPercent = audioManagerRef.getStreamVolume(AudioManager.STREAM_MUSIC)
				/ (float) maxVolume;
		return Math.round(currentPercent * 10.0f);
	}

	synchronized PTTAudioCodecSupport.UplinkEncoderHandle getUplinkEncoder() {
		return uplinkEncoder;
	}

	synchronized PTTAudioCodecSupport.DownlinkDecoderHandle getDownlinkDecoder() {
		return downlinkDecoder;
	}

	/**
	 * Passing null restores the default factory; existing handles stay until the next rebuild.
	 */
	synchronized void setCodecHandleFactoryForTests(PTTAudioCodecSupport.CodecHandleFactory codecHandleFactory) {
		this.codecHandleFactory = codecHandleFactory == null ? defaultCodecHandleFactory : codecHandleFactory;
	}

	synchronized void setAudioManagerForTests(AudioManager audioManager) {
		this.audioManager = audioManager;
	}

	/**
	 * Resetting both flags makes the first write build a track on the new output; the previous
	 * output is not released here.
	 */
	synchronized void setPlaybackOutputForTests(PTTAudioPlaybackOutput playbackOutput) {
		this.playbackOutput = playbackOutput == null ? createPlaybackOutput() : playbackOutput;
		this.playbackOutput.setVolumeScale(this.playbackVolumeScale);
		playbackTrackPrimed = false;
		releasePlaybackTrackBeforeNextWrite = false;
	}

	/**
	 * Called from the preference listener and from initAudioPlayer; the new scale goes to
	 * whichever output is current.
	 */
	void refreshPlaybackVolumePreference() {
		float nextPlaybackVolumeScale = PTTAudioVolumePreference.readScale(service);
		playbackVolumeScale = nextPlaybackVolumeScale;
		playbackOutput.setVolumeScale(nextPlaybackVolumeScale);
	}

	/**
	 * Returns the snapshot cached by initAudioPlayer. Otherwise it builds a new one from settings
	 * on every call without caching it, and returns null when settings are missing or parsing
	 * throws.
	 */
	synchronized PTTAudioCodecSupport.AudioConfigSnapshot resolveAudioConfig() {
		if (audioConfig != null) {
			return audioConfig;
		}
		serviceSettings settings = runtimeState.getServiceSettings();
		if (settings == null) {
			Log.w(service.TAG, "Unable to resolve audio config snapshot: settings missing");
			return null;
		}
		try {
			return PTTAudioCodecSupport.AudioConfigSnapshot.fromSettings(settings);
		} catch (Exception e) {
			Log.w(service.TAG, "Unable to resolve audio config snapshot", e);
			return null;
		}
	}

	/**
	 * Priming runs first, so the frame goes to a track that matches the latest selected route.
	 */
	boolean writeDecodedFrame(byte[] decoded) {
		ensurePlaybackTrackPrimedForWrite();
		return playbackOutput.writeDecodedFrame(decoded);
	}

	// Lazily (re)creates the playback track on the first write after a route change.
	private void ensurePlaybackTrackPrimedForWrite() {
		// The route is copied under the lock and the release flag consumed there. The slower
		// release, setMode and replaceTrack run outside the lock so route selection is not blocked
		// meanwhile.
		int streamType;
		int mode;
		boolean shouldRelease;
		synchronized (this) {
			if (playbackTrackPrimed) {
				return;
			}
			streamType = preferredPlaybackStreamType;
			mode = preferredPlaybackMode;
			shouldRelease = releasePlaybackTrackBeforeNextWrite;
			releasePlaybackTrackBeforeNextWrite = false;
		}
		if (shouldRelease) {
			playbackOutput.release();
		}
		AudioManager audioManagerRef = getAudioManager();
		if (audioManagerRef != null) {
			// A failed mode change is only logged; the track is still built for the chosen stream
			// type.
			try {
				audioManagerRef.setMode(mode);
			} catch (Exception e) {
				Log.w("AudioManager", "Failed to apply playback audio mode", e);
			}
		}
		playbackOutput.replaceTrack(streamType);
		synchronized (this) {
			// A route change made while the track was being replaced chose another stream type or
			// mode, so the track stays unprimed and the next write builds it again.
			playbackTrackPrimed = playbackOutput.hasTrack()
					&& streamType == preferredPlaybackStreamType
					&& mode == preferredPlaybackMode;
		}
	}

	/**
	 * Release is flagged only when a track is primed or present, so selecting a route before any
	 * track exists costs nothing at the next write.
	 */
	private synchronized void selectPlaybackRouteLocked(int streamType, int mode, boolean clearPendingFrames) {
		preferredPlaybackStreamType = streamType;
		preferredPlaybackMode = mode;
		if (playbackTrackPrimed || playbackOutput.hasTrack()) {
			releasePlaybackTrackBeforeNextWrite = true;
		}
		playbackTrackPrimed = false;
		if (clearPendingFrames) {
			host.clearPendingDownlinkFrames("replace_playback_track");
		}
	}

	/**
	 * Old handles are released first, so on any failure both fields end up null rather than
	 * keeping a stale pair.
	 */
	private void rebuildCodecsLocked(PTTAudioCodecSupport.AudioConfigSnapshot config) {
		releaseCodecsLocked();
		if (config == null) {
			return;
		}
		PTTAudioCodecSupport.UplinkEncoderHandle nextEncoder = null;
		try {
			nextEncoder = codecHandleFactory.createUplink(config);
			PTTAudioCodecSupport.DownlinkDecoderHandle nextDecoder = codecHandleFactory.createDownlink(config);
			// Both handles are assigned only after both creations succeed; if the decoder throws,
			// the catch releases the encoder that was created but not yet published.
			uplinkEncoder = nextEncoder;
			downlinkDecoder = nextDecoder;
			Log.d("OPUS", "encoder config bitrate=" + config.bitrate
					+ " complexity=" + config.complexity
					+ " vbr=" + config.vbr
					+ " dtx=" + config.dtx
					+ " fec=" + config.inbandFec
					+ " packetLoss=" + config.packetLossPercent);
		} catch (Throwable t) {
			// When the failure came after publishing, nextEncoder equals uplinkEncoder and
			// releaseCodecsLocked below releases it, so this check avoids releasing the same
			// encoder twice.
			if (nextEncoder != uplinkEncoder) {
				releaseCodec(nextEncoder, true);
			}
			releaseCodecsLocked();
			Log.w("OPUS", "failed initializing encoder/decoder", t);
		}
	}

	/**
	 * Nulling the fields after release makes repeated calls harmless, since releaseCodec skips
	 * null handles.
	 */
	private void releaseCodecsLocked() {
		releaseCodec(uplinkEncoder, true);
		releaseCodec(downlinkDecoder, false);
		uplinkEncoder = null;
		downlinkDecoder = null;
	}

	/**
	 * Release failures are logged and swallowed so the caller can still release the other handle
	 * and clear the fields.
	 */
	private void releaseCodec(PTTAudioCodecSupport.CodecHandle codec, boolean encoder) {
		if (codec == null) {
			return;
		}
		try {
			codec.release();
		} catch (Throwable t) {
			Log.w(service.TAG, "Failed releasing " + (encoder ? "encoder" : "decoder"), t);
		}
	}

	private PTTAudioPlaybackOutput createPlaybackOutput() {
		return new PTTAudioPlaybackOutput(playbackOutputRuntime);
	}

	/**
	 * The flag stops repeated initAudioPlayer calls from registering the listener more than once.
	 */
	private void registerAudioVolumePreferenceListenerLocked() {
		if (audioVolumePreferenceListenerRegistered) {
			return;
		}
		audioPreferences.registerOnSharedPreferenceChangeListener(audioVolumePreferenceListener);
		audioVolumePreferenceListenerRegistered = true;
	}

	/**
	 * Paired with the register method; calling it when nothing is registered does nothing.
	 */
	private void unregisterAudioVolumePreferenceListenerLocked() {
		if (!audioVolumePreferenceListenerRegistered) {
			return;
		}
		audioPreferences.unregisterOnSharedPreferenceChangeListener(audioVolumePreferenceListener);
		audioVolumePreferenceListenerRegistered = false;
	}

	/**
	 * Supplies the output with the service log tag and with audio config through the controller's
	 * synchronized resolveAudioConfig.
	 */
	private final class PlaybackOutputRuntime implements PTTAudioPlaybackOutput.PlaybackOutputRuntime {
		@Override
		public String getLogTag() {
			return service.TAG;
		}

		@Override
		public PTTAudioCodecSupport.AudioConfigSnapshot resolveAudioConfig() {
			return PTTAudioCodecPlaybackController.this.resolveAudioConfig();
		}
	}
}
