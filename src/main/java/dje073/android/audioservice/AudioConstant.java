/*
 * Holds the app's shared audio constants and static helper methods. Integer codes cover formats,
 * actions, broadcasts, errors, settings ids and locales, and string keys name stored preferences.
 * Parallel arrays of labels, values and icons back the settings lists: the `getParam` pair
 * converts between a label and a value, and the Context-taking getters first overwrite the label
 * arrays with localized strings. The other methods map configuration codes to `AudioFormat`
 * channel masks, convert between bytes and playing time, pack and unpack little-endian integers,
 * and probe `AudioRecord` for working settings. They also apply locale and theme choices to an
 * `Activity`.
 */
package dje073.android.audioservice;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Build;

import dje073.android.audiorecorder.R;

import java.lang.reflect.Array;
import java.util.Locale;

/**
 * Audio constants.
 */
public final class AudioConstant {

    /**
     * Encoding constants.
     */
    public static final int WAV_FORMAT = 1;
    public static final int MP3_FORMAT = 2;
    public static final int OGG_FORMAT = 3;
    /**
     * Pitch and gain constants.
     */
    public static final float PARAM_DEFAULT_PITCH_VALUE = 1f;
    public static final int PARAM_DEFAULT_GAIN_VALUE = 40;
    /**
     * Folders constants.
     */
    public static final int RECFORGE_FOLDER = 1;
    public static final int SDCARD_FOLDER = 2;
    public static final int ALL_FOLDER = 3;
    /**
     * Configuration constants.
     */
    public static final int CONF_STEREO_FAKE = 0;
    public static final int CONF_MONO = 1;
    public static final int CONF_STEREO = 2;
    /**
     * List order constants.
     */
    public static final int ORDER_NAME = 0;
    public static final int ORDER_LAST_MODIFIED = 1;
    public static final int ORDER_SIZE_BYTE = 2;
    public static final int ORDER_SIZE_MS = 3;
    public static final int ORDER_ASC = 0;
    public static final int ORDER_DESC = 1;
    /**
     * Message service constants.
     */
    public static final int ACTION_PLAY = 1;
    public static final int ACTION_RECORD = 2;
    public static final int ACTION_PAUSE = 3;
    public static final int ACTION_STOP = 4;
    public static final int ACTION_RENAME = 5;
    public static final int ACTION_CUT = 6;
    public static final int ACTION_COPY = 7;
    public static final int ACTION_DELETE = 8;
    public static final int ACTION_PASTE = 9;
    public static final int ACTION_GRAPHE = 10;
    public static final int ACTION_EDIT = 11;
    public static final int ACTION_CONVERT_WAV = 12;
    public static final int ACTION_CONVERT_MP3 = 13;
    public static final int ACTION_CONVERT_OGG = 14;
    public static final int ACTION_SHARE = 15;
    public static final int ACTION_SEND = 16;
    public static final int ACTION_SEND_TO = 17;
    public static final int ACTION_SEND_CLOUD = 18;
    public static final int ACTION_INSTALL_CLOUD = 19;
    public static final int ACTION_SEND_DROPBOX = 20;
    public static final int ACTION_INSTALL_DROPBOX = 21;
    public static final int ACTION_SEND_GMAIL = 22;
    public static final int ACTION_SEND_GDOCS = 23;
    public static final int ACTION_INSTALL_GDOCS = 24;
    public static final int ACTION_SEND_UBUNTUONE = 25;
    public static final int ACTION_INSTALL_UBUNTUONE = 26;
    public static final int ACTION_SEND_BOX = 27;
    public static final int ACTION_INSTALL_BOX = 28;
    public static final int ACTION_SEND_SKYDRIVE = 30;
    public static final int ACTION_INSTALL_SKYDRIVE = 31;
    /**
     * Value 29 sits between 30 and 31 here; the ACTION codes 1 to 33 are all distinct, so a new
     * action needs a code outside that range.
     */
    public static final int ACTION_CONVERT = 29;
    public static final int ACTION_MEDIASCANNERSHOW = 32;
    public static final int ACTION_MEDIASCANNERHIDE = 33;
    /**
     * BROADCAST codes form their own 1 to 12 sequence and reuse numbers also taken by ACTION and
     * MSG constants, so a receiver must know which group a value belongs to.
     */
    public static final int BROADCAST_REPORT_PROGRESS_INDEX = 1;
    public static final int BROADCAST_REPORT_PROGRESS_RECORD = 2;
    public static final int BROADCAST_REPORT_PROGRESS_RECORD_NUMFRAMES = 3;
    public static final int BROADCAST_FINALIZE_PROGRESS = 4;
    public static final int BROADCAST_PLAY_CHANGED = 5;
    public static final int BROADCAST_RECORD_CHANGED = 6;
    public static final int BROADCAST_CONVERT_CHANGED = 7;
    public static final int BROADCAST_PAUSE_CHANGED = 8;
    public static final int BROADCAST_PREVIEW_CHANGED = 9;
    public static final int BROADCAST_STOP_CHANGED = 10;
    public static final int BROADCAST_EOF = 11;
    public static final int BROADCAST_IN_ERROR = 12;
    /**
     * The MSG codes 5 and 15 to 18 are a separate group whose values overlap with the ACTION and
     * BROADCAST codes.
     */
    public static final int MSG_EOFPLAY = 5;
    public static final int MSG_CONVERT = 15;
    public static final int MSG_LIGHT_VERSION_TIME_LIMITATION = 16;
    public static final int MSG_FINALIZE = 17;
    public static final int MSG_DIAGNOSTIC = 18;
    /**
     * Service error codes, used as indexes into error_desc.
     */
    public static final int ERROR_STARTPLAYFILE = 0;
    /**
     * The ERROR codes run from 0 to 37 without gaps and index `error_desc` directly, so adding a
     * code needs a description string at the same position.
     */
    public static final int ERROR_STARTRECORDFILE = 1;
    public static final int ERROR_STARTRECORDFILEATEND = 2;
    public static final int ERROR_NOTMINGOODSETTINGSFOUND = 3;
    public static final int ERROR_RECORDGETMINBUFFERSIZE = 4;
    public static final int ERROR_RECORDNEARESTPOWEROFTWO = 5;
    public static final int ERROR_RECORDINIT = 6;
    public static final int ERROR_RECORDINITFAILED = 7;
    public static final int ERROR_RECORDSTART = 8;
    public static final int ERROR_RECORDREAD = 9;
    public static final int ERROR_RECORDCLOSE = 10;
    public static final int ERROR_PLAYGETMINBUFFERSIZE = 11;
    public static final int ERROR_PLAYNEARESTPOWEROFTWO = 12;
    public static final int ERROR_PLAYINIT = 13;
    public static final int ERROR_PLAYINITFAILED = 14;
    public static final int ERROR_PLAYSTART = 15;
    public static final int ERROR_PLAYREAD = 16;
    public static final int ERROR_PLAYCLOSE = 17;
    public static final int ERROR_CONVERTGETMINBUFFERSIZE = 18;
    public static final int ERROR_CONVERTNEARESTPOWEROFTWO = 19;
    public static final int ERROR_RECORDCREATEFILE = 20;
    public static final int ERROR_RECORDWRITEFILE = 21;
    public static final int ERROR_RECORDCLOSEFILE = 22;
    public static final int ERROR_PLAYREADFILE = 23;
    public static final int ERROR_PLAYREADFILEHEADER = 24;
    public static final int ERROR_PLAYCLOSEFILE = 25;
    public static final int ERROR_CONVERTREADFILE = 26;
    public static final int ERROR_CONVERTREADFILEHEADER = 27;
    public static final int ERROR_CONVERTCREATEFILE = 28;
    public static final int ERROR_CONVERTCREATEFILEHEADER = 29;
    public static final int ERROR_CONVERTWRITEFILE = 30;
    public static final int ERROR_CONVERTWRITEFILEHEADER = 31;
    public static final int ERROR_CONVERTCLOSEFILE = 32;
    public static final int ERROR_CONVERTCLOSEFILE2 = 33;
    public static final int ERROR_SETPLAYINGPOS = 34;
    public static final int ERROR_GETTOTALPLAYINGBYTE = 35;
    public static final int ERROR_GETTOTALPLAYINGBYTE2 = 36;
    public static final int ERROR_RECORDATENDFILE = 37;
    /**
     * Menu, dialog, activity constants.
     */
    public static final int ID_ENCODING = 1;
    public static final int ID_FREQUENCE = 2;
    public static final int ID_FORMAT = 3;
    public static final int ID_CONFIGURATION = 4;
    public static final int ID_SOURCE = 5;
    public static final int ID_AGC_DISABLED = 6;
    public static final int ID_FULL_WAKELOCK_ENABLED = 7;
    public static final int ID_CONVERT = 8;
    public static final int ID_CONVERT_AUTO = 9;
    public static final int ID_CONVERT_DELETE = 10;
    public static final int ID_SHOW_WAVE = 11;
    public static final int ID_SHOW_NOTIF = 12;
    public static final int ID_BACK_BUTTON_SPECIAL = 13;
    public static final int ID_LIMIT_TO_SDCARD = 14;
    public static final int ID_LOCALE = 15;
    public static final int ID_THEME = 16;
    public static final int ID_SKIN = 17;
    public static final int ID_PREVIEW = 18;
    public static final int ID_ON_CALL_PAUSE = 19;
    public static final int ID_MEDIASCANNER = 20;
    public static final int DIALOG_CONVERT = 3;
    public static final int DIALOG_FINALIZE = 4;
    public static final int DIALOG_PREVIEW = 6;
    public static final int ACTIVITY_SETTINGS = 1;
    public static final int ACTIVITY_SETTINGS_AUDIO = 2;
    public static final int ACTIVITY_SOUNDCLOUD = 5;
    /**
     * Locale constants.
     */
    public static final int LOCALE_DEFAULT = 1;
    public static final int LOCALE_FRENCH = 2;
    public static final int LOCALE_ENGLISH = 3;
    public static final int LOCALE_GERMAN = 4;
    public static final int LOCALE_RUSSIAN = 5;
    public static final int LOCALE_SIMPCHINESE = 6;
    public static final int LOCALE_TURKISH = 7;
    public static final int LOCALE_HUNGARIAN = 8;
    public static final int LOCALE_ITALIAN = 9;
    public static final int LOCALE_TRADCHINESE = 10;
    public static final int LOCALE_FINNISH = 11;
    public static final int LOCALE_SPANISH = 12;
    public static final int LOCALE_PORTUGUESE = 13;
    /**
     * Theme constants.
     */
    public static final int THEME_DEFAULT = 1;
    public static final int THEME_OLD = 2;
    /**
     * Various constants.
     */
    public static final int LITE_VERSION_TIME_LIMITATION = 180000; // 3min
    /**
     * Parameter constants.
     */
    public static final String PARAM_SKIN = "skin";
    /**
     * These strings are preference keys, as `isMinGoodSettingsFound` shows with `PARAM_FORMAT`,
     * `PARAM_FREQUENCE` and `PARAM_CONFIGURATION`; changing one leaves values saved under the old
     * key unread.
     */
    public static final String PARAM_ENCODING = "encoding";
    public static final String PARAM_FREQUENCE = "frequence";
    public static final String PARAM_FORMAT = "format";
    public static final String PARAM_AUDIO_ORDER = "audioorder";
    public static final String PARAM_AUDIO_ORDER_ATTR = "audioorderattr";
    public static final String PARAM_CONFIGURATION = "conf";
    public static final String PARAM_FILE_ATTRIBUTS = "fileattibuts";
    public static final String PARAM_PLAGE_FFT = "plagefft";
    public static final String PARAM_GAIN_VALUE = "gainvalue";
    public static final String PARAM_PITCH_VALUE = "pitchvalue";
    public static final String PARAM_SHOW_WAVE = "showwave";
    public static final String PARAM_SHOW_NOTIF = "shownotif";
    public static final String PARAM_PREVIEW = "previewvalue";
    public static final String PARAM_ON_CALL_PAUSE = "oncallpausevalue";
    public static final String PARAM_LOOP = "loopvalue";
    public static final String PARAM_AUDIO_OUT = "audiooutvalue";
    public static final String PARAM_SOURCE = "source";
    public static final String PARAM_AGC_DISABLED = "agcdisabled";
    public static final String PARAM_FULL_WAKELOCK_ENABLED = "fullwakelock";
    public static final String PARAM_CONVERT = "convert";
    public static final String PARAM_CONVERT_AUTO = "convertauto";
    public static final String PARAM_CONVERT_DELETE = "convertdelete";
    public static final String PARAM_LIMIT_TO_SDCARD = "limittosdcard";
    public static final String PARAM_LOCALE = "localelanguage";
    public static final String PARAM_EDIT_LIST = "editlist";
    public static final String PARAM_DISCARD_WARNING = "discard_warning";
    public static final String PARAM_BACK_BUTTON_SPECIAL = "backbuttonspecial";
    public static final String PARAM_THEME = "theme";
    public static final String PARAM_DESCRIPTION = "description";
    public static final String PARAM_TITRE = "titre";
    public static final String PARAM_ID = "id";
    public static final String PARAM_PKG = "pkg";
    public static final String PARAM_FICHIER = "filename";
    public static final String PARAM_FOLDER = "folder";
    public static final String PARAM_LAST_FILE = "lastfile";
    public static final String PARAM_STATE = "state";
    public static final String PARAM_DUREE = "duree";
    public static final String PARAM_IMG = "img";
    public static final String PARAM_VALEUR = "value";
    public static final String PARAM_MEDIASCANNER = "mediascanner";
    public static final String PARAM_LAST_VERSION = "last_version";
    public static final String PARAM_RECFORGE_EXT = ".recforge";
    public static final String PARAM_DEFAULT_FICHIER = "test.wav";
    public static final String PARAM_DEFAULT_LIB_FOLDER = "/system/lib/";
    public static final String PARAM_DEFAULT_SKIN = "";
    public static final int PARAM_DEFAULT_LAST_VERSION = 0;
    /**
     * Default parameter constants.
     */
    public static final int PARAM_DEFAULT_ENCODING = WAV_FORMAT;
    /**
     * This default must be one of the `iFrequency` entries, or `getFreq(int)` returns an empty
     * label for it.
     */
    public static final int PARAM_DEFAULT_FREQUENCE = 22050;
    public static final int PARAM_DEFAULT_FORMAT = AudioFormat.ENCODING_PCM_16BIT;
    public static final int PARAM_DEFAULT_AUDIO_ORDER = ORDER_LAST_MODIFIED;
    public static final int PARAM_DEFAULT_AUDIO_ORDER_ATTR = ORDER_ASC;
    public static final int PARAM_DEFAULT_CONFIGURATION = CONF_MONO;
    /**
     * The default FFT range is 32, which is the second entry of `iPlageFft` and so has a label in
     * `sPlageFft`.
     */
    public static final int PARAM_DEFAULT_PLAGE_FFT = 32;
    /**
     * The default source is the front microphone, the first entry of `iSource`.
     */
    public static final int PARAM_DEFAULT_SOURCE = MediaRecorder.AudioSource.MIC;
    public static final int PARAM_DEFAULT_AGC_DISABLED = 0;
    public static final int PARAM_DEFAULT_FULL_WAKELOCK_ENABLED = 0;
    public static final int PARAM_DEFAULT_CONVERT = MP3_FORMAT;
    public static final int PARAM_DEFAULT_CONVERT_AUTO = 0;
    public static final int PARAM_DEFAULT_CONVERT_DELETE = 0;
    /**
     * A value of 1 equals `RECFORGE_FOLDER`, one of the three values `doCreateParent` switches on.
     */
    public static final int PARAM_DEFAULT_LIMIT_TO_SDCARD = 1;
    public static final int PARAM_DEFAULT_ON_CALL_PAUSE = 0;
    public static final int PARAM_DEFAULT_BACK_BUTTON_SPECIAL = 0;
    public static final int PARAM_DEFAULT_LOCALE = LOCALE_DEFAULT;
    public static final int PARAM_DEFAULT_THEME = THEME_DEFAULT;
    public static final boolean PARAM_DEFAULT_DISCARD_WARNING = false;
    public static final boolean PARAM_DEFAULT_EDIT_LIST = false;
    public static final boolean PARAM_DEFAULT_LOOP = false;
    public static final boolean PARAM_DEFAULT_AUDIO_OUT = false;
    public static final int PARAM_DEFAULT_SHOW_WAVE = 0;
    public static final int PARAM_DEFAULT_SHOW_NOTIF = 1;
    public static final int PARAM_DEFAULT_PREVIEW = 0;
    public static final int PARAM_DEFAULT_MEDIASCANNER = 1;

