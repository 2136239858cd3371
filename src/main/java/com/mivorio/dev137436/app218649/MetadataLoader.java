/*
 * Reads tag metadata from an asset file descriptor on a background thread and passes the resulting
 * TrackInfo to an InfoCallback. doInBackground delegates to extractMetadata, and onPostExecute
 * delivers the result only while the task is not cancelled and still holds a callback.
 */
package com.mivorio.dev137436.app218649;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

public final class MetadataLoader extends AsyncTask<AssetFileDescriptor, Void, TrackInfo> implements
		TrackInfoTask {
	private InfoCallback callback;

	public MetadataLoader(InfoCallback cb) {
		callback = cb;
	}

	@Override
	protected TrackInfo doInBackground(AssetFileDescriptor... file) {
		return extractMetadata(file);
	}

	@Override
	protected void onCancelled() {
		// Clearing the callback keeps a cancelled task from calling back into its owner.
		callback = null;
	}

	@Override
	protected void onPostExecute(TrackInfo track) {
		if (!isCancelled() && callback != null) {
			callback.onTrackInfoLoaded(track);
		}
	}

	private static TrackInfo extractMetadata(AssetFileDescriptor... file) {
		final MediaMetadataRetriever metaRetriver = new MediaMetadataRetriever();
		// Only the first descriptor is read; a null one yields an empty TrackInfo.
		if (null != file[0]) {
			try {
				final AssetFileDescriptor afd = file[0];
				metaRetriver.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
				// The artist falls back to the album artist when the artist tag is missing.
				return new TrackInfo.Builder().title(
						metaRetriver.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE)).artist(
						metaRetriver.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST) != null ? metaRetriver
								.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST)
								: metaRetriver.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUMARTIST))
						.album(metaRetriver.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM)).year(
								metaRetriver.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR))
						.duration(metaRetriver.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)).genre(
								metaRetriver.extractMetadata(MediaMetadataRetriever.METADATA_KEY_GENRE)).build();
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			} catch (RuntimeException e) {
				e.printStackTrace();
			} finally {
				try {
					metaRetriver.release();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		// Reached on a null descriptor or a failed read, so callers get an empty TrackInfo instead
		// of null.
		return TrackInfo.empty();
	}
}
