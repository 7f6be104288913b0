/*
 * Single-method callback; implementers react to onComplete, which carries no arguments.
 */
package com.evvizo.tiku.listener;

public interface LoadingListener {
    void onComplete();
}