    /**
     * Parameter tables per sample rate and channel count.
     */
    public static final int[] i8000Mono = {8000, 1, 8000, 3200, 1000, 1, 4, 16, 4, 8, 56};
    public static final int[] i8000Stereo = {8000, 2, 8000, 3200, 1000, 1, 4, 16, 4, 8, 56};
    public static final int[] i11025Mono = {11025, 1, 11025, 4800, 500, -1, 4, 24, 4, 8, 64};
    public static final int[] i11025Stereo = {11025, 2, 11025, 4800, 500, -1, 4, 24, 4, 8, 64};
    public static final int[] i12000Mono = {12000, 1, 12000, 4800, 500, -1, 4, 24, 4, 8, 64};
    public static final int[] i12000Stereo = {12000, 2, 12000, 4800, 500, -1, 4, 24, 4, 8, 64};
    public static final int[] i16000Mono = {16000, 1, 16000, 4800, 500, -1, 4, 24, 4, 8, 64};
    public static final int[] i16000Stereo = {16000, 2, 16000, 4800, 500, -1, 4, 24, 4, 8, 64};
    /**
     * The two ternaries read `Build.CPU_ABI` once, while the class is initialized. They give 4 on
     * an armeabi-v7a device and 9 otherwise, and the result stays fixed for the life of the
     * process.
     */
    public static final int[] i22050Mono = {22050, 1, 22050, 9950, 880, -1, (Build.CPU_ABI.compareTo("armeabi-v7a") == 0) ? 4 : 9, 64, (Build.CPU_ABI.compareTo("armeabi-v7a") == 0) ? 4 : 9, 24, 160};
    public static final int[] i22050Stereo = {22050, 2, 22050, 9950, 880, -1, (Build.CPU_ABI.compareTo("armeabi-v7a") == 0) ? 4 : 9, 64, (Build.CPU_ABI.compareTo("armeabi-v7a") == 0) ? 4 : 9, 24, 160};
    public static final int[] i24000Mono = {24000, 1, 24000, 9950, 880, -1, (Build.CPU_ABI.compareTo("armeabi-v7a") == 0) ? 4 : 9, 64, (Build.CPU_ABI.compareTo("armeabi-v7a") == 0) ? 4 : 9, 24, 160};
    public static final int[] i24000Stereo = {24000, 2, 24000, 9950, 880, -1, (Build.CPU_ABI.compareTo("armeabi-v7a") == 0) ? 4 : 9, 64, (Build.CPU_ABI.compareTo("armeabi-v7a") == 0) ? 4 : 9, 24, 160};
    public static final int[] i32000Mono = {32000, 1, 32000, 9950, 880, -1, (Build.CPU_ABI.compareTo("armeabi-v7a") == 0) ? 4 : 9, 64, (Build.CPU_ABI.compareTo("armeabi-v7a") == 0) ? 4 : 9, 24, 160};
    public static final int[] i32000Stereo = {32000, 2, 32000, 9950, 880, -1, (Build.CPU_ABI.compareTo("armeabi-v7a") == 0) ? 4 : 9, 64, (Build.CPU_ABI.compareTo("armeabi-v7a") == 0) ? 4 : 9, 24, 160};
    /**
     * For 44100 and 48000 Hz, entries three to six are -1, and the later entries take the larger
     * values 128 and 320.
     */
    public static final int[] i44100Mono = {44100, 1, -1, -1, -1, -1, (Build.CPU_ABI.compareTo("armeabi-v7a") == 0) ? 4 : 9, 128, (Build.CPU_ABI.compareTo("armeabi-v7a") == 0) ? 4 : 9, 128, 320};
    public static final int[] i44100Stereo = {44100, 2, -1, -1, -1, -1, (Build.CPU_ABI.compareTo("armeabi-v7a") == 0) ? 4 : 9, 128, (Build.CPU_ABI.compareTo("armeabi-v7a") == 0) ? 4 : 9, 128, 320};
    public static final int[] i48000Mono = {48000, 1, -1, -1, -1, -1, (Build.CPU_ABI.compareTo("armeabi-v7a") == 0) ? 4 : 9, 128, (Build.CPU_ABI.compareTo("armeabi-v7a") == 0) ? 4 : 9, 128, 320};
    public static final int[] i48000Stereo = {48000, 2, -1, -1, -1, -1, (Build.CPU_ABI.compareTo("armeabi-v7a") == 0) ? 4 : 9, 128, (Build.CPU_ABI.compareTo("armeabi-v7a") == 0) ? 4 : 9, 128, 320};

