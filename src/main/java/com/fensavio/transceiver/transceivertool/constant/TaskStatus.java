package com.fensavio.transceiver.transceivertool.constant;

/**
 * Life cycle of a queued task. TODO, DOING and REDO still wait to run; the others are finished.
 */
public enum TaskStatus {
    TODO(0),
    DOING(1),
    REDO(2),
    DONE(3),
    FAILED(4),
    DISCARD(5),
    UPLOAD(6);

    private final int key;

    TaskStatus(int key) {
        this.key = key;
    }

    public int getKey() {
        return key;
    }
}
