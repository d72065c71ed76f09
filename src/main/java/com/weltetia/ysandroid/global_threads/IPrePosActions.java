package com.weltetia.ysandroid.global_threads;

// Callback interface used by the threads in the "global_threads" package.
public interface IPrePosActions<T> {
    /**
     * The order of PostAction and ErrorAction differs between threads, and so does the thread they
     * run on.
     */
    void PreAction();
    void PostAction(T output);
    void ErrorAction(String error);
}
