package com.mivorio.dev137436.app218649;

/** A running track-info lookup that the screen can cancel (AsyncTask.cancel implements it). */
public interface TrackInfoTask {
    boolean cancel(boolean mayInterruptIfRunning);
}
