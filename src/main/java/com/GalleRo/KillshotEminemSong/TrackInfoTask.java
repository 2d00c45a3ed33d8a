package com.GalleRo.KillshotEminemSong;

import android.os.AsyncTask;

/**
 * A track-info fetch. The audio screen keeps the running one so that cancelling the progress
 * dialog, or leaving the screen, cancels it; a cancelled task calls back no one.
 */
abstract class TrackInfoTask<Params, Result> extends AsyncTask<Params, Void, Result> {
}
