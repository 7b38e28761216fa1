/*
 * Builds the splash, help, about and settings screens with Robolectric. It checks what they draw
 * through the skin, what they save to Host.settings and which screen they start next. The helpers
 * row and value find a settings row by its ParamSettings id rather than its position, and
 * Host.choose picks an entry in the dialog the row opens. Some tests then open ActivityAudioList
 * to see a saved setting take effect.
 */
package dje073.android.audiorecorder;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** The splash, help, about and settings screens, and the skin they draw through. */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

	/** Clicks the settings row with the given id, as ActivitySettings and ActivitySettingsAudio number them. */
	static void row(Activity screen, int id) {
		ListView rows = (ListView) screen.findViewById(R.id.listviewSettings);
		Host.idle(50);
		for (int i = 0; i < rows.getCount(); i++)
			if (((ParamSettings) rows.getItemAtPosition(i)).id_ == id) {
				// Scrolling to the row first gives it a child view, since only visible rows have
				// views. That child is found by its offset from the first visible position.
				rows.setSelection(i);
				Host.idle(50);
				rows.performItemClick(rows.getChildAt(i - rows.getFirstVisiblePosition()), i, i);
				Host.idle(50);
				return;
			}
		// Fails the test when no row carries the id.
		throw new AssertionError("no row " + id);
	}

	/**
	 * Returns the value text the row shows, found by id the same way as row.
	 */
	static String value(Activity screen, int id) {
		ListView rows = (ListView) screen.findViewById(R.id.listviewSettings);
		for (int i = 0; i < rows.getCount(); i++)
			if (((ParamSettings) rows.getItemAtPosition(i)).id_ == id)
				return ((ParamSettings) rows.getItemAtPosition(i)).Valeur_;
		throw new AssertionError("no row " + id);
	}

	/**
	 * The resource id Robolectric recorded the image's drawable as created from, which tells which
	 * skin resource was used.
	 */
	static int createdFrom(ImageView view) {
		return shadowOf(view.getDrawable()).getCreatedFromResId();
	}

	@Test
	public void splashDrawsThroughTheSkinAndHandsOverToTheList() {
		ActivitySplash splash = Robolectric.buildActivity(ActivitySplash.class).setup().get();
		// The splash image comes from the skin, and the RecForge folder exists before the
		// hand-over. Nothing starts until 500 ms have passed; then the list starts and the splash
		// finishes.
		assertEquals(R.drawable.bigrecord, createdFrom((ImageView) splash.findViewById(R.id.imgSplash)));
		assertTrue(Host.recForge().isDirectory());
		assertNull(shadowOf(splash).getNextStartedActivity());
		Host.idle(500);
		assertEquals(ActivityAudioList.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
		assertTrue(splash.isFinishing());

		// The list's buttons and the wave color also come from the app's own resources.
		ActivityAudioList list = Host.list(new Intent());
		assertEquals(R.drawable.record, createdFrom(list.btnRecord));
		assertEquals(R.drawable.play, createdFrom(list.btnAction));
		assertEquals(RuntimeEnvironment.getApplication().getColor(R.color.WaveSelected), ((ApplicationAudioRecorder) list.getApplication()).skinManager.GetSkinColor(R.color.WaveSelected));
	}

	@Test
	public void cpuMeterDrawsItsHeapLabelInsideTheView() {
		ViewCPU cpu = new ViewCPU(RuntimeEnvironment.getApplication(), null);
		// Lays the meter out at 60 × 279 pixels so it draws at a fixed size.
		cpu.measure(android.view.View.MeasureSpec.makeMeasureSpec(60, android.view.View.MeasureSpec.EXACTLY), android.view.View.MeasureSpec.makeMeasureSpec(279, android.view.View.MeasureSpec.EXACTLY));
		cpu.layout(0, 0, 60, 279);
		cpu.setCpu(42, 2048);
		float[] labelY = {-100};
		// The canvas override records the baseline of the text ending in MB, the heap label. The
		// value stays -100 if that label is never drawn, and a baseline of at least 8 keeps it
		// from being cut off at the top.
		cpu.draw(new android.graphics.Canvas(android.graphics.Bitmap.createBitmap(60, 279, android.graphics.Bitmap.Config.ARGB_8888)) {
			@Override
			public void drawText(String text, float x, float y, android.graphics.Paint paint) {
				if (text.endsWith("MB"))
					labelY[0] = y;
			}
		});
		assertTrue("heap label baseline " + labelY[0], labelY[0] >= 8);
	}

	@Test
	public void settingsChoiceIsSavedShownAndRead() {
		ActivitySettings screen = Robolectric.buildActivity(ActivitySettings.class).setup().get();
		// The settings list has 16 rows. Row 11 saves showwave as 1 for yes and shows the yes
		// string.
		assertEquals(16, ((ListView) screen.findViewById(R.id.listviewSettings)).getCount());
		assertEquals(screen.getString(R.string.no), value(screen, 11));
		row(screen, 11);
		Host.choose(screen.getString(R.string.yes));
		assertEquals(1, Host.settings().getInt("showwave", 0));
		assertEquals(screen.getString(R.string.yes), value(screen, 11));

		// the main screen reads it: recording opens the waveform
		Host.microphone(8000);
		ActivityAudioList list = Host.list(new Intent());
		list.btnRecord.performClick();
		assertTrue(list.bWavVisible);
		list.btnStop.performClick();
		assertTrue(Host.waitFor(() -> Host.stopped(list), 10000));
	}

	@Test
	public void audioSettingsDisableUnsupportedCombinations() {
		// Format 3 is expected to rule out every rate. All choices in the rate dialog are then
		// disabled, and picking 44kHz neither saves nor closes it.
		Host.settings().edit().putInt("format", 3).commit();
		ActivitySettingsAudio screen = Robolectric.buildActivity(ActivitySettingsAudio.class).setup().get();
		row(screen, 2);
		ListView choices = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.listviewparams);
		for (int i = 0; i < choices.getCount(); i++)
			assertFalse(((Param) choices.getItemAtPosition(i)).bEnabled_);
		Host.choose("44kHz");
		assertEquals(22050, Host.settings().getInt("frequence", 22050));
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		ShadowDialog.getLatestDialog().dismiss();

		// Once 16 bits is saved as format 2, 44kHz becomes choosable and shows as the row's value;
		// mp3 saves encoding 2.
		row(screen, 3);
		Host.choose("16 bits");
		assertEquals(2, Host.settings().getInt("format", 0));
		row(screen, 2);
		Host.choose("44kHz");
		assertEquals(44100, Host.settings().getInt("frequence", 0));
		assertEquals("44kHz", value(screen, 2));
		row(screen, 1);
		Host.choose("mp3");
		assertEquals(2, Host.settings().getInt("encoding", 0));

		// ActivitySettings reads them back when the audio screen returns
		ActivitySettings settingsScreen = Robolectric.buildActivity(ActivitySettings.class).setup().get();
		row(settingsScreen, 1);
		// Row 1 starts the audio screen for a result. Delivering RESULT_OK must refresh the row's
		// summary from the saved encoding, rate and bitrate.
		Intent audio = shadowOf(settingsScreen).getNextStartedActivityForResult().intent;
		assertEquals(ActivitySettingsAudio.class.getName(), audio.getComponent().getClassName());
		shadowOf(settingsScreen).receiveResult(audio, Activity.RESULT_OK, null);
		assertTrue(value(settingsScreen, 1), value(settingsScreen, 1).startsWith("Mp3 : 44kHz - 128 kbps - Mono"));
	}

	@Test
	public void languageThemeAndSkinChangesRestartTheScreen() {
		ActivitySettings screen = Robolectric.buildActivity(ActivitySettings.class).setup().get();
		// Row 16 saves theme 2 for Old, then finishes and restarts the same screen, which must
		// carry the light window background.
		row(screen, 16);
		Host.choose("Old");
		assertEquals(2, Host.settings().getInt("theme", 0));
		assertTrue(screen.isFinishing());
		Intent again = shadowOf(screen).getNextStartedActivity();
		assertEquals(ActivitySettings.class.getName(), again.getComponent().getClassName());
		ActivitySettings old = Robolectric.buildActivity(ActivitySettings.class, again).setup().get();
		android.util.TypedValue background = new android.util.TypedValue();
		old.getTheme().resolveAttribute(android.R.attr.windowBackground, background, true);
		assertEquals(old.getColor(android.R.color.background_light), background.data);

		// Row 15 saves language 2 for French and restarts the screen in fr. Language 1 follows the
		// default Locale, here set to pt.
		row(old, 15);
		Host.choose(old.getString(R.string.locale_french));
		assertEquals(2, Host.settings().getInt("localelanguage", 0));
		ActivitySettings french = Robolectric.buildActivity(ActivitySettings.class, shadowOf(old).getNextStartedActivity()).setup().get();
		assertEquals("fr", french.getResources().getConfiguration().locale.getLanguage());
		java.util.Locale.setDefault(new java.util.Locale("pt"));
		Host.settings().edit().putInt("localelanguage", 1).commit();
		ActivitySettings system = Robolectric.buildActivity(ActivitySettings.class).setup().get();
		assertEquals("pt", system.getResources().getConfiguration().locale.getLanguage());

		// An installed package with a label appears in row 17 under that label. Choosing it saves
		// its package name, switches the shared SkinManager and restarts the screen.
		PackageInfo skin = new PackageInfo();
		skin.packageName = "dje073.android.audiorecorder.skin.blue";
		skin.applicationInfo = new ApplicationInfo();
		skin.applicationInfo.packageName = skin.packageName;
		skin.applicationInfo.nonLocalizedLabel = "Blue";
		shadowOf(french.getPackageManager()).installPackage(skin);
		ActivitySettings withSkin = Robolectric.buildActivity(ActivitySettings.class).setup().get();
		row(withSkin, 17);
		Host.choose("Blue");
		assertEquals("dje073.android.audiorecorder.skin.blue", Host.settings().getString("skin", ""));
		assertEquals("dje073.android.audiorecorder.skin.blue", ((ApplicationAudioRecorder) withSkin.getApplication()).skinManager.skinPackageName_);
		assertEquals(ActivitySettings.class.getName(), shadowOf(withSkin).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void helpShowsTheLiteItemsAndOpensItsLinks() {
		ActivityHelp help = Robolectric.buildActivity(ActivityHelp.class).setup().get();
		// The trial items show the 180 figure and item 6 is visible. The FAQ button opens the
		// string resource's link with ACTION_VIEW.
		assertTrue(((TextView) help.findViewById(R.id.itemTrial4)).getText().toString().contains("180"));
		assertEquals(android.view.View.VISIBLE, help.findViewById(R.id.itemTrial6).getVisibility());
		assertEquals(R.drawable.record, createdFrom((ImageView) help.findViewById(R.id.record)));
		help.findViewById(R.id.app_help_faq).performClick();
		Intent faq = shadowOf(help).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, faq.getAction());
		assertEquals(help.getString(R.string.app_contact_facebook_faq), faq.getDataString());
	}

	@Test
	public void menuOpensHelpAboutAndSettings() {
		ActivityAudioList list = Host.list(new Intent());
		// Help and about start plainly, and the about screen shows the app_version string. The
		// settings item starts ActivitySettings for a result.
		shadowOf(list).clickMenuItem(R.id.help);
		assertEquals(ActivityHelp.class.getName(), shadowOf(list).getNextStartedActivity().getComponent().getClassName());
		shadowOf(list).clickMenuItem(R.id.about);
		Intent about = shadowOf(list).getNextStartedActivity();
		assertEquals(ActivityAbout.class.getName(), about.getComponent().getClassName());
		ActivityAbout screen = Robolectric.buildActivity(ActivityAbout.class, about).setup().get();
		assertEquals(screen.getString(R.string.app_version), ((TextView) screen.findViewById(R.id.app_version)).getText().toString());
		shadowOf(list).clickMenuItem(R.id.option);
		assertEquals(ActivitySettings.class.getName(), shadowOf(list).getNextStartedActivityForResult().intent.getComponent().getClassName());
	}
}
