package com.fensavio.transceiver;

/**
 * Receives the latency monitor's RTTs: one entry per monitored "ip:port", in the order they were
 * given, -1 when no fresh sample exists.
 */
public interface LocalTGPACallback {
    void notifyTGPAInfo(long[] rtts);
}
