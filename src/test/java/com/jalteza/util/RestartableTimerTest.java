/*
 * Checks that every startTimer call on a RestartableTimer fires its listener exactly once, and
 * that the timer can be started again after it has fired.
 */
package com.jalteza.util;

import static org.junit.Assert.*;

import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;

public class RestartableTimerTest {

    @Test(timeout = 20000)
    public void eachStartFiresOnce() throws Exception {
        RestartableTimer timer = new RestartableTimer();
        AtomicInteger fired = new AtomicInteger();
        timer.addListener(fired::incrementAndGet);
        timer.startTimer(50);
        // 600 ms leaves a wide margin over the 50 ms delay.
        Thread.sleep(600);
        assertEquals(1, fired.get());
        timer.startTimer(50);
        Thread.sleep(600);
        assertEquals(2, fired.get());
        timer.cancel();
    }
}
