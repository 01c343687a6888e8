// Stands in for the sign-in service: told the result of a task that succeeded.
package com.telteria.wilddogauth.core.listener;

public interface OnSuccessListener<T> {
    void onSuccess(T result);
}
