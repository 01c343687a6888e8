// Stands in for the sign-in service: told why a task failed.
package com.telteria.wilddogauth.core.listener;

public interface OnFailureListener {
    void onFailure(Exception e);
}
