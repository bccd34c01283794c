/*
 * Relays host activity lifecycle callbacks to the TDataMaster singleton, calling its method of the
 * same name each time. Start, resume, pause, stop, destroy and activity results are forwarded; new
 * intents, creation, state saving and permission results are accepted and dropped. The instance is
 * fetched on every call rather than held in a field.
 */
package com.syrotro.gcloud.msdk.core.lifecycle;

import android.content.Intent;
import android.os.Bundle;

import com.syrotro.gcloud.msdk.core.interfaces.ILifeCycle;
import com.tdatamaster.tdm.TDataMaster;

public class LifeCycleTDM implements ILifeCycle {

    /**
     * Nothing is forwarded, so a new intent never reaches TDataMaster through this class.
     */
    @Override
    public void onNewIntent(Intent intent) {
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {

    }

    @Override
    public void onStart() {
        TDataMaster.getInstance().onStart();
    }

    @Override
    public void onResume() {
        TDataMaster.getInstance().onResume();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {

    }

    @Override
    public void onPause() {

        TDataMaster.getInstance().onPause();
    }

    @Override
    public void onStop() {
        TDataMaster.getInstance().onStop();
    }

    @Override
    public void onDestroy() {
        TDataMaster.getInstance().onDestroy();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The request code, result code and intent pass through unchanged.
        TDataMaster.getInstance().onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
    }
}