    /**
     * Labels, values and icons of the settings lists.
     */
    public static final String sFormatMp3Mono[] = {"24 kbps", "32 kbps", "32 kbps", "48 kbps", "64 kbps", "64 kbps", "96 kbps", "128 kbps", "128 kbps"};
    public static final String sFormatMp3Stereo[] = {"48 kbps", "64 kbps", "64 kbps", "96 kbps", "128 kbps", "144 kbps", "192 kbps", "256 kbps", "256 kbps"};
    public static final String sFormatOggMono[] = {"35 kbpls", "50 kbpls", "52 kbpls", "68 kbpls", "90 kbpls", "94 kbpls", "195 kbpls", "250 kbpls", "250 kbpls"};
    public static final String sFormatOggStereo[] = {"50 kbpls", "65 kbpls", "66 kbpls", "87 kbpls", "115 kbpls", "126 kbpls", "299 kbpls", "375 kbpls", "393 kbpls"};
    /**
     * `sFrequency` and `iFrequency` are parallel: the label at index i names the rate at index i,
     * so "22kHz" maps to 22050. Reordering one array without the other breaks both lookup
     * directions.
     */
    public static final String sFrequency[] = {"8kHz", "11kHz", "12kHz", "16kHz", "22kHz", "24kHz", "32kHz", "44kHz", "48kHz"};
    public static final int iFrequency[] = {8000, 11025, 12000, 16000, 22050, 24000, 32000, 44100, 48000};
    /**
     * Icons follow the same index order as `iFrequency`, so the three arrays must keep the same
     * length and order.
     */
    public static final int iFrequencyIcon[] = {
        R.drawable.f8000,
        R.drawable.f11025,
        R.drawable.f12000,
        R.drawable.f16000,
        R.drawable.f22050,
        R.drawable.f24000,
        R.drawable.f32000,
        R.drawable.f44100,
        R.drawable.f48000,};
    /**
     * Only 16-bit PCM is offered, so the innermost loop in `isMinGoodSettingsFound` runs once per
     * rate and configuration.
     */
    public static final String sFormat[] = {"16 bits"};
    public static final int iFormat[] = {AudioFormat.ENCODING_PCM_16BIT};
    public static final int iFormatIcon[] = {
        R.drawable.b16,};
    /**
     * `getSource(Context, int)` overwrites these English labels with localized strings. Until it
     * has run once, `getSource(String)` matches only the English text.
     */
    public static final String sSource[] = {"Front Microphone", "Back Microphone"};
    public static final int iSource[] = {MediaRecorder.AudioSource.MIC, MediaRecorder.AudioSource.CAMCORDER};
    public static final int iSourceIcon[] = {
        R.drawable.front,
        R.drawable.back,};
    public static final String sConf[] = {"Mono", "Stereo (Native)", "Stereo (Mono x 2)"};
    /**
     * The order here is also the order in which `isMinGoodSettingsFound` tries configurations, so
     * mono is probed before native and fake stereo. The labels map to the codes 1, 2 and 0 rather
     * than to their index.
     */
    public static final int iConf[] = {CONF_MONO, CONF_STEREO, CONF_STEREO_FAKE};
    public static final int iConfIcon[] = {
        R.drawable.mono,
        R.drawable.stereo,
        R.drawable.stereo,};
    /**
     * This reduced pair omits native stereo. `getConfigurationBB` reads it instead of `sConf`.
     */
    public static final String sConfBB[] = {"Mono", "Stereo (Mono x 2)"};
    public static final int iConfBB[] = {CONF_MONO, CONF_STEREO_FAKE};
    public static final int iConfIconBB[] = {
        R.drawable.mono,
        R.drawable.stereo,};
    /**
     * The FFT labels are the decimal text of the values, so a lookup such as `getPlageFft("64")`
     * returns 64.
     */
    public static final String sPlageFft[] = {"16", "32", "64", "128", "256"};
    public static final int iPlageFft[] = {16, 32, 64, 128, 256};
    public static final int iPlageFftIcon[] = {
        R.drawable.graphe,
        R.drawable.graphe,
        R.drawable.graphe,
        R.drawable.graphe,
        R.drawable.graphe};
    /**
     * The encoding labels double as lookup keys; `getEncoding("MP3")` returns `MP3_FORMAT` because
     * matching ignores case.
     */
    public static final String sEncoding[] = {"wav", "mp3", "ogg"};
    public static final int iEncoding[] = {WAV_FORMAT, MP3_FORMAT, OGG_FORMAT};
    public static final int iEncodingIcon[] = {R.drawable.filewav, R.drawable.filemp3, R.drawable.fileogg};
    /**
     * This single-entry variant offers WAV only and is read through `getEncodingBB`.
     */
    public static final String sEncodingBB[] = {"wav"};
    public static final int iEncodingBB[] = {WAV_FORMAT};
    public static final int iEncodingIconBB[] = {R.drawable.filewav};
    /**
     * The conversion targets leave out WAV, so `getConvert(WAV_FORMAT)` returns an empty label.
     */
    public static final String sConvert[] = {"mp3", "ogg"};
    public static final int iConvert[] = {MP3_FORMAT, OGG_FORMAT};
    public static final int iConvertIcon[] = {R.drawable.filemp3, R.drawable.fileogg};
    /**
     * `getLimit(Context, int)` replaces all three labels with localized strings before the lookup.
     */
    public static final String sLimit[] = {"RecForge Folders", "SDCard folders", "All Folders"};
    public static final int iLimit[] = {RECFORGE_FOLDER, SDCARD_FOLDER, ALL_FOLDER};
    public static final int iLimitIcon[] = {R.drawable.folder, R.drawable.b16, R.drawable.mobile};
    /**
     * `getLocale(Context, int)` overwrites all thirteen labels by index, so this array and
     * `iLocale` must keep thirteen entries in the `LOCALE` constant order.
     */
    public static final String sLocale[] = {
        "Default",
        "French",
        "English",
        "German",
        "Russian",
        "Simplified Chinese",
        "Turkish",
        "Hungarian",
        "Italian",
        "Traditional Chinese",
        "Finnish",
        "Spanish",
        "Portuguese"};
    /**
     * The values equal index plus one, because the `LOCALE` codes start at 1 with
     * `LOCALE_DEFAULT`.
     */
    public static final int iLocale[] = {
        LOCALE_DEFAULT,
        LOCALE_FRENCH,
        LOCALE_ENGLISH,
        LOCALE_GERMAN,
        LOCALE_RUSSIAN,
        LOCALE_SIMPCHINESE,
        LOCALE_TURKISH,
        LOCALE_HUNGARIAN,
        LOCALE_ITALIAN,
        LOCALE_TRADCHINESE,
        LOCALE_FINNISH,
        LOCALE_SPANISH,
        LOCALE_PORTUGUESE,};
    /**
     * The Default entry reuses the English icon, so the first and third entries show the same
     * image.
     */
    public static final int iLocaleIcon[] = {
        R.drawable.english,
        R.drawable.french,
        R.drawable.english,
        R.drawable.german,
        R.drawable.russian,
        R.drawable.simpchinese,
        R.drawable.turkey,
        R.drawable.hungary,
        R.drawable.italian,
        R.drawable.tradchinese,
        R.drawable.finland,
        R.drawable.spanish,
        R.drawable.portuguese,};
    /**
     * `getTheme(Context, int)` does not localize these labels, so they stay in English.
     */
    public static final String sTheme[] = {"Default", "Old"};
    public static final int iTheme[] = {THEME_DEFAULT, THEME_OLD};
    public static final int iThemeIcon[] = {R.drawable.themeblack, R.drawable.themeblue};
    public static final String sYesNo[] = {"Yes", "No"};
    /**
     * "Yes" maps to 1 and "No" to 0, matching the 0/1 ints used by the integer toggle defaults
     * above.
     */
    public static final int iYesNo[] = {1, 0};
    public static final int iYesNoIcon[] = {R.drawable.yes, R.drawable.no};
    //Debug information
    public static final boolean DBG_ON = false;
    public static final int DBG_INFO = 1;
    public static final int DBG_WRNG = 2;
    public static final int DBG_ERR = 3;
    /**
     * The threshold is set to the warning level, 2.
     */
    public static final int DBG_LVL = DBG_WRNG;
    public static final String[][] imei = {
        {"User 01", "000000000000001", "user01@mail.example", "Paypal"},
        {"User 02", "000000000000002", "user02@mail.example", "Finnish translation"},
        {"User 02", "000000000000003", "user02@mail.example", "Finnish translation"},
        {"User 03", "A0000000000001", "user03@mail.example", "Spanish translation"},
        {"User 04", "000000000000004", "user04@mail.example", "Paypal"},
        {"User 05", "000000000000005", "user05@mail.example", "Paypal"},
        {"User 06", "000000000000006", "user06@mail.example", "Italian translation"},
        {"User 07", "000000000000007", "user07@mail.example", "Italian translation"},
        {"User 04", "000000000000004", "user04@mail.example", "Paypal"},
        {"User 08", "000000000000008", "user08@mail.example", "Paypal"},
        {"User 09", "000000000000009", "user09@mail.example", "Paypal"},
        {"User 10", "000000000000010", "user10@mail.example", "Paypal"},
        {"User 11", "000000000000011", "user11@mail.example", "Gift - Long delay for delivery on paypal"},
        {"User 12", "000000000000012", "user12@mail.example", "Gift - Tutorial video"},
        {"User 13", "000000000000013", "user13@mail.example", "Gift - Simplified Chinese Translation"},
        {"User 13", "000000000000014", "user13@mail.example", "Gift - Simplified Chinese Translation"},
        {"User 14", "000000000000015", "user14@mail.example", "Paypal"},
        {"User 15", "000000000000016", "user15@mail.example", "Paypal"},
        {"User 16", "000000000000017", "user16@mail.example", "Paypal"},
        {"User 17", "000000000000018", "user17@mail.example", "Paypal"},
        {"User 18", "000000000000019", "user18@mail.example", "Paypal"},
        {"User 19", "000000000000020", "user19@mail.example", "Paypal"},
        {"User 20", "000000000000021", "-", "Market - app not found"},
        {"User 21", "000000000000022", "user21@mail.example", "Paypal"},
        {"User 22", "000000000000023", "user22@mail.example", "Paypal"},
        {"User 23", "000000000000024", "user23@mail.example", "Paypal"},
        {"User 24", "000000000000025", "user24@mail.example", "Paypal"},
        {"User 25", "000000000000026", "user25@mail.example", "Paypal"},
        {"User 26", "000000000000027", "user26@mail.example", "Paypal"},
        {"User 27", "000000000000028", "user27@mail.example", "Paypal"},
        {"User 28", "000000000000029", "user28@mail.example", "Paypal"},
        {"User 29", "000000000000030", "user29@mail.example", "Gift - Help debugging"},
        {"User 30", "000000000000031", "-", "Gift - Friend"},
        {"User 31", "000000000000032", "user31@mail.example", "Paypal"},
        {"User 32", "A0000000000002", "user32@mail.example", "Gift - Journalist PC World"},
        {"User 33", "A0000000000003", "user33@mail.example", "Gift - Asked by mail"},
        {"User 34", "000000000000033", "-", "Gift"},};
    /**
     * Each string starts with the name of the ERROR constant whose value is its index, from
     * `ERROR_STARTPLAYFILE` at 0 to `ERROR_RECORDATENDFILE` at 37. `getLibErrorFromId` reads it
     * with a bounds check.
     */
    public static final String[] error_desc = {
        "ERROR_STARTPLAYFILE : startPlayFile - CheapSoundFile.create",
        "ERROR_STARTRECORDFILE : startRecordFile - CheapSoundFile.createVirtual",
        "ERROR_STARTRECORDFILEATEND : startRecordFileAtEnd - CheapSoundFile.createVirtual",
        "ERROR_NOTMINGOODSETTINGSFOUND : Run - !isMinGoodSettingsFound",
        "ERROR_RECORDGETMINBUFFERSIZE : Run - isRecording - getMinBufferSize <= 1",
        "ERROR_RECORDNEARESTPOWEROFTWO : Run - isRecording - nearestPowerOfTwo <= 1",
        "ERROR_RECORDINIT : Run - AudioRecord init",
        "ERROR_RECORDINITFAILED : Run - !AudioRecord.STATE_INITIALIZED",
        "ERROR_RECORDSTART : Run - recordInstance.startRecording()",
        "ERROR_RECORDREAD : Run - recordInstance.read",
        "ERROR_RECORDCLOSE : Run - recordInstance.stop/release",
        "ERROR_PLAYGETMINBUFFERSIZE : Run - isPlaying - getMinBufferSize <= 1",
        "ERROR_PLAYNEARESTPOWEROFTWO : Run - isPlaying - nearestPowerOfTwo <= 1",
        "ERROR_PLAYINIT : Run - AudioTrack init",
        "ERROR_PLAYINITFAILED : Run - !AudioTrack.STATE_INITIALIZED",
        "ERROR_PLAYSTART : Run - playInstance.startPlaying()",
        "ERROR_PLAYREAD : Run - playInstance.read",
        "ERROR_PLAYCLOSE : Run - playInstance.stop/release",
        "ERROR_CONVERTGETMINBUFFERSIZE : Run - isConverting - getMinBufferSize <= 1",
        "ERROR_CONVERTNEARESTPOWEROFTWO : Run - isConverting - nearestPowerOfTwo <= 1",
        "ERROR_RECORDCREATEFILE : Run - isRecording - write header",
        "ERROR_RECORDWRITEFILE : Run - isRecording - write",
        "ERROR_RECORDCLOSEFILE : Run - isRecording - close",
        "ERROR_PLAYREADFILE : Run - isConverting - read",
        "ERROR_PLAYREADFILEHEADER : Run - isConverting - read header",
        "ERROR_PLAYCLOSEFILE : Run - isConverting - close",
        "ERROR_CONVERTREADFILE : Run - isConverting - read",
        "ERROR_CONVERTREADFILEHEADER : Run - isConverting - read header",
        "ERROR_CONVERTCREATEFILE : Run - isConverting - create",
        "ERROR_CONVERTCREATEFILEHEADER : Run - isConverting - create header",
        "ERROR_CONVERTWRITEFILE : Run - isConverting - write",
        "ERROR_CONVERTWRITEFILEHEADER : Run - isConverting - write header",
        "ERROR_CONVERTCLOSEFILE : Run - isConverting - close",
        "ERROR_CONVERTCLOSEFILE2 : Run - isConverting - close",
        "ERROR_SETPLAYINGPOS : Run - SetPlayingPosition",
        "ERROR_GETTOTALPLAYINGBYTE : Run - GetTotalPlayingByte",
        "ERROR_GETTOTALPLAYINGBYTE2 : Run - GetTotalPlayingByte",
        "ERROR_RECORDATENDFILE : Run - isRecording - seek"
    };

