package com.altatro.dict.io.http;

/**
 * Tells the screen how loading a word's explanation goes.
 */
public interface WordExplainOutCallback {
    void onLoading();

    void onSuccess();

    void onError();
}
