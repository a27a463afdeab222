/*
 * Measures time since construction or the last reset; getSecondsElapsed gives the seconds within
 * the current minute, so 125400 ms gives 125, then 5.
 */
package com.pelnonor.battlemonsters;

public final class Stopwatch {
    long startTime;
    public Stopwatch() {
        startTime = System.currentTimeMillis();
    }

    public final void reset() {
        startTime = System.currentTimeMillis();
    }

    public final long getSecondsElapsed() {
        long delta = System.currentTimeMillis() - startTime;
        return (delta / 1000) % 60;
    }
}
