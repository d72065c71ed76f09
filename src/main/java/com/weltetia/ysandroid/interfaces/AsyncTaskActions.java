/*
 * Callback pair: one hook before the work starts, one that receives its result.
 */
package com.weltetia.ysandroid.interfaces;

public interface AsyncTaskActions<TaskResult>{
    void PreAction();
    void PostAction(TaskResult result);
}
