package com.pridalio.android.push.flow;

/**
 * One push operation, run to its end by {@link #execute()}; it reports through its own callback.
 */
public interface Flow {

    void execute();
}
