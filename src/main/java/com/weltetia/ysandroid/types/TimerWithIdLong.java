/*
 * Same structure as the Integer-keyed timer holder, but keyed by a Long id, with isRunned starting
 * false.
 */
package com.weltetia.ysandroid.types;

import java.util.Timer;
import java.util.TimerTask;

public class TimerWithIdLong {
    public Timer timer;
    public TimerTask task;
    public Long id;
    public boolean isRunned;


    public TimerWithIdLong(Timer timer, Long id, TimerTask task) {
        this.id = id;
        this.timer = timer;
        this.task = task;
        this.isRunned = false;
    }
}
