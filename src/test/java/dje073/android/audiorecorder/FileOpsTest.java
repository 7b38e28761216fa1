package dje073.android.audiorecorder;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.view.KeyEvent;
import android.widget.EditText;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** Browsing, sorting, the file and folder menus, the options menu and the keys of the main screen. */
@RunWith(RobolectricTestRunner.class)
public class FileOpsTest {

	/**
	 * Set in setUp to the RecForge folder under external storage; every fixture and expected path
	 * is built from it.
	 */
	File root;

	@Before
	public void setUp() throws Exception {
		Host.microphone(8000);
		Host.speaker();
		Host.mediaPlayer();
		root = Host.recForge();
		new File(root, "b_dir").mkdirs();
		new File(root, "a_dir").mkdirs();
		// The timestamps make c.wav newest, b.ogg middle and a.wav oldest. The durations (1, 2 and
		// 3 s) give three different sizes. A 1 s mono 22050 Hz file is 44100 data bytes plus a
		// 44-byte header.
		Host.wav(new File(root, "c.wav"), 1, 22050, 1).setLastModified(3000000);
		Host.wav(new File(root, "a.wav"), 3, 22050, 1).setLastModified(1000000);
		Host.encoded(new File(root, "b.ogg"), 2).setLastModified(2000000);
		// x.txt is not audio, and the first test expects only five rows, so the listing leaves it
		// out.
		Files.write(new File(root, "x.txt").toPath(), new byte[] {1});
	}

	/**
	 * Row names in display order, read straight from the list's backing array.
	 */
	static List<String> names(ActivityAudioList list) {
		return list.arbo.stream().map(Arbo::getName).collect(Collectors.toList());
	}

	/**
	 * Clicks every row whose name matches, by its position. If no row matches, nothing is clicked,
	 * and the later assertions are what catch it.
	 */
	static void click(ActivityAudioList list, String name) {
		for (int i = 0; i < list.arbo.size(); i++)
			if (list.arbo.get(i).getName().equals(name))
				list.listViewFiles.performItemClick(null, i, i);
		Host.idle(50);
	}

