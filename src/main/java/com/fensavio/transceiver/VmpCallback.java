package com.fensavio.transceiver;

/**
 * Registered by the game. The SDK hands it signal-pipe commands and local task results as JSON.
 */
public interface VmpCallback {
    // Returns the game's own result code, which the signal task reports as signal_result.
    int notifySystemInfo(String json);
}
