/*
 * Deletes a file on an AsyncTask background thread and reports File.delete's result to the
 * callback on the main thread. Only the first path is used, and the callback must not be null.
 */
package com.Syvevio.Sounds.Notification.Effects.Music.Ringtones;

import android.os.AsyncTask;

import java.io.File;

public class FileDeleteTask extends AsyncTask<String, Void, Boolean>
{
	public interface FileDeleteCallback
	{
		void onComplete(boolean success);
	}

	private final FileDeleteCallback callback;

	public FileDeleteTask(FileDeleteCallback callback)
	{
		this.callback = callback;
	}

	@Override
	protected final Boolean doInBackground(String... paths)
	{
		return new File(paths[0]).delete();
	}

	@Override
	protected final void onPostExecute(Boolean success)
	{
		callback.onComplete(success);
	}
}
