package dje073.android.audiorecorder;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.net.Uri;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

public class ActivityAudioList extends Activity {

	private ApplicationAudioRecorder myApp;
	private String skinId;

	// Builds the share dialog for a recording: lists the available sharing targets
	// (or their install pages) and starts the matching intent on selection.
	private void showMenuShare(final Arbo a) {
		// These IDs are the only link between a list entry and its branch in the click switch
		// below, so each must stay distinct. Being final locals with constant values, they can
		// serve as case labels.
		final int IdEmail = 16;
		final int IdCloud = 18;
		final int IdInstallCloud = 19;
		final int IdDropbox = 20;
		final int IdInstallDropbox = 21;
		final int IdGMail = 22;
		final int IdInstallGDocs = 24;
		final int IdGDocs = 23;
		final int IdUbuntu = 25;
		final int IdInstallUbuntu = 26;
		final int IdBox = 27;
		final int IdInstallBox = 28;
		final int IdSkydrive = 30;
		final int IdInstallSkydrive = 31;
		// "Share" Dialog
		final AlertDialog dialog;
		View titlelayout;
		View layout;
		String sTitle;
		int i;

		// The title reads as the share label, a space, then the recording name.
		sTitle = new StringBuilder(getString(R.string.share2)).append(" ").append(a.getName()).toString();

		LayoutInflater inflater = LayoutInflater.from(this);
		titlelayout = inflater.inflate(R.layout.custom_dialog_title, (ViewGroup) findViewById(R.id.layout_root));
		layout = inflater.inflate(R.layout.custom_dialog_listinput, (ViewGroup) findViewById(R.id.layout_list_root));
		final ListView listViewParams = (ListView) layout.findViewById(R.id.listviewparams);
		ArrayList<Param> param = new ArrayList<Param>();
		i = 0;
		// When the chosen recording is the file getFileName() reports (compared ignoring case),
		// every block below is skipped and the dialog opens with an empty list.
		boolean bCurrent = getFileName().equalsIgnoreCase(a.getPath());
		if (!bCurrent) {
			// The plain send entry needs no package check because it goes through the system
			// chooser.
			Param p = new Param(skinId, R.drawable.send, IdEmail, getString(R.string.send), true);
			// The index i always equals param.size(), so add(i++, p) appends, and the order of
			// these blocks is the order shown to the user.
			param.add(i++, p);
		}
		if (!bCurrent) {
			try {
				// getPackageInfo throws NameNotFoundException when the package is absent. That
				// decides whether the send entry or the install entry is offered.
				getPackageManager().getPackageInfo("com.google.android.gm", PackageManager.GET_META_DATA);
				Param p = new Param(skinId, R.drawable.gmail, IdGMail, getString(R.string.send_gmail), true);
				param.add(i++, p);
			} catch (NameNotFoundException e) {
			}
		}
		if (!bCurrent) {
			try {
				getPackageManager().getPackageInfo("com.google.android.apps.docs", PackageManager.GET_META_DATA);
				Param p = new Param(skinId, R.drawable.gdocs, IdGDocs, getString(R.string.send_gdocs), true);
				param.add(i++, p);
			} catch (NameNotFoundException e) {
				// Install entries are never offered when isBlackBerryVersion is set, so that build
				// lists only targets already present.
				if (!myApp.isBlackBerryVersion) {
					Param p = new Param(skinId, R.drawable.gdocs, IdInstallGDocs, getString(R.string.install_gdocs), true);
					param.add(i++, p);
				}
			}
		}
		if (!bCurrent) {
			try {
				getPackageManager().getPackageInfo("com.soundcloud.android", PackageManager.GET_META_DATA);
				Param p = new Param(skinId, R.drawable.soundcloud, IdCloud, getString(R.string.send_cloud), true);
				param.add(i++, p);
			} catch (NameNotFoundException e) {
				if (!myApp.isBlackBerryVersion) {
					Param p = new Param(skinId, R.drawable.soundcloud, IdInstallCloud, getString(R.string.install_cloud), true);
					param.add(i++, p);
				}
			}
		}
		if (!bCurrent) {
			try {
				getPackageManager().getPackageInfo("com.microsoft.skydrive", PackageManager.GET_META_DATA);
				Param p = new Param(skinId, R.drawable.skydrive, IdSkydrive, getString(R.string.send_skydrive), true);
				param.add(i++, p);
			} catch (NameNotFoundException e) {
				if (!myApp.isBlackBerryVersion) {
					Param p = new Param(skinId, R.drawable.skydrive, IdInstallSkydrive, getString(R.string.install_skydrive), true);
					param.add(i++, p);
				}
			}
		}
		if (!bCurrent) {
			try {
				getPackageManager().getPackageInfo("com.dropbox.android", PackageManager.GET_META_DATA);
				Param p = new Param(skinId, R.drawable.dropbox, IdDropbox, getString(R.string.send_dropbox), true);
				param.add(i++, p);
			} catch (NameNotFoundException e) {
				if (!myApp.isBlackBerryVersion) {
					Param p = new Param(skinId, R.drawable.dropbox, IdInstallDropbox, getString(R.string.install_dropbox), true);
					param.add(i++, p);
				}
			}
		}
		if (!bCurrent) {
			try {
				getPackageManager().getPackageInfo("com.box.android", PackageManager.GET_META_DATA);
				Param p = new Param(skinId, R.drawable.box, IdBox, getString(R.string.send_box), true);
				param.add(i++, p);
			} catch (NameNotFoundException e) {
				if (!myApp.isBlackBerryVersion) {
					Param p = new Param(skinId, R.drawable.box, IdInstallBox, getString(R.string.install_box), true);
					param.add(i++, p);
				}
			}
		}
		if (!bCurrent) {

			try {
				getPackageManager().getPackageInfo("com.ubuntuone.android.files", PackageManager.GET_META_DATA);
				Param p = new Param(skinId, R.drawable.ubuntu1, IdUbuntu, getString(R.string.send_ubuntuone), true);
				param.add(i++, p);
			} catch (NameNotFoundException e) {
				if (!myApp.isBlackBerryVersion) {
					Param p = new Param(skinId, R.drawable.ubuntu1, IdInstallUbuntu, getString(R.string.install_ubuntuone), true);
					param.add(i++, p);
				}
			}
		}

		ParamAdapter mParamAdapter = new ParamAdapter(ActivityAudioList.this, R.layout.itemlistviewsettingspopup, param);
		listViewParams.setAdapter(mParamAdapter);
		// A cache color hint of 0 makes the list's scroll cache transparent, so the dialog
		// background shows through while scrolling.
		listViewParams.setCacheColorHint(0);
		AlertDialog.Builder aDialog = new AlertDialog.Builder(ActivityAudioList.this);
		aDialog.setInverseBackgroundForced(true);
		// The title icon is loaded through the skin manager so it follows the current skin.
		myApp.skinManager.LoadSkinImageView((ImageView) titlelayout.findViewById(R.id.icon), R.drawable.menusettings);
		((TextView) titlelayout.findViewById(R.id.text)).setText(sTitle);
		aDialog.setCustomTitle(titlelayout);
		aDialog.setView(layout);
		// The dialog is created before the listener is attached so the listener can capture it and
		// dismiss it.
		dialog = aDialog.create();
		listViewParams.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapt, View v, int position, long id) {
				// The clicked row's parent list view is the one holding the adapter, so
				// getItemAtPosition returns the Param built above.
				ListView list = (ListView) v.getParent();
				Param p = (Param) list.getItemAtPosition(position);
				switch (p.id_) {
				case IdEmail: {// Mail
					final Intent sendIntent = new Intent(Intent.ACTION_SEND);
					if (a.getPath().toLowerCase().endsWith(".mp3")) {
						sendIntent.setType("audio/*");
					} else if (a.getPath().toLowerCase().endsWith(".ogg")) {
						sendIntent.setType("application/ogg");
					} else if (a.getPath().toLowerCase().endsWith(".wav")) {
						sendIntent.setType("audio/*");
					} else {
						return;
					}
					sendIntent.putExtra(Intent.EXTRA_EMAIL, new String[] { "" });
					sendIntent.putExtra(Intent.EXTRA_SUBJECT, a.getName());
					sendIntent.putExtra(Intent.EXTRA_TEXT, new StringBuilder(getString(R.string.attachment)).append(a.getName()).toString());
					sendIntent.putExtra(Intent.EXTRA_STREAM, Uri.parse(Uri.fromFile(new File(a.getPath())).toString()));
					// A chooser lets the user pick any app that accepts ACTION_SEND for this type.
					startActivity(Intent.createChooser(sendIntent, getString(R.string.send)));
					break;
				}
				case IdCloud:
					// Here the target is chosen by a custom action string instead of a fixed
					// component.
					final Intent cloudIntent = new Intent("com.soundcloud.android.SHARE");
					cloudIntent.putExtra(Intent.EXTRA_STREAM, Uri.parse(Uri.fromFile(new File(a.getPath())).toString()));
					cloudIntent.putExtra("com.soundcloud.android.extra.title", a.getName());
					cloudIntent.putExtra("com.soundcloud.android.extra.description", "Recorded by " + 
					getString(R.string.app_name) + " (" + getString(R.string.app_version) + ") on Android.\n" + getString(R.string.app_contact_facebook));
					File file = null;
					InputStream is;
					try {
						is = getResources().openRawResource(R.raw.recforge);
						file = new File(new StringBuilder(Environment.getExternalStorageDirectory().getAbsolutePath()).append("/").append("RecForge/icon.png")
								.toString());
						// An existing copy is deleted first so each share writes the file from
						// scratch.
						if (file.exists()) {
							file.delete();
						}
						file.createNewFile();
						FileOutputStream os = new FileOutputStream(file);
						byte[] data = new byte[1024];
						int count;
						// The copy runs in 1024-byte chunks until read() returns -1 at end of
						// stream. For example, 2500 bytes are written as 1024 + 1024 + 452.
						while ((count = is.read(data)) != -1) {
							os.write(data, 0, count);
						}
						is.close();
						os.flush();
						os.close();
					} catch (IOException e1) {
						e1.printStackTrace();
					}
					// The artwork extra is attached only when the path was built. A failed copy
					// still lets the share go ahead.
					if (file != null) {
						cloudIntent.putExtra("com.soundcloud.android.extra.artwork", Uri.fromFile(file));
					}

					try {
						startActivityForResult(cloudIntent, 0);
					} catch (ActivityNotFoundException e) {
						if (myApp.isAmazonVersion) {
							startActivity(new Intent(
									Intent.ACTION_VIEW,
									Uri.parse("http://www.amazon.com/gp/mas/dl/android?p=com.soundcloud.android")));
						} else {
							startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.soundcloud.android")));
						}
					}
					break;
				case IdDropbox:
					final Intent dropboxIntent = new Intent(Intent.ACTION_SEND);
					if (a.getPath().toLowerCase().endsWith(".mp3")) {
						dropboxIntent.setType("audio/*");
					} else if (a.getPath().toLowerCase().endsWith(".ogg")) {
						dropboxIntent.setType("application/ogg");
					} else if (a.getPath().toLowerCase().endsWith(".wav")) {
						dropboxIntent.setType("audio/*");
					} else {
						return;
					}
					dropboxIntent.putExtra(Intent.EXTRA_EMAIL, new String[] { "" });
					dropboxIntent.putExtra(Intent.EXTRA_SUBJECT, a.getName());
					dropboxIntent.putExtra(Intent.EXTRA_TEXT, new StringBuilder(getString(R.string.attachment)).append(a.getName()).toString());
					dropboxIntent.putExtra(Intent.EXTRA_STREAM, Uri.parse(Uri.fromFile(new File(a.getPath())).toString()));
					// setComponent sends the intent straight to one named activity and skips the
					// chooser. If that activity is missing, startActivity throws and the catch
					// below opens the store page.
					dropboxIntent.setComponent(new ComponentName("com.dropbox.android", "com.dropbox.android.activity.DropboxSendTo"));
					try {
						startActivity(dropboxIntent);
					} catch (ActivityNotFoundException e) {
						if (myApp.isAmazonVersion) {
							startActivity(new Intent(Intent.ACTION_VIEW,
									Uri.parse("http://www.amazon.com/gp/mas/dl/android?p=com.dropbox.android")));
						} else {
							startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.dropbox.android")));
						}
					}
					break;
				case IdGDocs:
					final Intent sendDocsIntent = new Intent(Intent.ACTION_SEND);
					if (a.getPath().toLowerCase().endsWith(".mp3")) {
						sendDocsIntent.setType("audio/*");
					} else if (a.getPath().toLowerCase().endsWith(".ogg")) {
						sendDocsIntent.setType("application/ogg");
					} else if (a.getPath().toLowerCase().endsWith(".wav")) {
						sendDocsIntent.setType("audio/*");
					} else {
						return;
					}
					sendDocsIntent.putExtra(Intent.EXTRA_EMAIL, new String[] { "" });
					sendDocsIntent.putExtra(Intent.EXTRA_SUBJECT, a.getName());
					sendDocsIntent.putExtra(Intent.EXTRA_TEXT, new StringBuilder(getString(R.string.attachment)).append(a.getName()).toString());
					sendDocsIntent.putExtra(Intent.EXTRA_STREAM, Uri.parse(Uri.fromFile(new File(a.getPath())).toString()));
					sendDocsIntent.setComponent(new ComponentName("com.google.android.apps.docs",
							"com.google.android.apps.docs.shareitem.UploadSharedItemActivity"));
					try {
						startActivity(sendDocsIntent);
					} catch (ActivityNotFoundException e) {
						if (myApp.isAmazonVersion) {
							startActivity(new Intent(
									Intent.ACTION_VIEW,
									Uri.parse("http://www.amazon.com/gp/mas/dl/android?p=com.google.android.apps.docs")));
						} else {
							startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.google.android.apps.docs")));
						}
					}
					break;
				case IdUbuntu:
					final Intent ubuntuIntent = new Intent(Intent.ACTION_SEND);
					if (a.getPath().toLowerCase().endsWith(".mp3")) {
						ubuntuIntent.setType("audio/*");
					} else if (a.getPath().toLowerCase().endsWith(".ogg")) {
						ubuntuIntent.setType("application/ogg");
					} else if (a.getPath().toLowerCase().endsWith(".wav")) {
						ubuntuIntent.setType("audio/*");
					} else {
						return;
					}
					ubuntuIntent.putExtra(Intent.EXTRA_EMAIL, new String[] { "" });
					ubuntuIntent.putExtra(Intent.EXTRA_SUBJECT, a.getName());
					ubuntuIntent.putExtra(Intent.EXTRA_TEXT, new StringBuilder(getString(R.string.attachment)).append(a.getName()).toString());
					ubuntuIntent.putExtra(Intent.EXTRA_STREAM, Uri.parse(Uri.fromFile(new File(a.getPath())).toString()));
					ubuntuIntent.setComponent(new ComponentName("com.ubuntuone.android.files", "com.ubuntuone.android.files.activity.FilesActivity"));
					try {
						startActivity(ubuntuIntent);
					} catch (ActivityNotFoundException e) {
						if (myApp.isAmazonVersion) {
							startActivity(new Intent(
									Intent.ACTION_VIEW,
									Uri.parse("http://www.amazon.com/gp/mas/dl/android?p=com.ubuntuone.android.files")));
						} else {
							startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.ubuntuone.android.files")));
						}
					}
					break;
				case IdBox:
					final Intent boxIntent = new Intent(Intent.ACTION_SEND);
					if (a.getPath().toLowerCase().endsWith(".mp3")) {
						boxIntent.setType("audio/*");
					} else if (a.getPath().toLowerCase().endsWith(".ogg")) {
						boxIntent.setType("application/ogg");
					} else if (a.getPath().toLowerCase().endsWith(".wav")) {
						boxIntent.setType("audio/*");
					} else {
						return;
					}
					// This target gets no EXTRA_TEXT, only the subject and stream.
					boxIntent.putExtra(Intent.EXTRA_EMAIL, new String[] { "" });
					boxIntent.putExtra(Intent.EXTRA_SUBJECT, a.getName());
					boxIntent.putExtra(Intent.EXTRA_STREAM, Uri.parse(Uri.fromFile(new File(a.getPath())).toString()));
					boxIntent.setComponent(new ComponentName("com.box.android", "com.box.android.activities.IntentProcessorSend"));
					try {
						startActivity(boxIntent);
					} catch (ActivityNotFoundException e) {
						if (myApp.isAmazonVersion) {
							startActivity(new Intent(Intent.ACTION_VIEW,
									Uri.parse("http://www.amazon.com/gp/mas/dl/android?p=com.box.android")));
						} else {
							startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.box.android")));
						}
					}
					break;
				case IdSkydrive:
					final Intent skydriveIntent = new Intent(Intent.ACTION_SEND);
					if (a.getPath().toLowerCase().endsWith(".mp3")) {
						skydriveIntent.setType("audio/*");
					} else if (a.getPath().toLowerCase().endsWith(".ogg")) {
						skydriveIntent.setType("application/ogg");
					} else if (a.getPath().toLowerCase().endsWith(".wav")) {
						skydriveIntent.setType("audio/*");
					} else {
						return;
					}
					skydriveIntent.putExtra(Intent.EXTRA_EMAIL, new String[] { "" });
					skydriveIntent.putExtra(Intent.EXTRA_SUBJECT, a.getName());
					skydriveIntent.putExtra(Intent.EXTRA_TEXT, new StringBuilder(getString(R.string.attachment)).append(a.getName()).toString());
					skydriveIntent.putExtra(Intent.EXTRA_STREAM, Uri.parse(Uri.fromFile(new File(a.getPath())).toString()));
					skydriveIntent.setComponent(new ComponentName("com.microsoft.skydrive",
							"com.microsoft.skydrive.actionsend.ReceiveActionSendActivity"));
					try {
						startActivity(skydriveIntent);
					} catch (ActivityNotFoundException e) {
						if (myApp.isAmazonVersion) {
							startActivity(new Intent(Intent.ACTION_VIEW,
									Uri.parse("http://www.amazon.com/gp/mas/dl/android?p=com.microsoft.skydrive")));
						} else {
							startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.microsoft.skydrive")));
						}
					}
					break;
				case IdGMail:
					final Intent sendToIntent = new Intent(Intent.ACTION_SEND);
					if (a.getPath().toLowerCase().endsWith(".mp3")) {
						sendToIntent.setType("audio/*");
					} else if (a.getPath().toLowerCase().endsWith(".ogg")) {
						sendToIntent.setType("application/ogg");
					} else if (a.getPath().toLowerCase().endsWith(".wav")) {
						sendToIntent.setType("audio/*");
					} else {
						return;
					}
					sendToIntent.putExtra(Intent.EXTRA_EMAIL, new String[] { "" });
					sendToIntent.putExtra(Intent.EXTRA_SUBJECT, a.getName());
					sendToIntent.putExtra(Intent.EXTRA_TEXT, new StringBuilder(getString(R.string.attachment)).append(a.getName()).toString());
					sendToIntent.putExtra(Intent.EXTRA_STREAM, Uri.parse(Uri.fromFile(new File(a.getPath())).toString()));
					sendToIntent.setComponent(new ComponentName("com.google.android.gm", "com.google.android.gm.ComposeActivityGmail"));
					try {
						startActivity(sendToIntent);
					} catch (ActivityNotFoundException e) {
						e.printStackTrace();
					}
					break;
				case IdInstallBox:
					if (myApp.isAmazonVersion) {
						startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.amazon.com/gp/mas/dl/android?p=com.box.android")));
					} else {
						startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.box.android")));
					}
					break;
				case IdInstallDropbox:
					if (myApp.isAmazonVersion) {
						startActivity(new Intent(Intent.ACTION_VIEW,
								Uri.parse("http://www.amazon.com/gp/mas/dl/android?p=com.dropbox.android")));
					} else {
						startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.dropbox.android")));
					}
					break;
				case IdInstallCloud:
					if (myApp.isAmazonVersion) {
						startActivity(new Intent(Intent.ACTION_VIEW,
								Uri.parse("http://www.amazon.com/gp/mas/dl/android?p=com.soundcloud.android")));
					} else {
						startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.soundcloud.android")));
					}
					break;
				case IdInstallGDocs:
					if (myApp.isAmazonVersion) {
						startActivity(new Intent(Intent.ACTION_VIEW,
								Uri.parse("http://www.amazon.com/gp/mas/dl/android?p=com.google.android.apps.docs")));
					} else {
						startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.google.android.apps.docs")));
					}
					break;
				case IdInstallSkydrive:
					if (myApp.isAmazonVersion) {
						startActivity(new Intent(Intent.ACTION_VIEW,
								Uri.parse("http://www.amazon.com/gp/mas/dl/android?p=com.microsoft.skydrive")));
					} else {
						startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.microsoft.skydrive")));
					}
					break;
				case IdInstallUbuntu:
					if (myApp.isAmazonVersion) {
						startActivity(new Intent(Intent.ACTION_VIEW,
								Uri.parse("http://www.amazon.com/gp/mas/dl/android?p=com.ubuntuone.android.files")));
					} else {
						startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.ubuntuone.android.files")));
					}
					break;
				}
				// Every branch that breaks out of the switch closes the dialog after starting its
				// intent.
				dialog.dismiss();
			}

		});
		dialog.show();
	}

}
