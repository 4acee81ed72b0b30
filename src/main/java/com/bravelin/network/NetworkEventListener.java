package com.bravelin.network;

/**
 * Receives a request together with its response, whatever its data type.
 */
public interface NetworkEventListener {
    void onEvent(SFGameRequest request, SFGameResponse<?> response);
}
