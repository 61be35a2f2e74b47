/*
 * Nested single-method listener interfaces for asynchronous results: a boolean send outcome, a
 * typed response bounded by BleResponse, per-item delivery bounded by BleMessage, a generic value,
 * and OTA progress, speed, error, completion and final-result notifications.
 */
package com.albeto.sdk.proto;

public interface Callbacks {

    interface BoolCallback {

        void onCallback(boolean isSendSuccess);
    }

    interface ResponseCallback<R extends BleResponse> {
        void onCallback(R response);
    }

    interface ItemCallback<R extends BleMessage> {
        void onItem(R item);
    }

    interface ValueCallback<T> {
        void onValue(T result);
    }

    interface OtaListener {
        void otaPushProgress(double progress);

        void otaPushSpeed(double averageSpeed, double startSpeed);

        void otaPushError(OtaModels.OtaError errModel);

        void otaPushFinish();
    }

    interface OtaProgressCallback {
        void otaPushProgress(double progress);
    }

    interface ResultCallback {
        void onResult(OtaModels.OtaResult result);
    }
}
