/*
 * Request handle run synchronously by execute or asynchronously by enqueue, which can be canceled.
 */
package com.bravelin.network;

public interface SFGameCall<T> {

    T execute();

    void enqueue(Callback<T> callback);

    void cancel();

    boolean isCanceled();

    interface Callback<T> {
        void onSuccess(T result);

        void onError(Throwable e);
    }
}
