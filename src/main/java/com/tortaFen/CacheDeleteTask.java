package com.tortaFen;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the given paths in the background; the callback learns whether every file went.
 */
public class CacheDeleteTask extends AsyncTask<String, Void, Boolean>
{
	public interface DeleteCallback
	{
		void onComplete(boolean result);
	}

	private final DeleteCallback callback;

	public CacheDeleteTask(DeleteCallback callback)
	{
		this.callback = callback;
	}

	@Override
	protected Boolean doInBackground(String... paths)
	{
		boolean deleted = true;
		for(String path : paths) {
			// &= rather than a short-circuit form, so every path is tried after a failure. A
			// missing file counts as not deleted, and no paths gives true.
			deleted &= new File(path).delete();
		}
		return deleted;
	}

	@Override
	protected void onPostExecute(Boolean result)
	{
		if(callback != null) {
			callback.onComplete(result);
		}
	}
}
