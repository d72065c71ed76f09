package com.weltetia.ysandroid;

import java.util.ArrayList;
import java.util.concurrent.ExecutionException;

/**
 * A list that doubles as a FIFO queue and tells one subscribed notifier about added and removed
 * items. Adding notifies itemAdd, removing notifies itemRemoved.
 */
public class YsList<T> {

    public interface IListNotifier<T> {
        boolean itemAdd(T item) throws ExecutionException, InterruptedException;

        void itemChanged(T item);

        void itemRemoved(T item);
    }

    private final ArrayList<T> data = new ArrayList<>();
    private IListNotifier<T> notifier = null;

    /**
     * One notifier at a time; null removes it.
     */
    public void subscribe(IListNotifier<T> notifier) {
        this.notifier = notifier;
    }

    public boolean add(T item) throws ExecutionException, InterruptedException {
        synchronized (data) {
            data.add(item);
        }
        IListNotifier<T> n = notifier;
        return n == null || n.itemAdd(item);
    }

    public boolean enqueue(T item) throws ExecutionException, InterruptedException {
        return add(item);
    }

    /**
     * Takes the oldest item, or null when the list is empty.
     */
    public T dequeue() {
        synchronized (data) {
            return data.isEmpty() ? null : data.remove(0);
        }
    }

    public boolean remove(T item) {
        boolean removed;
        synchronized (data) {
            removed = data.remove(item);
        }
        IListNotifier<T> n = notifier;
        if (removed && n != null)
            n.itemRemoved(item);
        return removed;
    }

    public void clear() {
        synchronized (data) {
            data.clear();
        }
    }

    public int size() {
        synchronized (data) {
            return data.size();
        }
    }

    public T get(int index) {
        synchronized (data) {
            return data.get(index);
        }
    }

    public ArrayList<T> getData() {
        return data;
    }
}