    /**
     * Maps a configuration code to an `AudioRecord` channel mask. Fake stereo is recorded as mono,
     * and any unknown code also falls back to mono.
     */
    public static final int getConfAudioRecord(int iConf) {
        if (iConf == AudioConstant.CONF_MONO || iConf == AudioConstant.CONF_STEREO_FAKE) {
            // For SDK levels above 4 this uses the `CHANNEL_IN` masks; older levels get the legacy
            // `CHANNEL_CONFIGURATION` constants.
            return (Build.VERSION.SDK_INT > 4) ? AudioFormat.CHANNEL_IN_MONO : AudioFormat.CHANNEL_CONFIGURATION_MONO;
        } else if (iConf == AudioConstant.CONF_STEREO) {
            return (Build.VERSION.SDK_INT > 4) ? AudioFormat.CHANNEL_IN_STEREO : AudioFormat.CHANNEL_CONFIGURATION_STEREO;
        }
        return (Build.VERSION.SDK_INT > 4) ? AudioFormat.CHANNEL_IN_MONO : AudioFormat.CHANNEL_CONFIGURATION_MONO;
    }

    /**
     * This is the playback counterpart of `getConfAudioRecord`, with the same mono fallback and
     * SDK split, but it returns `CHANNEL_OUT` masks for `AudioTrack`.
     */
    public static final int getConfAudioTrack(int iConf) {
        if (iConf == AudioConstant.CONF_MONO || iConf == AudioConstant.CONF_STEREO_FAKE) {
            return (Build.VERSION.SDK_INT > 4) ? AudioFormat.CHANNEL_OUT_MONO : AudioFormat.CHANNEL_CONFIGURATION_MONO;
        } else if (iConf == AudioConstant.CONF_STEREO) {
            return (Build.VERSION.SDK_INT > 4) ? AudioFormat.CHANNEL_OUT_STEREO : AudioFormat.CHANNEL_CONFIGURATION_STEREO;
        }
        return (Build.VERSION.SDK_INT > 4) ? AudioFormat.CHANNEL_OUT_MONO : AudioFormat.CHANNEL_CONFIGURATION_MONO;
    }

