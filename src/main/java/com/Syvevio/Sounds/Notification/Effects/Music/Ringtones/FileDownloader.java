/*
 * Downloads a URL to a local path as a background IntentService and reports each step by local
 * broadcast: DOWNLOADING first, then PROGRESS for each chunk, then DOWNLOADED. It sends ERROR with
 * a message instead when the MIME type is rejected or any I/O fails. Every broadcast copies all of
 * the request's extras, so listeners can match it to the request.
 */
package com.Syvevio.Sounds.Notification.Effects.Music.Ringtones;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;

public class FileDownloader extends IntentService
{
	public FileDownloader()
	{
		super(FileDownloader.class.getSimpleName());
	}

	@Override
	protected final void onHandleIntent(Intent intent)
	{
		broadcast(intent, new Intent("com.Syvevio.Sounds.Notification.Effects.Music.Ringtones.FileDownloader.broadcast.DOWNLOADING"));
		try
		{
			URLConnection connection = new URL(intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI)).openConnection();
			String accept = intent.getStringExtra("com.Syvevio.Sounds.Notification.Effects.Music.Ringtones.extra.ACCEPT_HEADER");
			// The header must be set before getContentType, which opens the connection;
			// URLConnection refuses request properties once connected.
			if (accept != null)
				connection.setRequestProperty("Accept", accept);
			String mimeType = connection.getContentType();
			// Drops parameters, so "audio/mpeg; charset=x" is matched as "audio/mpeg"; a missing
			// type becomes an empty string.
			mimeType = mimeType != null ? mimeType.split(";")[0].trim() : "";
			ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra("com.Syvevio.Sounds.Notification.Effects.Music.Ringtones.extra.UNACCEPTABLE_MIME_TYPES");
			if (unacceptableMimeTypes != null && unacceptableMimeTypes.contains(mimeType))
			{
				broadcastError(intent, "Unacceptable MIME type " + mimeType);
				return;
			}
			// Is -1 when the server sends no length, and is forwarded as is in TOTAL_BYTES.
			final long contentLength = connection.getContentLengthLong();
			long bytesRead = 0;
			try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(intent.getStringExtra(AudioCacheService.EXTRA_TO_PATH)))
			{
				byte[] buffer = new byte[8192];
				// Reads until end of stream and sends one PROGRESS per chunk; a 20000-byte body
				// gives at least three chunks of at most 8192 bytes.
				for (int n = in.read(buffer); n >= 0; n = in.read(buffer))
				{
					out.write(buffer, 0, n);
					bytesRead += n;
					Intent progress = new Intent("com.Syvevio.Sounds.Notification.Effects.Music.Ringtones.FileDownloader.broadcast.PROGRESS");
					progress.putExtra("com.Syvevio.Sounds.Notification.Effects.Music.Ringtones.extra.PROGRESS_BYTES", bytesRead);
					progress.putExtra("com.Syvevio.Sounds.Notification.Effects.Music.Ringtones.extra.TOTAL_BYTES", contentLength);
					broadcast(intent, progress);
				}
			}
		}
		catch (IOException e)
		{
			broadcastError(intent, e.getMessage());
			return;
		}
		broadcast(intent, new Intent("com.Syvevio.Sounds.Notification.Effects.Music.Ringtones.FileDownloader.broadcast.DOWNLOADED"));
	}

	private void broadcastError(Intent intent, String errorMessage)
	{
		Intent i = new Intent("com.Syvevio.Sounds.Notification.Effects.Music.Ringtones.FileDownloader.broadcast.ERROR");
		i.putExtra(AudioCacheService.EXTRA_ERROR_MESSAGE, errorMessage);
		broadcast(intent, i);
	}

	private void broadcast(Intent intent, Intent i)
	{
		i.addCategory(Intent.CATEGORY_DEFAULT);
		// Request extras are copied last, so a request extra that shares a key with one of the
		// broadcast's own extras replaces it.
		i.putExtras(intent);
		LocalBroadcastManager.getInstance(this).sendBroadcast(i);
	}
}
