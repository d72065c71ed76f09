/*
 * Bundles a Timer, its scheduled TimerTask and an Integer id, with a mutable isRunned flag that
 * starts false.
 */
package com.weltetia.ysandroid.types;

import java.util.Timer;
import java.util.TimerTask;

public class TimerWithId {
    public Timer timer;
    public TimerTask task;
    public Integer id;
    public boolean isRunned;


    public TimerWithId(Timer timer, Integer id, TimerTask task) {
        this.id = id;
        this.timer = timer;
        this.task = task;
        this.isRunned = false;
    }
}
