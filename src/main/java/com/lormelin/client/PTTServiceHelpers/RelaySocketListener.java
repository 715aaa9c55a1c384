/*
 * Adapts OkHttp's WebSocketListener to the smaller Callbacks interface, forwarding open, text,
 * closed and failure events without the Response object. onClosing is handled here rather than
 * forwarded, and the HTTP status is the only part of a failure response that reaches the owner.
 */
package com.lormelin.client.PTTServiceHelpers;

import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

import okio.ByteString;

/**
 * WebSocket listener for the relay transport.
 *
 * ByteString (binary) messages are ignored.
 */
public final class RelaySocketListener extends WebSocketListener {

    /** Callbacks that forward WebSocket lifecycle events to the owner. */
    public interface Callbacks {
        void onOpen(WebSocket ws);
        void onTextFrame(WebSocket ws, String text);
        void onClosed(WebSocket ws, int code, String reason);
        void onFailure(WebSocket ws, Throwable t, int httpCode);
    }

    final Callbacks callbacks;

    public RelaySocketListener(Callbacks callbacks) {
        this.callbacks = callbacks;
    }

    @Override
    public void onOpen(WebSocket webSocket, Response response) {
        callbacks.onOpen(webSocket);
    }

    @Override
    public void onMessage(WebSocket webSocket, String text) {
        callbacks.onTextFrame(webSocket, text);
    }

    @Override
    public void onMessage(WebSocket webSocket, ByteString bytes) {
        // Binary frames are ignored.
    }

    @Override
    public void onClosing(WebSocket webSocket, int code, String reason) {
        // Replying with the peer's code and reason completes the close handshake; OkHttp then
        // reports onClosed, which does reach the callbacks.
        webSocket.close(code, reason);
    }

    @Override
    public void onClosed(WebSocket webSocket, int code, String reason) {
        callbacks.onClosed(webSocket, code, reason);
    }

    @Override
    public void onFailure(WebSocket webSocket, Throwable t, Response response) {
        // Passes the HTTP status when the failure came with a response, such as a rejected
        // upgrade, and 0 otherwise.
        callbacks.onFailure(webSocket, t, response != null ? response.code() : 0);
    }
}