    /**
     * Returns the label for a sample rate: 11025 gives "11kHz", and a rate not in the list gives
     * an empty string.
     */
    public static String getFreq(int id) {
        return getParam(sFrequency, iFrequency, id);
    }

    /**
     * Matches the label without regard to case, so "22KHZ" gives 22050. An unknown label yields 0.
     */
    public static int getFreq(String label) {
        return getParam(sFrequency, iFrequency, label);
    }

    public static String getFormat(int id) {
        return getParam(sFormat, iFormat, id);
    }

    public static int getFormat(String label) {
        return getParam(sFormat, iFormat, label);
    }

    /**
     * Writing the localized strings into the shared static array changes the labels seen by every
     * later caller, including `getSource(String)`.
     */
    public static String getSource(Context context, int id) {
        sSource[0] = context.getString(R.string.source_mic_front);
        sSource[1] = context.getString(R.string.source_mic_back);
        return getParam(sSource, iSource, id);
    }

    public static int getSource(String label) {
        return getParam(sSource, iSource, label);
    }

    public static String getConfiguration(int id) {
        return getParam(sConf, iConf, id);
    }

    /**
     * If no label matches this returns 0, which is also `CONF_STEREO_FAKE`, so a mistyped label
     * reads as fake stereo.
     */
    public static int getConfiguration(String label) {
        return getParam(sConf, iConf, label);
    }

