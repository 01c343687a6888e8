// Stands in for the sign-in service: the result of a call, told to listeners on the main looper.
package com.telteria.wilddogauth.core;

import com.telteria.wilddogauth.core.listener.OnFailureListener;
import com.telteria.wilddogauth.core.listener.OnSuccessListener;

import java.util.ArrayList;
import java.util.List;

/** A listener added after completion is still told. */
public class Task<T> {
    private final List<OnSuccessListener<? super T>> successListeners = new ArrayList<>();
    private final List<OnFailureListener> failureListeners = new ArrayList<>();
    private boolean complete;
    private T result;
    private Exception exception;

    public synchronized Task<T> addOnSuccessListener(OnSuccessListener<? super T> listener) {
        if (!complete) {
            successListeners.add(listener);
        } else if (exception == null) {
            tellSuccess(listener);
        }
        return this;
    }

    public synchronized Task<T> addOnFailureListener(OnFailureListener listener) {
        if (!complete) {
            failureListeners.add(listener);
        } else if (exception != null) {
            tellFailure(listener);
        }
        return this;
    }

    public synchronized void setResult(T result) {
        complete(result, null);
    }

    public synchronized void setException(Exception exception) {
        complete(null, exception);
    }

    private void complete(T result, Exception exception) {
        if (complete) {
            throw new IllegalStateException("The task is already complete");
        }
        complete = true;
        this.result = result;
        this.exception = exception;
        if (exception == null) {
            for (OnSuccessListener<? super T> listener : successListeners) {
                tellSuccess(listener);
            }
        } else {
            for (OnFailureListener listener : failureListeners) {
                tellFailure(listener);
            }
        }
        successListeners.clear();
        failureListeners.clear();
    }

    private void tellSuccess(final OnSuccessListener<? super T> listener) {
        final T value = result;
        TelteriaExecutor.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                listener.onSuccess(value);
            }
        });
    }

    private void tellFailure(final OnFailureListener listener) {
        final Exception e = exception;
        TelteriaExecutor.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                listener.onFailure(e);
            }
        });
    }
}