	/**
	 * The most recent AlertDialog Robolectric has seen; answer relies on it being the name prompt.
	 */
	static AlertDialog dialog() {
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	/**
	 * Types the text into the prompt's EditText01 and presses the positive button. This needs a
	 * dialog that has that field.
	 */
	static void answer(String text) {
		((EditText) dialog().findViewById(R.id.EditText01)).setText(text);
		dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Host.idle(50);
	}

	@Test
	public void listsFoldersThenAudioFilesAndEntersFolders() {
		// Folders come first in name order, then audio files newest first, which is the default
		// order traced from the timestamps in setUp.
		ActivityAudioList list = Host.list(new Intent());
		assertEquals(Arrays.asList("a_dir", "b_dir", "c.wav", "b.ogg", "a.wav"), names(list));
		Arbo a = list.arbo.get(4);
		// a.wav holds 3 s of audio, so 3000 ms comes from its header and data size.
		assertEquals(3000, a.getMsSize());
		assertEquals("22050Hz - 16 bits - Mono", a.getDescription());
		android.view.View row = list.listViewFiles.getAdapter().getView(4, null, list.listViewFiles);
		assertEquals("a.wav", ((android.widget.TextView) row.findViewById(R.id.name)).getText().toString());
		assertEquals(R.drawable.filewav, shadowOf(((android.widget.ImageView) row.findViewById(R.id.img)).getDrawable()).getCreatedFromResId());
		assertTrue(((android.widget.TextView) row.findViewById(R.id.duree)).getText().toString().contains("00:00:03"));
		// b.ogg's duration comes from its decoder, so 2000 ms is only checked to within 100 ms.
		assertEquals(2000, list.arbo.get(3).getMsSize(), 100);

		// Inside the empty a_dir only the parent entry shows, and the folder is saved to settings;
		// going back up restores the five rows.
		click(list, "a_dir");
		assertEquals(Arrays.asList(list.getString(R.string.parent_directory)), names(list));
		assertEquals(new File(root, "a_dir").getPath(), Host.settings().getString("folder", ""));
		click(list, list.getString(R.string.parent_directory));
		assertEquals(5, list.arbo.size());
	}

	@Test
	public void folderLimitBoundsBrowsing() {
		// With the default limit the root has no parent entry, and asking for root's parent leaves
		// the saved folder at root.
		ActivityAudioList list = Host.list(new Intent());
		assertFalse(names(list).contains(list.getString(R.string.parent_directory)));
		list.createList(root.getParent());
		assertEquals(root.getPath(), Host.settings().getString("folder", ""));

		// With limittosdcard at 3, the parent entry above root leads to external storage, where
		// RecForge itself is listed.
		Host.settings().edit().putInt("limittosdcard", 3).commit();
		list.createList(root.getPath());
		click(list, list.getString(R.string.parent_directory));
		assertEquals(Environment.getExternalStorageDirectory().getPath(), Host.settings().getString("folder", ""));
		assertTrue(names(list).contains("RecForge"));
	}

	@Test
	public void sortSpinnersOrderTheListAndSurviveARestart() {
		ActivityAudioList list = Host.list(new Intent());
		// subList(2, 5) skips the two folders. Order position 0 gives a, b, c and position 1
		// reverses it to c, b, a.
		list.mSpinnerOrder.setSelection(0);
		Host.idle(50);
		assertEquals(Arrays.asList("a.wav", "b.ogg", "c.wav"), names(list).subList(2, 5));
		list.mSpinnerOrderAttr.setSelection(1);
		Host.idle(50);
		assertEquals(Arrays.asList("a.wav", "b.ogg", "c.wav"), names(list).subList(2, 5));
		list.mSpinnerOrder.setSelection(1);
		Host.idle(50);
		assertEquals(Arrays.asList("c.wav", "b.ogg", "a.wav"), names(list).subList(2, 5));
		list.mSpinnerOrderAttr.setSelection(2);
		Host.idle(50);
		// With attribute position 2 and order position 1, byte sizes must not increase down the
		// list.
		long[] sizes = list.arbo.subList(2, 5).stream().mapToLong(Arbo::getByteSize).toArray();
		assertTrue(sizes[0] >= sizes[1] && sizes[1] >= sizes[2]);

		// A new screen comes back with the same spinner positions and the same order, so both
		// choices are persisted.
		ActivityAudioList again = Host.list(new Intent());
		assertEquals(2, again.mSpinnerOrderAttr.getSelectedItemPosition());
		assertEquals(1, again.mSpinnerOrder.getSelectedItemPosition());
		assertEquals(names(list), names(again));
	}

	@Test
	public void recordAtEndGrowsTheFileKeepingItsAudio() throws Exception {
		File c = new File(root, "c.wav");
		byte[] before = Files.readAllBytes(c.toPath());
		ActivityAudioList list = Host.list(new Intent());
		Host.longPress(list, c);
		Host.choose(list.getString(R.string.record_at_end));
		assertTrue(Host.waitFor(list::isRecording, 3000));
		Host.run(1000);
		list.btnStop.performClick();
		assertTrue(Host.waitFor(() -> Host.stopped(list), 10000));
		byte[] after = Files.readAllBytes(c.toPath());
		// About one second of recording at 22050 Hz mono 16-bit is some 44100 bytes, so more than
		// 22050 extra bytes leaves room for timing slack.
		assertTrue(after.length > before.length + 22050);
		// Offset 44 skips the header; the old samples must still sit at the front of the grown
		// file.
		assertArrayEquals(Arrays.copyOfRange(before, 44, before.length), Arrays.copyOfRange(after, 44, before.length));
		// The data size at header offset 40 must be rewritten to the new length minus the 44-byte
		// header.
		assertEquals(after.length - 44, java.nio.ByteBuffer.wrap(after).order(java.nio.ByteOrder.LITTLE_ENDIAN).getInt(40));
	}

	@Test
	public void renameCopyCutPasteAndDeleteFromTheFileMenu() throws Exception {
		File c = new File(root, "c.wav");
		// A ".recforge" file beside c.wav must follow it through rename and delete.
		Files.write(new File(root, "c.wav.recforge").toPath(), new byte[8]);
		Host.settings().edit().putString("lastfile", c.getPath()).commit();
		ActivityAudioList list = Host.list(new Intent());
		Host.longPress(list, c);
		Host.choose(list.getString(R.string.edit));
		Host.choose(list.getString(R.string.rename));
		// "a" clashes with the existing a.wav and "none/d" points into a missing folder, so both
		// leave c.wav and lastfile unchanged.
		answer("a");
		assertTrue(c.exists());
		answer("none/d");
		assertTrue(c.exists());
		assertEquals(c.getPath(), Host.settings().getString("lastfile", ""));
		// A plain new name renames the file and its side file and refreshes the list; the .wav
		// extension is kept.
		answer("d");
		File d = new File(root, "d.wav");
		assertTrue(d.exists() && !c.exists());
		assertTrue(new File(root, "d.wav.recforge").exists());
		assertTrue(names(list).contains("d.wav"));

		Host.longPress(list, d);
		Host.choose(list.getString(R.string.edit));
		Host.choose(list.getString(R.string.copy));
		Host.longPress(list, new File(root, "a_dir"));
		// Paste shows how many entries are on the clipboard, here "(1)".
		Host.choose(list.getString(R.string.paste) + " (1)");
		assertTrue(Host.waitFor(() -> new File(root, "a_dir/d.wav").length() == d.length(), 5000));
		assertTrue(d.exists());

		File a = new File(root, "a.wav");
		Host.longPress(list, a);
		Host.choose(list.getString(R.string.edit));
		Host.choose(list.getString(R.string.cut));
		Host.longPress(list, new File(root, "b_dir"));
		// choose matches by prefix, so "paste" also picks an entry labelled with a count.
		Host.choose(list.getString(R.string.paste));
		assertTrue(Host.waitFor(() -> new File(root, "b_dir/a.wav").exists() && !a.exists(), 5000));
		// The move ends on another thread, so the extra idle lets the list refresh before the row
		// check.
		Host.idle(100);
		assertFalse(names(list).contains("a.wav"));

		Host.longPress(list, d);
		Host.choose(list.getString(R.string.edit));
		Host.choose(list.getString(R.string.delete));
		assertFalse(d.exists());
		assertFalse(new File(root, "d.wav.recforge").exists());
		assertFalse(names(list).contains("d.wav"));
	}

	@Test
	public void editListCopiesAndDeletesTheCheckedFiles() throws Exception {
		ActivityAudioList list = Host.list(new Intent());
		list.chkEditList.performClick();
		assertTrue(Host.settings().getBoolean("editlist", false));
		click(list, "a.wav");
		click(list, "c.wav");
		assertFalse(list.isPlaying());
		Host.longPress(list, new File(root, "a.wav"));
		// With two rows checked, the menu acts on both, labelled "(2)"; b.ogg was not checked and
		// survives the delete.
		Host.choose(list.getString(R.string.copy) + " (2)");
		Host.longPress(list, new File(root, "b_dir"));
		Host.choose(list.getString(R.string.paste) + " (2)");
		assertTrue(Host.waitFor(() -> new File(root, "b_dir/a.wav").exists() && new File(root, "b_dir/c.wav").exists(), 5000));
		Host.longPress(list, new File(root, "a.wav"));
		Host.choose(list.getString(R.string.delete) + " (2)");
		assertTrue(Host.waitFor(() -> !new File(root, "a.wav").exists() && !new File(root, "c.wav").exists(), 5000));
		assertTrue(new File(root, "b.ogg").exists());
	}

	@Test
	public void folderMenuHidesShowsAndDeletesFolders() throws Exception {
		ActivityAudioList list = Host.list(new Intent());
		File dir = new File(root, "b_dir");
		Host.wav(new File(dir, "e.wav"), 1, 22050, 1);
		Host.longPress(list, dir);
		Host.choose(list.getString(R.string.mediascanner_hide));
		assertTrue(Host.waitFor(() -> new File(dir, ".nomedia").exists(), 5000));
		Host.longPress(list, dir);
		Host.choose(list.getString(R.string.mediascanner_show));
		assertTrue(Host.waitFor(() -> !new File(dir, ".nomedia").exists() && Host.media.row(new File(dir, "e.wav").getPath()) != null, 5000));
		assertTrue(Host.waitFor(() -> "RecForge".equals(Host.media.row(new File(dir, "e.wav").getPath()).getAsString("artist")), 5000));

		// b_dir still holds e.wav, so deleting it leaves it in place, while the empty a_dir is
		// removed and leaves the list.
		Host.longPress(list, dir);
		Host.choose(list.getString(R.string.delete));
		assertTrue(dir.exists());
		assertFalse(new File(dir, ".nomedia").exists());
		Host.longPress(list, new File(root, "a_dir"));
		Host.choose(list.getString(R.string.delete));
		assertFalse(new File(root, "a_dir").exists());
		assertFalse(names(list).contains("a_dir"));
	}

	@Test
	public void optionsMenuNewFolderSuspendAndQuit() {
		ActivityAudioList list = Host.list(new Intent());
		shadowOf(list).clickMenuItem(R.id.folder);
		// An empty name creates nothing, so the row count stays at five.
		answer("");
		assertEquals(5, list.arbo.size());
		shadowOf(list).clickMenuItem(R.id.folder);
		answer("new");
		assertTrue(new File(root, "new").isDirectory());
		// "new" sorts after a_dir and b_dir, which puts it at index 2.
		assertEquals("new", list.arbo.get(2).getName());

		// Suspend closes the screen and leaves AudioService running; quit closes it and stops the
		// service.
		shadowOf(list).clickMenuItem(R.id.suspend);
		assertTrue(list.isFinishing());
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService());

		ActivityAudioList again = Host.list(new Intent());
		shadowOf(again).clickMenuItem(R.id.quit);
		assertTrue(again.isFinishing());
		assertEquals(dje073.android.audioservice.AudioService.class.getName(), shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService().getComponent().getClassName());
	}