    public static String getConfigurationBB(int id) {
        return getParam(sConfBB, iConfBB, id);
    }

    public static int getConfigurationBB(String label) {
        return getParam(sConfBB, iConfBB, label);
    }

    public static String getPlageFft(int id) {
        return getParam(sPlageFft, iPlageFft, id);
    }

    public static int getPlageFft(String label) {
        return getParam(sPlageFft, iPlageFft, label);
    }

    public static String getEncoding(int id) {
        return getParam(sEncoding, iEncoding, id);
    }

    public static int getEncoding(String label) {
        return getParam(sEncoding, iEncoding, label);
    }

    public static String getEncodingBB(int id) {
        return getParam(sEncodingBB, iEncodingBB, id);
    }

    public static int getEncodingBB(String label) {
        return getParam(sEncodingBB, iEncodingBB, label);
    }

    public static String getConvert(int id) {
        return getParam(sConvert, iConvert, id);
    }

    public static int getConvert(String label) {
        return getParam(sConvert, iConvert, label);
    }

    /**
     * The localized labels replace the English ones in `sLimit` for all later lookups, including
     * `getLimit(String)`.
     */
    public static String getLimit(Context context, int id) {
        sLimit[0] = context.getString(R.string.recforgefolders);
        sLimit[1] = context.getString(R.string.sdcardfolders);
        sLimit[2] = context.getString(R.string.allfolders);
        return getParam(sLimit, iLimit, id);
    }

    public static int getLimit(String label) {
        return getParam(sLimit, iLimit, label);
    }

    /**
     * All thirteen labels are rewritten on each call, so `getLocale(String)` afterwards matches
     * the names in the current app language.
     */
    public static String getLocale(Context context, int id) {
        sLocale[0] = context.getString(R.string.locale_default);
        sLocale[1] = context.getString(R.string.locale_french);
        sLocale[2] = context.getString(R.string.locale_english);
        sLocale[3] = context.getString(R.string.locale_german);
        sLocale[4] = context.getString(R.string.locale_russian);
        sLocale[5] = context.getString(R.string.locale_simpchinese);
        sLocale[6] = context.getString(R.string.locale_turkish);
        sLocale[7] = context.getString(R.string.locale_hungarian);
        sLocale[8] = context.getString(R.string.locale_italian);
        sLocale[9] = context.getString(R.string.locale_tradchinese);
        sLocale[10] = context.getString(R.string.locale_finnish);
        sLocale[11] = context.getString(R.string.locale_spanish);
        sLocale[12] = context.getString(R.string.locale_portuguese);
        return getParam(sLocale, iLocale, id);
    }

    public static int getLocale(String label) {
        return getParam(sLocale, iLocale, label);
    }

    public static String getTheme(Context context, int id) {
        return getParam(sTheme, iTheme, id);
    }

    public static int getTheme(String label) {
        return getParam(sTheme, iTheme, label);
    }

    /**
     * Once localized, `sYesNo` no longer holds "Yes" and "No", so the labels depend on the last
     * context used.
     */
    public static String getYesNo(Context context, int id) {
        sYesNo[0] = context.getString(R.string.yes);
        sYesNo[1] = context.getString(R.string.no);
        return getParam(sYesNo, iYesNo, id);
    }

    /**
     * Scans the value array in order and returns the label at the first index whose value matches.
     * The loop is bounded by the label array's length, so both arrays must be at least that long.
     * No match returns an empty string.
     */
    public static String getParam(String sLabel[], int iValue[], int iSelValue) {
        for (int i = 0; i < sLabel.length; i++) {
            if (iValue[i] == iSelValue) {
                return sLabel[i];
            }
        }
        return "";
    }

    /**
     * The reverse lookup compares labels case-insensitively and returns the value at the first
     * matching index. A miss returns 0, which some tables also use as a real value, such as
     * `CONF_STEREO_FAKE` in `iConf` and "No" in `iYesNo`.
     */
    public static int getParam(String sLabel[], int iValue[], String sValue) {
        for (int i = 0; i < sLabel.length; i++) {
            if (sLabel[i].equalsIgnoreCase(sValue)) {
                return iValue[i];
            }
        }
        return 0;
    }

    /**
     * Returns the array index of a value, for example `getId(iFrequency, 22050)` gives 4. A value
     * that is not found also gives 0, the same as the first entry.
     */
    public static int getId(int iValue[], int iSelValue) {
        for (int i = 0; i < iValue.length; i++) {
            if (iValue[i] == iSelValue) {
                return i;
            }
        }
        return 0;
    }

    /**
     * Splits the milliseconds into parts by successive remainders. For 3723456 ms: ms = 456,
     * seconds part = 3723000 % 60000 = 3000, minutes part = 3720000 % 3600000 = 120000, hours part
     * = 3600000. The result is "01:02:03:456".
     */
    public static String formatMsToTextMs(long nbMs) {
        long iMs;
        long iSec;
        long iMin;
        long iH;
        iMs = nbMs % 1000;
        iSec = (nbMs - iMs) % 60000;
        iMin = (nbMs - iMs - iSec) % 3600000;
        iH = nbMs - iMs - iSec - iMin;
        // `%02d` pads but does not cut, so 100 hours or more prints with three or more hour
        // digits.
        return String.format("%02d:%02d:%02d:%03d", (iH / 3600000), (iMin / 60000), (iSec / 1000), iMs);
    }

    /**
     * This uses the same arithmetic as `formatMsToTextMs` but drops the milliseconds field,
     * truncating rather than rounding; 3723999 ms prints "01:02:03".
     */
    public static String formatMsToTextSec(long nbMs) {
        long iMs;
        long iSec;
        long iMin;
        long iH;
        iMs = nbMs % 1000;
        iSec = (nbMs - iMs) % 60000;
        iMin = (nbMs - iMs - iSec) % 3600000;
        iH = nbMs - iMs - iSec - iMin;
        return String.format("%02d:%02d:%02d", (iH / 3600000), (iMin / 60000), (iSec / 1000));
    }

    /**
     * Picks the unit by range. The B and KB cases truncate to whole numbers, so 1536 bytes gives
     * "1 KB", while MB keeps two decimals, so 1572864 gives "1.50 MB". `String.format` uses the
     * default locale, so the decimal separator may be a comma. A negative size matches no branch
     * and returns an empty string.
     */
    public static String formatByteToTextSize(float nbBytes) {
        float value;
        String result = "";
        if (nbBytes >= 0 && nbBytes < 1024) {
            value = nbBytes;
            value = (int) value;
            result = String.format("%d B", (int) value);
        } else if (nbBytes >= 1024 && nbBytes < 1048576) {
            value = nbBytes / 1024;
            value = (int) value;
            result = String.format("%d KB", (int) value);
        } else if (nbBytes >= 1048576 && nbBytes < 1073741824) {
            value = nbBytes / 1048576;
            result = String.format("%.02f MB", value);
        } else if (nbBytes >= 1073741824) {
            value = nbBytes / 1073741824;
            result = String.format("%.01f GB", value);
        }
        return result;
    }

    /**
     * Only `CONF_MONO` counts as one channel; both stereo codes count as two, and 16-bit PCM
     * doubles the byte count. For 22050 Hz mono 16-bit, bytesPerMs = 2 * 22050 / 1000 = 44.1, so
     * 441000 bytes give 10000 ms. Zero bytes per ms, as from a zero rate, returns 0 instead of
     * dividing.
     */
    public static long getTimeFromBytes(int iFrequence, int iFormat, int iConfiguration, long nbBytes) {
        long timeMs = 0;
        float bytesPerMs;
        bytesPerMs = 0;
        int numBytesPerSample = 0;
        // Get the number of bytes per sample.
        if (iConfiguration == AudioConstant.CONF_MONO) {
            numBytesPerSample = 1;
        } else {
            numBytesPerSample = 2;
        }
        if (iFormat == AudioFormat.ENCODING_PCM_16BIT) {
            numBytesPerSample = (numBytesPerSample * 16) / 8;
        } else {
            numBytesPerSample = (numBytesPerSample * 8) / 8;
        }
        bytesPerMs = (float) (numBytesPerSample * iFrequence / 1000.0);
        if (bytesPerMs != 0) {
            timeMs = (long) (nbBytes / bytesPerMs);
        }
        return timeMs;
    }

