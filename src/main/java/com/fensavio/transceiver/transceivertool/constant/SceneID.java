package com.fensavio.transceiver.transceivertool.constant;

/**
 * The game scene the SDK runs in; sent to the task cloud and put in every task report.
 */
public enum SceneID {
    START("start"),
    MAIN_UI("main_ui");

    private final String sceneID;

    SceneID(String sceneID) {
        this.sceneID = sceneID;
    }

    public String getSceneID() {
        return sceneID;
    }
}
