/*
 * Robolectric tests of the ways the app is entered from outside. These cover the four home-screen
 * widgets, VIEW intents with file and content uris, the RECORD_SOUND and GET_CONTENT results, and
 * the media-store entry for a finished recording. A widget click only queues a service start, so
 * deliverServiceStart hands the next queued start to an AudioService that the test holds. Host
 * supplies the devices, the media store and the timing helpers, and Named is a provider whose
 * content has a display name but no file path.
 */
package dje073.android.audiorecorder;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.widget.TextView;
import dje073.android.audioservice.AudioService;
import dje073.android.audiowidget.WidgetAudioBig;
import dje073.android.audiowidget.WidgetAudioMedium;
import dje073.android.audiowidget.WidgetAudioSmall;
import dje073.android.audiowidget.WidgetAudioXSmall;
import java.io.File;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;

/** The home-screen widgets, and the app opened by other apps (VIEW, GET_CONTENT, RECORD_SOUND). */
@RunWith(RobolectricTestRunner.class)
public class EntryTest {

	Application app;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		Host.microphone(8000);
		Host.speaker();
		Host.mediaPlayer();
		Host.mediaStore();
	}

	/** The platform's part: a service start that a widget asked for reaches AudioService. */
	void deliverServiceStart(AudioService service) {
		// Queued starts come back in order, so each call pairs with the widget click just before
		// it.
		Intent start = shadowOf(app).getNextStartedService();
		assertEquals(AudioService.class.getName(), start.getComponent().getClassName());
		// onStartCommand is called directly with flags 0 and start id 9.
		service.onStartCommand(start, 0, 9);
	}

	@Test
	public void widgetsShowReadyAndDriveTheService() throws Exception {
		ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));
		int xsmall = widgets.createWidget(WidgetAudioXSmall.class, R.layout.widgetlayoutxsmall);
		int small = widgets.createWidget(WidgetAudioSmall.class, R.layout.widgetlayoutsmall);
		int medium = widgets.createWidget(WidgetAudioMedium.class, R.layout.widgetlayoutmedium);
		int big = widgets.createWidget(WidgetAudioBig.class, R.layout.widgetlayoutbig);
		for (int id : new int[] {xsmall, small, medium, big})
			assertEquals("Ready", ((TextView) widgets.getViewFor(id).findViewById(R.id.duree)).getText().toString());
		File folder = new File(Host.recForge(), "widget");
		folder.mkdirs();
		// The widget's recording is looked for in the folder that this setting names.
		Host.settings().edit().putString("folder", folder.getPath()).commit();

		AudioService service = Host.service();
		// The big widget's action button starts a recording.
		widgets.getViewFor(big).findViewById(R.id.btnAction).performClick();
		Host.idle(50);
		deliverServiceStart(service);
		assertTrue(Host.waitFor(service::isRecording, 3000));
		Host.run(1200);
		View bigView = widgets.getViewFor(big);
		assertTrue(((TextView) bigView.findViewById(R.id.duree)).getText().toString(), ((TextView) bigView.findViewById(R.id.duree)).getText().toString().startsWith(app.getString(R.string.record)));
		assertEquals(View.VISIBLE, bigView.findViewById(R.id.btnStop).getVisibility());

		// On the small widget the same action button now pauses the recording.
		widgets.getViewFor(small).findViewById(R.id.btnAction).performClick();
		Host.idle(50);
		deliverServiceStart(service);
		assertTrue(service.isPaused());

		widgets.getViewFor(xsmall).findViewById(R.id.btnStop).performClick();
		Host.idle(50);
		deliverServiceStart(service);
		// Stop is pressed on the smallest widget. Finalizing is over once the file name reads
		// "null" and progress reaches 100.
		assertTrue(Host.waitFor(() -> "null".equals(service.getFileName()) && service.getFinalizeProgress() == 100, 10000));
		File[] files = folder.listFiles((d, n) -> n.endsWith(".wav"));
		assertEquals(1, files.length);
		// The WAV must hold more than its 44-byte header plus 22050 bytes.
		assertTrue(files[0].length() > 44 + 22050);

		// The RecForge and Settings buttons open the list activity and the settings activity.
		widgets.getViewFor(medium).findViewById(R.id.btnRecForge).performClick();
		assertEquals(ActivityAudioList.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
		widgets.getViewFor(big).findViewById(R.id.btnSettings).performClick();
		assertEquals(ActivitySettingsAudio.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void viewIntentOpensTheFolderAndPlaysTheFile() throws Exception {
		File wav = Host.wav(new File(Host.recForge(), "shared/in.wav"), 3, 22050, 1);
		ActivityAudioList list = Host.list(new Intent(Intent.ACTION_VIEW, Uri.fromFile(wav)));
		// A file uri shows its parent folder in txtNameFile and starts playing the file.
		assertEquals(wav.getParent(), ((TextView) list.findViewById(R.id.txtNameFile)).getText().toString());
		assertTrue(Host.waitFor(() -> list.isPlaying() && wav.getPath().equals(list.getFileName()), 3000));
		list.btnStop.performClick();
		assertTrue(Host.waitFor(() -> Host.stopped(list), 3000));

		ContentValues row = new ContentValues();
		row.put(MediaStore.MediaColumns.DATA, wav.getPath());
		// A MediaStore row whose DATA is the file's path gives a content uri that must lead to the
		// same file.
		Uri content = app.getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, row);
		ActivityAudioList other = Host.list(new Intent(Intent.ACTION_VIEW, content));
		assertTrue(Host.waitFor(() -> other.isPlaying() && wav.getPath().equals(other.getFileName()), 3000));
		other.btnStop.performClick();
		assertTrue(Host.waitFor(() -> Host.stopped(other), 3000));

		// content with no path is copied into Download under its name, even when it is that very file
		File download = Host.wav(new File(android.os.Environment.getExternalStorageDirectory(), "Download/in.wav"), 1, 22050, 1);
		byte[] bytes = java.nio.file.Files.readAllBytes(download.toPath());
		// Named answers queries for this authority with a display name only, while the stream
		// comes from the registered supplier.
		Robolectric.setupContentProvider(Named.class, "shared");
		Uri shared = Uri.parse("content://shared/1");
		shadowOf(app.getContentResolver()).registerInputStreamSupplier(shared, () -> {
			try {
				return new java.io.FileInputStream(download);
			} catch (java.io.FileNotFoundException e) {
				throw new IllegalStateException(e);
			}
		});
		ActivityAudioList third = Host.list(new Intent(Intent.ACTION_VIEW, shared));
		// Copying the content onto the very file it is read from must leave that file's bytes
		// unchanged.
		assertArrayEquals(bytes, java.nio.file.Files.readAllBytes(download.toPath()));
		assertTrue(Host.waitFor(() -> third.isPlaying() && download.getPath().equals(third.getFileName()), 3000));
		third.btnStop.performClick();
		assertTrue(Host.waitFor(() -> Host.stopped(third), 3000));
	}

	/** A provider that gives its content a display name and no file path. */
	public static class Named extends android.content.ContentProvider {
		public boolean onCreate() { return true; }
		public android.database.Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			// Only a DISPLAY_NAME column comes back, whatever the projection asks for, so no DATA
			// path is offered.
			android.database.MatrixCursor cursor = new android.database.MatrixCursor(new String[] {android.provider.OpenableColumns.DISPLAY_NAME});
			cursor.addRow(new Object[] {"in.wav"});
			return cursor;
		}
		/**
		 * The remaining operations are not used by the test and do nothing.
		 */
		public String getType(Uri uri) { return null; }
		public Uri insert(Uri uri, ContentValues values) { return null; }
		public int delete(Uri uri, String selection, String[] args) { return 0; }
		public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
	}

	@Test
	public void recordSoundAndGetContentReturnTheRecording() throws Exception {
		// For both actions, stopping the recording must finish the activity with RESULT_OK and a
		// content uri.
		for (String action : new String[] {MediaStore.Audio.Media.RECORD_SOUND_ACTION, Intent.ACTION_GET_CONTENT}) {
			ActivityAudioList list = Host.list(new Intent(action));
			list.btnRecord.performClick();
			assertTrue(Host.waitFor(list::isRecording, 3000));
			Host.run(800);
			list.btnStop.performClick();
			assertTrue(Host.waitFor(list::isFinishing, 10000));
			assertEquals(Activity.RESULT_OK, shadowOf(list).getResultCode());
			Uri uri = shadowOf(list).getResultIntent().getData();
			// The uri's last segment is a row id in Host.media, and that row's DATA is the
			// recorded file's path.
			String path = Host.media.rows.get(Long.parseLong(uri.getLastPathSegment())).getAsString(MediaStore.MediaColumns.DATA);
			assertTrue(path, new File(path).length() > 44);
			assertEquals("audio/wav", Host.media.row(path).getAsString(MediaStore.MediaColumns.MIME_TYPE));
			new File(path).delete();
		}
	}

	@Test
	public void aStoppedRecordingIsHandedToTheMediaScanner() throws Exception {
		// Opened through the widget's open action, the list must stay open after the recording,
		// unlike with RECORD_SOUND.
		ActivityAudioList list = Host.list(new Intent(WidgetAudioBig.ACTION_WIDGET_OPEN));
		list.btnRecord.performClick();
		assertTrue(Host.waitFor(list::isRecording, 3000));
		Host.run(800);
		list.btnStop.performClick();
		assertTrue(Host.waitFor(() -> Host.stopped(list), 10000));
		File wav = Host.recForge().listFiles((d, n) -> n.endsWith(".wav"))[0];
		// Waits until the WAV is in the media store with RecForge as its artist.
		assertTrue(Host.waitFor(() -> Host.media.row(wav.getPath()) != null && "RecForge".equals(Host.media.row(wav.getPath()).getAsString("artist")), 5000));
		assertTrue(new File(Host.recForge(), "icon.png").length() > 0);
		// An icon.png written into the folder must be registered as the album art.
		assertEquals(new File(Host.recForge(), "icon.png").getPath(), Host.media.albumArt.get(0).getAsString("_data"));
		assertFalse(list.isFinishing());
	}
}