    /**
     * This is the inverse of `getTimeFromBytes`, using the same bytes-per-ms rate. For 22050 Hz
     * mono 16-bit, 10000 ms gives 441000 bytes; the float product is truncated to a long.
     */
    public static long getBytesFromTime(int iFrequence, int iFormat, int iConfiguration, long nbMs) {
        float bytesPerMs;
        bytesPerMs = 0;
        int numBytesPerSample = 0;
        // Get the number of bytes per sample.
        if (iConfiguration == AudioConstant.CONF_MONO) {
            numBytesPerSample = 1;
        } else {
            numBytesPerSample = 2;
        }
        if (iFormat == AudioFormat.ENCODING_PCM_16BIT) {
            numBytesPerSample = (numBytesPerSample * 16) / 8;
        } else {
            numBytesPerSample = (numBytesPerSample * 8) / 8;
        }
        bytesPerMs = (float) (numBytesPerSample * iFrequence / 1000.0);
        return (long) (nbMs * bytesPerMs);
    }

    /**
     * Convert little endian bytes to int.
     *
     * @param b The bytes, least significant first.
     * @return The converted int.
     */
    public static int getByteToInt(byte[] b) {
        // Each byte is masked with 0xff before shifting so a negative byte adds its unsigned
        // value. For example {0x10, 0x27} gives 0x2710 = 10000.
        int ret = 0;
        for (int i = 0; i < b.length; i++) {
            ret += (b[i] & 0xff) << (i * 8);
        }
        return ret;
    }

    /**
     * Smallest power of two not below a positive value; other values are returned unchanged.
     *
     * @param iNeareatPower The value to round up.
     * @return The rounded value.
     */
    public static int nearestPowerOfTwo(int iNeareatPower) {
        // Doubles from 1 until it reaches or passes the input: 3000 becomes 4096, 4096 stays 4096,
        // and 1 stays 1. Zero and negative values skip the loop and come back unchanged.
        if (iNeareatPower > 0) {
            int iPow = 1;
            while (iNeareatPower > iPow) {
                iPow *= 2;
            }
            iNeareatPower = iPow;
        }
        return iNeareatPower;
    }

    /**
     * Convert int to byte[4], little endian.
     *
     * @param i The int type to be converted.
     * @return The converted byte[4].
     */
    public static byte[] intToByte4(int i) {

        // Each shift pair moves the wanted byte into the top 8 bits and then down again, and the
        // cast keeps the low 8 bits. So 0x12345678 becomes {0x78, 0x56, 0x34, 0x12}.
        byte[] mybyte = new byte[4];
        mybyte[3] = (byte) (i >> 24);
        mybyte[2] = (byte) ((i << 8) >> 24);
        mybyte[1] = (byte) ((i << 16) >> 24);
        mybyte[0] = (byte) ((i << 24) >> 24);
        return mybyte;
    }

    /**
     * Convert short to byte[2], little endian.
     *
     * @param s The short type to be converted.
     * @return The converted byte[2].
     */
    public static byte[] shortToByte2(short s) {

        byte[] mybyte = new byte[2];
        // The shift sign-extends negative values, and the mask and cast keep only bits 8 to 15.
        // For -2 (0xFFFE) the result is {0xFE, 0xFF}.
        mybyte[1] = (byte) (s >> 8 & 0xff);
        mybyte[0] = (byte) (s & 0xff);

        return mybyte;

    }

    /**
     * Convert two little endian bytes to short.
     *
     * @param lowBits Low 8 bits of the short data.
     * @param highBits High 8 bits of the short data.
     * @return The converted short.
     */
    public static short littleEndianBytes2Short(byte lowBits, byte highBits) {
        // Masking the low byte stops its sign from spreading into the high bits; the high byte's
        // sign carries through and the cast trims to 16 bits. Low 0x34 with high 0x12 gives 4660,
        // and 0xFF with 0xFF gives -1.
        return (short) ((highBits << 8) | (lowBits & 0xFF));
    }

    /**
     * Convert two big endian bytes to short.
     *
     * @param highBits High 8 bits of the short data.
     * @param lowBits Low 8 bits of the short data.
     * @return The converted short.
     */
    public static short bigEndianBytes2Short(byte highBits, byte lowBits) {
        // This computes the same value as `littleEndianBytes2Short` with the arguments in the
        // opposite order; high 0x12 with low 0x34 also gives 4660.
        return (short) ((highBits << 8) | ((short) lowBits & 0xFF));
    }

    /**
     * `AudioRecord.getMinBufferSize` returns a negative error code for a rate, channel mask and
     * encoding the device cannot record, so a positive size means the combination is accepted.
     */
    public static boolean isSettingsOk(int AUDIO_FREQUENCE, int AUDIO_CONF, int AUDIO_FORMAT) {
        return AudioRecord.getMinBufferSize(AUDIO_FREQUENCE, getConfAudioRecord(AUDIO_CONF), AUDIO_FORMAT) > 0;
    }

