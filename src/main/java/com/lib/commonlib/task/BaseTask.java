package com.lib.commonlib.task;

/**
 * A task run on its own thread: onStart, execute, then onStop. onStop runs even when execute
 * throws, so resources taken in onStart are always released.
 */
public abstract class BaseTask implements Runnable {

    @Override
    public void run() {
        onStart();
        try {
            execute();
        } finally {
            onStop();
        }
    }

    protected void onStart() {
    }

    protected abstract void execute();

    protected void onStop() {
    }
}
