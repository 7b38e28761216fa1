/*
 * Stands in for the platform's media store under the "media" authority, keeping rows in memory.
 * Inserts get increasing ids; query, update and delete all find their rows through select, by id
 * in the URI, by the path in args[0] or else all rows. call handles "scan_file" by adding or
 * finding the row of an existing file. Tests inspect results through row(path).
 */
package dje073.android.audiorecorder;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Host part: the platform's media store and scanner ("media" authority), which Robolectric does
 * not have. Rows live in memory; scanning a file adds its row.
 */
public class MediaStoreHost extends ContentProvider {

	/**
	 * Sorted by id, and ids only grow, so queries list rows in insertion order.
	 */
	public final Map<Long, ContentValues> rows = new TreeMap<>();
	public final List<ContentValues> albumArt = new ArrayList<>();
	/**
	 * The next row id. It starts at 1 and is never reused, even after a delete.
	 */
	private long next = 1;

	@Override
	public boolean onCreate() {
		return true;
	}

	/** The row of the file at path, or null. */
	public ContentValues row(String path) {
		// A linear search on the DATA column; the first row with that path is returned.
		for (ContentValues v : rows.values())
			if (path.equals(v.getAsString(MediaStore.MediaColumns.DATA)))
				return v;
		return null;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		// Album-art inserts are kept apart from the audio rows and given no id.
		if (uri.getPath().endsWith("albumart")) {
			albumArt.add(new ContentValues(values));
			return uri;
		}
		long id = next++;
		ContentValues row = new ContentValues(values);
		row.put(MediaStore.MediaColumns._ID, id);
		rows.put(id, row);
		// Every new row's URI is built on the external audio URI, whatever URI the caller used.
		return ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, id);
	}

	private List<ContentValues> select(Uri uri, String selection, String[] args) {
		List<ContentValues> found = new ArrayList<>();
		String last = uri.getLastPathSegment();
		// A numeric last segment selects by id. Otherwise, any selection with args is read as a
		// path lookup on args[0], whatever the selection text says.
		if (last != null && last.matches("\\d+")) {
			if (rows.containsKey(Long.parseLong(last)))
				found.add(rows.get(Long.parseLong(last)));
		} else if (selection != null && args != null) {
			ContentValues v = row(args[0]);
			if (v != null)
				found.add(v);
		} else {
			found.addAll(rows.values());
		}
		return found;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
		if (projection == null)
			projection = new String[] {MediaStore.MediaColumns._ID, MediaStore.MediaColumns.DATA};
		MatrixCursor cursor = new MatrixCursor(projection);
		for (ContentValues v : select(uri, selection, args)) {
			Object[] values = new Object[projection.length];
			for (int i = 0; i < projection.length; i++)
				values[i] = v.containsKey(projection[i]) ? v.get(projection[i]) : (projection[i].endsWith("_id") ? Long.valueOf(0) : null);
			cursor.addRow(values);
		}
		return cursor;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] args) {
		List<ContentValues> found = select(uri, selection, args);
		for (ContentValues v : found)
			v.putAll(values);
		return found.size();
	}

	@Override
	public int delete(Uri uri, String selection, String[] args) {
		List<ContentValues> found = select(uri, selection, args);
		rows.values().removeAll(found);
		return found.size();
	}

	@Override
	public Bundle call(String method, String arg, Bundle extras) {
		Bundle out = new Bundle();
		// Only an existing regular file is scanned; otherwise the result bundle is empty.
		if ("scan_file".equals(method) && new File(arg).isFile()) {
			// A file that already has a row keeps it, so scanning the same path twice adds no
			// duplicate.
			ContentValues values = row(arg);
			Uri uri;
			if (values == null) {
				values = new ContentValues();
				values.put(MediaStore.MediaColumns.DATA, arg);
				values.put(MediaStore.MediaColumns.TITLE, new File(arg).getName());
				uri = insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
			} else {
				uri = ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values.getAsLong(MediaStore.MediaColumns._ID));
			}
			out.putParcelable(Intent.EXTRA_STREAM, uri);
		}
		return out;
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}
}