    /**
     * SDK levels below 7 report no support without probing. Otherwise the check succeeds only if
     * an `AudioRecord` on the `VOICE_RECOGNITION` source reaches `STATE_INITIALIZED` with the
     * given settings.
     */
    public static boolean isAgcSupported(int AUDIO_FREQUENCE, int AUDIO_CONF, int AUDIO_FORMAT) {
        if (Build.VERSION.SDK_INT < 7) {
            return false;
        }
        int recordBufsize = AudioRecord.getMinBufferSize(AUDIO_FREQUENCE, AudioConstant.getConfAudioRecord(AUDIO_CONF), AUDIO_FORMAT);
        // A minimum size of 1 or less, including an error code, is replaced by 10, which
        // `nearestPowerOfTwo` then raises to 16.
        if (recordBufsize <= 1) {
            recordBufsize = 10;
        }
        recordBufsize = AudioConstant.nearestPowerOfTwo(recordBufsize);
        if (recordBufsize <= 1) {
            recordBufsize = 10;
        }
        AudioRecord ar;
        try {
            // A constructor exception, such as for bad arguments, is caught and reported as
            // unsupported instead of reaching the caller.
            ar = new AudioRecord(MediaRecorder.AudioSource.VOICE_RECOGNITION,
                    AUDIO_FREQUENCE, AudioConstant.getConfAudioRecord(AUDIO_CONF),
                    AUDIO_FORMAT, recordBufsize);
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        if (ar != null) {
            // The recorder is released in both outcomes so the probe does not keep the microphone
            // open for the real recording.
            if (ar.getState() == AudioRecord.STATE_INITIALIZED) {
                try {
                    ar.release();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return true;
            }
            ar.release();
        }
        return false;
    }

    /**
     * Tries rates from 8000 Hz upward, then each configuration in `iConf` order, then each format.
     * It stops at the first combination with a positive minimum buffer size, so on most devices
     * 8000 Hz mono 16-bit is saved. Nothing is written when no combination works.
     */
    public static boolean isMinGoodSettingsFound(SharedPreferences settings) {
        int res = 0;
        for (int i = 0; i < iFrequency.length; i++) {
            for (int j = 0; j < iConf.length; j++) {
                for (int k = 0; k < iFormat.length; k++) {
                    res = AudioRecord.getMinBufferSize(iFrequency[i], AudioConstant.getConfAudioRecord(iConf[j]), iFormat[k]);
                    if (res > 0) {
                        //Save for future uses
                        SharedPreferences.Editor editor = settings.edit();
                        editor.putInt(AudioConstant.PARAM_FORMAT, iFormat[k]);
                        editor.putInt(AudioConstant.PARAM_FREQUENCE, iFrequency[i]);
                        editor.putInt(AudioConstant.PARAM_CONFIGURATION, iConf[j]);
                        // `commit` writes the three values synchronously, so they are stored
                        // before the method returns true.
                        editor.commit();
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Creates a new array of the same component type through reflection, so primitive arrays work
     * too. It copies min(old, new) leading elements, for example five elements resized to three
     * keep the first three. Extra slots hold 0, false or null. A negative size makes
     * `Array.newInstance` throw.
     */
    public static Object resizeArray(Object oldArray, int newSize) {
        int oldSize = Array.getLength(oldArray);
        Class elementType = oldArray.getClass().getComponentType();
        Object newArray = Array.newInstance(
                elementType, newSize);
        int preserveLength = Math.min(oldSize, newSize);
        if (preserveLength > 0) {
            System.arraycopy(oldArray, 0, newArray, 0, preserveLength);
        }
        return newArray;
    }

    /**
     * Debug output hook; does nothing in this build.
     *
     * @param iLevel iLevel : 1=Info / 2=Warning / 3=Error
     */
    public static void DEBUG(int iLevel, String sTag, String sInfo, int iMinLevel) {
    }

    public static void setLanguage(Activity activity, int iLanguage) {
        // The `Configuration` object returned here is modified in place and then passed back to
        // `updateConfiguration`.
        Configuration config = activity.getBaseContext().getResources().getConfiguration();
        String sLanguage = getLanguage(iLanguage);
        Locale locale;
        try {
            // Chinese is reapplied even when the language already matches, because "zh" alone does
            // not tell simplified from traditional; the country code CN or TW carries that
            // difference.
            if (!config.locale.getLanguage().equals(sLanguage)
                    || sLanguage.equals("zh")) {
                if (sLanguage.equals("zh")) {
                    if (iLanguage == LOCALE_SIMPCHINESE) {
                        locale = new Locale("zh", "CN", "");
                    } else if (iLanguage == LOCALE_TRADCHINESE) {
                        locale = new Locale("zh", "TW", "");
                    } else {
                        // This branch runs for `LOCALE_DEFAULT` or any other code when the device
                        // language is "zh", and it falls back to the CN variant.
                        locale = new Locale("zh", "CN", "");
                    }
                } else {
                    locale = new Locale(sLanguage);
                }
                config.locale = locale;
                activity.getBaseContext().getResources().updateConfiguration(config, activity.getBaseContext().getResources().getDisplayMetrics());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Any code not listed, including an empty string, maps to `LOCALE_ENGLISH`, and "zh" maps to
     * `LOCALE_SIMPCHINESE`.
     */
    public static int getLanguage(String sLanguage) {
        int iLanguage = LOCALE_ENGLISH;
        if (sLanguage.equals("fr")) {
            iLanguage = LOCALE_FRENCH;
        } else if (sLanguage.equals("en")) {
            iLanguage = LOCALE_ENGLISH;
        } else if (sLanguage.equals("de")) {
            iLanguage = LOCALE_GERMAN;
        } else if (sLanguage.equals("ru")) {
            iLanguage = LOCALE_RUSSIAN;
        } else if (sLanguage.equals("zh")) {
            iLanguage = LOCALE_SIMPCHINESE;
        } else if (sLanguage.equals("tr")) {
            iLanguage = LOCALE_TURKISH;
        } else if (sLanguage.equals("hu")) {
            iLanguage = LOCALE_HUNGARIAN;
        } else if (sLanguage.equals("it")) {
            iLanguage = LOCALE_ITALIAN;
        } else if (sLanguage.equals("zh")) {
            iLanguage = LOCALE_TRADCHINESE;
        } else if (sLanguage.equals("fi")) {
            iLanguage = LOCALE_FINNISH;
        } else if (sLanguage.equals("es")) {
            iLanguage = LOCALE_SPANISH;
        } else if (sLanguage.equals("pt")) {
            iLanguage = LOCALE_PORTUGUESE;
        }
        return iLanguage;
    }

    /**
     * Simplified and traditional Chinese both give "zh"; `setLanguage` picks the country from the
     * numeric code instead.
     */
    public static String getLanguage(int iLanguage) {
        String sLanguage = "";
        switch (iLanguage) {
            case LOCALE_FRENCH:
                sLanguage = "fr";
                break;
            case LOCALE_ENGLISH:
                sLanguage = "en";
                break;
            case LOCALE_GERMAN:
                sLanguage = "de";
                break;
            case LOCALE_RUSSIAN:
                sLanguage = "ru";
                break;
            case LOCALE_SIMPCHINESE:
                sLanguage = "zh";
                break;
            case LOCALE_TURKISH:
                sLanguage = "tr";
                break;
            case LOCALE_HUNGARIAN:
                sLanguage = "hu";
                break;
            case LOCALE_ITALIAN:
                sLanguage = "it";
                break;
            case LOCALE_TRADCHINESE:
                sLanguage = "zh";
                break;
            case LOCALE_FINNISH:
                sLanguage = "fi";
                break;
            case LOCALE_SPANISH:
                sLanguage = "es";
                break;
            case LOCALE_PORTUGUESE:
                sLanguage = "pt";
                break;
            case LOCALE_DEFAULT:
            default:
                // For the default setting, or any unknown code, this uses the device language if
                // it is one of the supported codes and "en" otherwise. For example, a device set
                // to Japanese gets "en".
                sLanguage = Locale.getDefault().getLanguage();
                if (!sLanguage.equals("fr")
                        && !sLanguage.equals("de")
                        && !sLanguage.equals("en")
                        && !sLanguage.equals("ru")
                        && !sLanguage.equals("zh")
                        && !sLanguage.equals("tr")
                        && !sLanguage.equals("hu")
                        && !sLanguage.equals("it")
                        && !sLanguage.equals("zh")
                        && !sLanguage.equals("fi")
                        && !sLanguage.equals("es")
                        && !sLanguage.equals("pt")) {
                    sLanguage = "en";
                }
                break;
        }
        return sLanguage;
    }

    public static boolean doCreateParent(int iLimitToSdcardParam, String finalFile, String sdcard, boolean bIntentMode) {
        // In intent mode the parent is always allowed, whatever the folder limit.
        if (bIntentMode) {
            return true;
        } else {
            // The parent is created unless the folder is the root of the allowed area.
            switch (iLimitToSdcardParam) {
                case AudioConstant.RECFORGE_FOLDER:
                    // The comparison ignores case and uses the exact string `sdcard +
                    // "/RecForge"`, so a trailing slash on either side makes it unequal and
                    // returns true.
                    return !finalFile.equalsIgnoreCase(sdcard + "/" + "RecForge");
                case AudioConstant.SDCARD_FOLDER:
                    return !finalFile.equalsIgnoreCase(sdcard);
                case AudioConstant.ALL_FOLDER:
                    return true;
            }
        }
        // A limit value other than the three folder codes creates no parent.
        return false;
    }

    public static void setTheme(Activity activity, int iTheme) {
        // Any code other than `THEME_OLD` gets the default style. `Activity.setTheme` only affects
        // views created after it, so it must run before the content view is inflated.
        switch (iTheme) {
            case THEME_OLD:
                activity.setTheme(R.style.Theme_RecForgeTheme_Old);
                break;
            case THEME_DEFAULT:
            default:
                activity.setTheme(R.style.Theme_RecForgeTheme_Default);
                break;
        }
    }

    public static String getLibErrorFromId(int iError) {
        // Codes outside 0 to `error_desc.length - 1`, including negative values, return "unknown"
        // instead of throwing.
        return (iError >= 0 && iError < error_desc.length) ? error_desc[iError] : "unknown";
    }
}
