package com.dordarix.jefactorymp3;

/**
 * Receives the outcome of a track-info fetch: a result, or an error message with its code.
 */
interface ResultCallback {
    void onResult(DataResult result);

    void onError(String message, int code);
}