	/**
	 * A press and release at the same x, 50 ms apart, at height 10, then an idle so the tap's
	 * effects run.
	 */
	static void tap(android.view.View view, float x) {
		long t = android.os.SystemClock.uptimeMillis();
		view.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_DOWN, x, 10, 0));
		view.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 50, android.view.MotionEvent.ACTION_UP, x, 10, 0));
		Host.idle(50);
	}

	@Test
	public void waveformPanelZoomsSeeksRenamesAndShares() {
		ActivityAudioList list = Host.wave(new File(root, "a.wav"));
		// Host.wave has already waited for the panel, but the zoom buttons may appear later, so
		// the test waits again.
		assertTrue(Host.waitFor(() -> !list.bListVisible && list.findViewById(R.id.btnZoomIn).getVisibility() == android.view.View.VISIBLE, 5000));
		int zoom = list.mWaveformView.getZoomLevel();
		list.findViewById(R.id.btnZoomIn).performClick();
		// Zoom in lowers the level by one; two zoom-outs then leave it one above the start.
		assertEquals(zoom - 1, list.mWaveformView.getZoomLevel());
		list.findViewById(R.id.btnZoomOut).performClick();
		list.findViewById(R.id.btnZoomOut).performClick();
		assertEquals(zoom + 1, list.mWaveformView.getZoomLevel());

		// the screen draws the waveform before the user taps it
		list.mWaveformView.draw(new android.graphics.Canvas(android.graphics.Bitmap.createBitmap(list.mWaveformView.getWidth(), list.mWaveformView.getHeight(), android.graphics.Bitmap.Config.ARGB_8888)));
		// Scans right for the first pixel at 1500 ms or later. That is half of a.wav's 3000 ms, so
		// the seek bar lands near 50.
		int x = 0;
		while (x < list.mWaveformView.getWidth() && list.mWaveformView.screenPixelsToMillisecs(x) < 1500)
			x++;
		tap(list.mWaveformView, x);
		assertEquals(50, list.sbFile.getProgress(), 3);

		list.mShare.performClick();
		Host.choose(list.getString(R.string.send));
		Intent chooser = shadowOf(list).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(android.net.Uri.fromFile(new File(root, "a.wav")), send.getParcelableExtra(Intent.EXTRA_STREAM));

		// Once a package named com.dropbox.android is installed, its menu entry starts an explicit
		// intent to it. The other entry opens a market link.
		android.content.pm.PackageInfo dropbox = new android.content.pm.PackageInfo();
		dropbox.packageName = "com.dropbox.android";
		shadowOf(list.getPackageManager()).installPackage(dropbox);
		list.mShare.performClick();
		Host.choose(list.getString(R.string.send_dropbox));
		Intent explicit = shadowOf(list).getNextStartedActivity();
		assertEquals("com.dropbox.android", explicit.getComponent().getPackageName());
		list.mShare.performClick();
		Host.choose(list.getString(R.string.install_box));
		assertEquals("market://details?id=com.box.android", shadowOf(list).getNextStartedActivity().getDataString());

		// Renaming from the name button keeps the extension and updates both lastfile and the
		// label.
		list.mNameWav.performClick();
		answer("renamed");
		assertTrue(new File(root, "renamed.wav").exists());
		assertEquals(new File(root, "renamed.wav").getPath(), Host.settings().getString("lastfile", ""));
		assertEquals("renamed.wav", list.mNameWav.getText().toString());
	}

	/**
	 * A full press of the back key, down then up, through normal key dispatch.
	 */
	static void back(android.app.Activity activity) {
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
	}

	@Test
	public void keysPauseRecordStopAndGoBack() {
		ActivityAudioList list = Host.list(new Intent());
		// ENTER starts recording, SPACE toggles pause both ways, and ENTER again stops it and
		// waits for the file to be finished.
		list.onKeyDown(KeyEvent.KEYCODE_ENTER, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
		assertTrue(Host.waitFor(list::isRecording, 3000));
		list.onKeyDown(KeyEvent.KEYCODE_SPACE, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_SPACE));
		assertTrue(list.isPaused());
		list.onKeyDown(KeyEvent.KEYCODE_SPACE, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_SPACE));
		assertFalse(list.isPaused());
		list.onKeyDown(KeyEvent.KEYCODE_ENTER, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
		assertTrue(Host.waitFor(() -> Host.stopped(list), 10000));

		// With backbuttonspecial at 1, back first leaves a_dir for root and only the second back
		// closes the screen.
		Host.settings().edit().putInt("backbuttonspecial", 1).commit();
		click(list, "a_dir");
		back(list);
		assertEquals(root.getPath(), Host.settings().getString("folder", ""));
		assertFalse(list.isFinishing());
		back(list);
		assertTrue(list.isFinishing());

		// With it at 0, back closes the screen at once and stops the service.
		Host.settings().edit().putInt("backbuttonspecial", 0).commit();
		ActivityAudioList plain = Host.list(new Intent());
		back(plain);
		assertTrue(plain.isFinishing());
		assertNotNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService());
	}

	@Test
	public void pasteReplacesAFileOfTheSameNameInTheDestination() throws Exception {
		// A 0.5 s b_dir/a.wav is in the way. The paste must overwrite it with the 3 s a.wav, so
		// its length changes once the copy is done.
		File old = Host.wav(new File(root, "b_dir/a.wav"), 0.5, 22050, 1);
		ActivityAudioList list = Host.list(new Intent());
		File a = new File(root, "a.wav");
		Host.longPress(list, a);
		Host.choose(list.getString(R.string.edit));
		Host.choose(list.getString(R.string.copy));
		Host.longPress(list, new File(root, "b_dir"));
		Host.choose(list.getString(R.string.paste));
		assertTrue(Host.waitFor(() -> old.length() == a.length(), 5000));
		assertArrayEquals(Files.readAllBytes(a.toPath()), Files.readAllBytes(old.toPath()));
	}

	@Test
	public void aBeginPastTheEndDragsTheEndAndLeavesNoSelection() {
		ActivityAudioList list = Host.wave(new File(root, "a.wav"));
		// The end is marked at 25 % (0.75 s of 3 s) and the begin at 50 % (1.5 s). A begin past
		// the end pulls the end to it, and both show "00:00:01".
		RecordingTest.drag(list.sbFile, 25);
		list.mSelectionEnd.performClick();
		RecordingTest.drag(list.sbFile, 50);
		list.mSelectionBegin.performClick();
		assertEquals("00:00:01", list.mTxtSelectionBegin.getText().toString());
		assertEquals(list.mTxtSelectionBegin.getText().toString(), list.mTxtSelectionEnd.getText().toString());
		assertEquals(list.getBeginSelectionPositionMs(), list.getEndSelectionPositionMs());
		// Saving an empty selection shows the no-selection message and hides the name field.
		list.mSaveEdition.performClick();
		assertEquals(android.view.View.GONE, dialog().findViewById(R.id.EditText01).getVisibility());
		assertEquals(list.getString(R.string.no_selection), ((android.widget.TextView) dialog().findViewById(R.id.TextView01)).getText().toString());
	}
}
