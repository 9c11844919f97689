/*
 * Keeps the lists of selectable ringtones and notification tones and opens tones for playback. A
 * lazily created singleton builds both lists once in its constructor. Bundled theme tones, files
 * from the private ringtone directory and a silent entry form the ringtone list. Bundled text
 * tones are copied into the shared notification directory; then device tones from RingtoneManager
 * and that directory's files form the notification list, and both lists are sorted by title.
 * Lookups match an item's resource string, while playback opens a Uri directly or resolves a name
 * through the theme, then the private directory.
 */
package cz.dorvezo.ringtone;

import android.Manifest;
import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.media.MediaScannerConnection;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.ParcelFileDescriptor;
import android.provider.Settings;
import android.text.TextUtils;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.ali.Log;
import cz.dorvezo.content.GuiContext;
import cz.dorvezo.data.RingtoneItem;
import cz.dorvezo.gui.R;
import cz.dorvezo.jni.PathsNative;
import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.libsoftphone.account.AccountXml;
import cz.dorvezo.libsoftphone.filestorage.FileStorage;
import cz.dorvezo.libsoftphone.filestorage.FileStorageManager;
import cz.dorvezo.libsoftphone.filestorage.FileUtil;
import cz.dorvezo.libsoftphone.internal.MediaType;
import cz.dorvezo.libsoftphone.permission.Permission;
import cz.dorvezo.theme.Theme;
import cz.dorvezo.theme.ThemeUtil;
import cz.dorvezo.util.LocaleUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

public class RingtoneHandler
{
private static final Log LOG = new Log(RingtoneHandler.class);
	
	/**
	 * Equal to the RingtoneManager constants, so a type value can be passed straight to
	 * RingtoneManager calls such as getActualDefaultRingtoneUri.
	 */
	public static final int TYPE_RINGTONE = RingtoneManager.TYPE_RINGTONE;
    public static final int TYPE_NOTIFICATION = RingtoneManager.TYPE_NOTIFICATION;

	@Retention(RetentionPolicy.SOURCE)
	public @interface Type {}

	/**
	 * Relative directories searched inside the theme; the private custom ringtone directory is
	 * resolved once, when the class is initialized.
	 */
	public static final File PATH = new File("ringtones");
    public static final File TEXT_TONES_PATH = new File("texttones");
	public static final File CUSTOM_PATH = new File(FileStorageManager.getInstance().getStorageDirectory(FileStorage.KIND_RINGTONES, MediaType.AUDIO, FileStorage.LOCATION_PRIVATE));
    public static final String[] RINGTONE_FORMATS = {"mp3", "wav", "opus"};

	/**
	 * Volatile so the double-checked locking in getInstance hands other threads a fully built
	 * handler.
	 */
	private static volatile RingtoneHandler mRingtoneHandler;

    RingtoneItem mSilentTone;

	public static RingtoneHandler getInstance() {
		if (mRingtoneHandler == null) {
			synchronized (RingtoneHandler.class) {
				if (mRingtoneHandler == null) {
					mRingtoneHandler = new RingtoneHandler();					
				}
			}
		}
		
		return mRingtoneHandler;
	}

    public static void reload()
    {
        // The next getInstance builds a new handler, which reloads every list and so picks up
        // files added or removed on disk.
        mRingtoneHandler = null;
    }

    public static File getCustomNotificationPath()
    {
        try
        {
            // Null when the storage manager throws IllegalStateException; callers then skip all
            // work on the shared notification directory.
            return new File(FileStorageManager.getInstance().getStorageDirectory(FileStorage.KIND_NOTIFICATION_TONES, MediaType.AUDIO, FileStorage.LOCATION_SHARED));
        }
        catch (IllegalStateException e)
        {
            return null;
        }
    }

    public static Uri getDefaultRingtoneUri(@Type int type)
    {
        Uri uri = null;

        try
        {
            uri = RingtoneManager.getActualDefaultRingtoneUri(AndroidUtil.getApplicationContext(), type);
            if(uri == null) // no uri means the user selected silence
            {
                LOG.info("User selected silent ringtone, not ringing");
                return null;
            }
        }
        catch (SecurityException ex)
        {
            // Without permission to read the setting through RingtoneManager, the stored value is
            // read from the Settings.System VALUE column of the default ringtone or notification
            // URI.
            Uri uriToQuery;
            if (type == TYPE_NOTIFICATION)
            {
                uriToQuery = Settings.System.DEFAULT_NOTIFICATION_URI;
            }
            else
            {
                uriToQuery = Settings.System.DEFAULT_RINGTONE_URI;
            }
            try (Cursor cursor = AndroidUtil.getApplicationContext().getContentResolver().query(uriToQuery, new String[]{Settings.System.VALUE}, null, null,null))
            {
                if (cursor != null && cursor.moveToFirst()) {
                    uri = Uri.parse(cursor.getString(cursor.getColumnIndexOrThrow(Settings.System.VALUE)));
                }
            }
            catch (Exception e)
            {
                LOG.error("Failed to retrieve actual default tone uri : " + e.getMessage());
            }
        }

        // A resolved URI the app cannot access is replaced by the relative default URI, which the
        // system itself resolves at play time.
        if (!FileStorageManager.getInstance().isUriAccessible(uri))
        {
            uri = RingtoneManager.getDefaultUri(type);
            LOG.warning("Actual default ringtone uri is not accessible, using relative one %s", uri);
        }
        return uri;
    }

    /**
     * Compares titles at PRIMARY strength, so differences in case and accents are ignored and
     * "alarm" and "Álarm" compare equal. A collator is created on each comparison, so it always
     * follows the current display locale.
     */
    Comparator<RingtoneItem> mComparator = (o1, o2) -> {
        Collator collator = Collator.getInstance(LocaleUtil.getDefaultDisplayLocale());
        collator.setStrength(Collator.PRIMARY);
        return collator.compare(o1.getTitle(), o2.getTitle());
    };
	
	/**
	 * Text tones are copied into shared storage before the notification list reads that directory,
	 * so freshly copied files get listed, and sorting runs last over everything loaded. The field
	 * initializers declared below still run before this body.
	 */
	private RingtoneHandler() {
        loadApplicationRingtones();
        copyApplicationTexttonesOnStorage();
        loadDeviceNotificationTones();
        loadDeviceRingtones();
        sortRingtones();
	}

    private void sortRingtones() {
        mRingtones.sort(mComparator);
        mNotificationtones.sort(mComparator);
    }

    private List<RingtoneItem> mRingtones = new ArrayList<>();
	private RingtoneManager mManager = new RingtoneManager(AndroidUtil.getContext());

    private List<RingtoneItem> mNotificationtones = new ArrayList<>();

	/**
	 * Returns the live internal list, so every caller shares the same instance; any other type
	 * value throws.
	 */
	public List<RingtoneItem> getRingtones(@Type int type) {
        switch (type)
        {
            case TYPE_RINGTONE:
                return mRingtones;
            case TYPE_NOTIFICATION:
                return mNotificationtones;
            default:
                throw new IllegalArgumentException("Invalid ringtone type: " + type);
        }
	}

    public RingtoneItem getCurrentTextTone(String accountId)
    {
        // The account's own tone comes first; an empty account id, an unknown account or an empty
        // setting falls back to the global notification tone.
        final AccountXml account = TextUtils.isEmpty(accountId) ? null : Instance.Registration.getAccount(accountId);
        String ringtoneUri = account == null ? null : account.getString("notificationTone");

        String defaultNotificationTone = GuiContext.instance().notificationTone.get();

        if (TextUtils.isEmpty(ringtoneUri)) {
            ringtoneUri = defaultNotificationTone;
        }

        // The silent marker needs a fresh item because the notification list holds no silent
        // entry, so queryRingtone would return null for it.
        if ("silent".equals(ringtoneUri)) {
            return new RingtoneItem(AndroidUtil.getResources().getString(R.string.ringtone_silent), "silent");
        }

        return queryRingtone(TYPE_NOTIFICATION, ringtoneUri);
    }

    public RingtoneItem getDefaultTone()
    {
        Uri defaultRingtoneUri = RingtoneHandler.getDefaultRingtoneUri(RingtoneManager.TYPE_RINGTONE);
        // Null means the user chose silence as the system ringtone.
        if (defaultRingtoneUri == null)
            return null;
        return new RingtoneItem(AndroidUtil.getResources().getString(R.string.default_lbl), defaultRingtoneUri);
    }

    /**
     * Linear search that returns the first item whose resource, as a string, equals the given
     * value, or null. Bundled tones match by bare name and device tones by their full URI string.
     */
    public RingtoneItem queryRingtone(@Type int type, String resource)
    {
        for (RingtoneItem item : getRingtones(type)) {
            if (item.getResource().toString().equals(resource)) {
                return item;
            }
        }
        return null;
    }

	private void loadDeviceRingtones() {
		
		// Each loader creates its own manager and sets its type, since the type decides which
		// tones getCursor returns.
		mManager = new RingtoneManager(AndroidUtil.getContext());
		mManager.setType(RingtoneManager.TYPE_RINGTONE);
		try (Cursor cursor = mManager.getCursor()) {
		
			while (cursor.moveToNext()) {
				String name = cursor.getString(RingtoneManager.TITLE_COLUMN_INDEX);
				
				Uri ringtoneUri = mManager.getRingtoneUri(cursor.getPosition());
                // Rows without a URI are skipped; any failure while reading logs a warning and
                // keeps the tones added so far.
                if (ringtoneUri != null) {
                    mRingtones.add(new RingtoneItem(name, ringtoneUri));
                }

            }
		} catch (Exception e) {
			LOG.warning("Exception when loading devices tones "+ e.getMessage());
		}
	}
	
	private void loadDeviceNotificationTones() {
        File customPath = getCustomNotificationPath();
        // Without the shared directory no notification tones are loaded at all, not even the
        // device ones.
        if (customPath == null)
            return;
		mManager = new RingtoneManager(AndroidUtil.getContext());
		mManager.setType(RingtoneManager.TYPE_NOTIFICATION);
        try (Cursor cursor = mManager.getCursor()) {
			while (cursor.moveToNext()) {
				RingtoneItem rI = new RingtoneItem(
						cursor.getString(RingtoneManager.TITLE_COLUMN_INDEX),
						mManager.getRingtoneUri(cursor.getPosition()));
				mNotificationtones.add(rI);
			}

            File[] files = customPath.listFiles();
            if(files == null)
                return;

            for (File file : files) {
                if(file.isDirectory())
                    continue;

                Uri uri = FileStorageManager.getInstance().getUri(file);
                if(uri == null)
                    continue;

                RingtoneItem rI = new RingtoneItem(FileUtil.getFileNameWithoutExtension(file.getName()), uri);

                // A file from the directory is added only when no equal item is in the list yet,
                // for example from the media store rows above.
                if(!mNotificationtones.contains(rI))
                    mNotificationtones.add(rI);
            }

        } catch (IllegalArgumentException e) {
            // Only these two exception types are caught; items added before the failure stay in
            // the list.
            LOG.warning("IllegalArgumentException when loading devices tones "+ e.getMessage());
        } catch (NullPointerException e) {
            LOG.warning("NullPointerException when loading devices tones "+ e.getMessage());
        }
	}

	private void loadApplicationRingtones() {
        // optionally use a cloud theme
        File cloudThemePath = new File(PathsNative.data(), ThemeUtil.THEME_DIR);
        // Names come from the theme, which also looks in the cloud theme directory under the data
        // path. Each item keeps the bare name as its resource and is titled by the theme string
        // @ringtone_<name>, or by the name when that string is empty.
        String tones[] = Theme.instance().getListOfFiles(cloudThemePath, PATH).toArray(new String[0]);
		
		for (String r : tones) {
            String name = Theme.getString("@ringtone_" + r);
            if(TextUtils.isEmpty(name)) {
                name = r;
            }
            mRingtones.add(new RingtoneItem( name, r));
        }

        loadCustomRingtones();

        // Uses the same "silent" resource marker that getCurrentTextTone checks, and is sorted
        // together with the other ringtones.
        mSilentTone = new RingtoneItem(AndroidUtil.getResources().getString(R.string.ringtone_silent), "silent");
        mRingtones.add(mSilentTone);
	}

    public void copyApplicationTexttonesOnStorage() {
        // Before Android 13, writing to shared storage needs both external storage permissions;
        // without them nothing is copied.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU && !AndroidUtil.checkPermission(Permission.fromStrings(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)))
            return;
        File customPath = getCustomNotificationPath();
        if (customPath == null)
            return;
        if(customPath.list() == null || customPath.list().length == 0)  // Copy the built-in text tones only while the directory is still empty.
        {
            File cloudThemePath = new File(PathsNative.data(), ThemeUtil.THEME_DIR);
            String texttones[] = Theme.instance().getListOfFilesWithExt(cloudThemePath, TEXT_TONES_PATH).toArray(new String[0]);

            for (String r : texttones)
            {
                // Example: "ping.mp3" splits into "ping" and "mp3"; if @texttone_ping gives
                // "Ping", the stream opened by the base name "ping" is saved as "Ping.mp3". Only
                // the first two dot-separated parts are used.
                String[] arr = r.split("\\.");
                String name = arr[0];
                String localizedName = Theme.getString("@texttone_" + arr[0]);
                if (!TextUtils.isEmpty(localizedName))
                {
                    name = localizedName;
                }
                if (arr.length > 1)
                {
                    name += ".".concat(arr[1]);
                }
                FileStorage fileStorage = FileStorageManager.getInstance();
                if (fileStorage.save(getTexttone(arr[0]), name, FileStorage.KIND_NOTIFICATION_TONES, FileStorage.LOCATION_SHARED) != null) {
                    File file = fileStorage.getFile(name, FileStorage.KIND_NOTIFICATION_TONES, FileStorage.LOCATION_SHARED);
                    // Scanning lets the media store index the new file, so RingtoneManager can
                    // offer it as a notification tone.
                    MediaScannerConnection.scanFile(AndroidUtil.getContext(), new String[]{file.getAbsolutePath()}, null, null);
                }
            }
        }
    }

    private void loadCustomRingtones() {
        // Null when the directory is missing or unreadable. Titles drop the extension, while the
        // resource keeps the full file name that getRingtoneFd later opens in this directory.
        String customTones[] = CUSTOM_PATH.list();

        if(customTones == null)
            return;

        for (String r : customTones) {
            mRingtones.add(new RingtoneItem(
                    FileUtil.getFileNameWithoutExtension(r), r));
        }
    }

    public InputStream getTexttone(String name)
    {
        return Theme.instance().open(TEXT_TONES_PATH, name, RINGTONE_FORMATS);
    }

	public InputStream getRingtone(String name) {
		// The theme is searched first, trying each supported format; only when it has no match is
		// private ringtone storage tried, and a failure there is logged before null is returned.
		InputStream ringtone = Theme.instance().open(PATH, name, RINGTONE_FORMATS);
		
		if(ringtone != null) {
            return ringtone;
        }else {

			try {
				FileStorage fileStorage = FileStorageManager.getInstance();
				File customFile = fileStorage.getFile(name, FileStorage.KIND_RINGTONES, FileStorage.LOCATION_PRIVATE);
				if(customFile == null) {
					throw new FileNotFoundException("File " + name + "not exist");
				}
				Uri customFileUri = fileStorage.getUri(customFile);
				if (customFileUri == null) {
					throw new FileNotFoundException("Can't get uri from file " + name);
				}
				return fileStorage.getInputStream(customFileUri);
			} catch (FileNotFoundException e) {
				LOG.error("Failed to get ringtone stream for " + name + " with exception: %s", e.getMessage());
			}
		}
        return ringtone;        
    }
    
    public MediaPlayer getRingtonePlayer(Context context, Object tone)
    {
        return getMediaPlayer(context, PATH, tone, AndroidUtil.getRingtoneAttributes());
    }

    public MediaPlayer getMediaPlayer(Context context, File path, Object tone, AudioAttributes audioAttributes)
    {
        MediaPlayer player = null;
        try
        {
            player = new MediaPlayer();
            // A Uri goes to MediaPlayer directly; a String is a tone name resolved through
            // getRingtoneFd; any other type yields null.
            if (tone instanceof Uri)
            {
                Uri uri = (Uri) tone;
                player.setDataSource(context, uri);
            }
            else if (tone instanceof String)
            {
                String ringtone = (String) tone;
                // setDataSource keeps its own duplicate of the descriptor, so it is closed here,
                // also when setDataSource fails.
                try (AssetFileDescriptor assetFd = getRingtoneFd(path, ringtone))
                {
                    if (assetFd == null)
                        throw new IOException("bad file descriptor");
                    player.setDataSource(assetFd.getFileDescriptor(),
                            assetFd.getStartOffset(), assetFd.getLength());
                }
            }
            else
            {
                return null;
            }
            // Attributes must be set before prepare, and prepare is synchronous, so the returned
            // player is ready to start.
            if (audioAttributes != null)
                player.setAudioAttributes(audioAttributes);
            player.prepare();
            return player;
        } catch (RuntimeException | IOException ignored)
        {
            // Any failure releases the native player and returns null, so callers need only a null
            // check.
            if (player != null)
                player.release();
        }
        return null;
    }

    public AssetFileDescriptor getRingtoneFd(String name) {
        return getRingtoneFd(PATH, name);
    }

	public AssetFileDescriptor getRingtoneFd(File path, String name) {
		// The path steers only the theme lookup; the fallback always opens the name inside
		// CUSTOM_PATH.
		AssetFileDescriptor assets = Theme.instance().openFd(path, name, RINGTONE_FORMATS);
		
		if(assets == null)
			try {
				FileInputStream fis = new FileInputStream(new File(CUSTOM_PATH, name));
				try {
					// The duplicate stays valid after the stream closes below, and the descriptor
					// spans the whole file, from offset 0 for its stat size.
					ParcelFileDescriptor pfd = ParcelFileDescriptor.dup(fis.getFD());

                    assets = new AssetFileDescriptor(pfd, 0, pfd.getStatSize());
				} finally {
					fis.close();
				}
			} catch (IOException e) {
                LOG.error("Failed to get FD for %s with exception: %s", name, e.getMessage());
            }
		
		return assets;
	}

    public boolean isHandlerCopiedTextTonesOnStorage()
    {
        File customPath = getCustomNotificationPath();
        // True whenever the directory can be listed, even when it is empty.
        return customPath != null && customPath.list() != null;
    }

    public RingtoneItem getSilentTone() {
        return mSilentTone;
    }

    public void reset() {
        // Only files on disk are deleted; the in-memory lists keep their items until reload leads
        // to a new handler.
        FileStorageManager.getInstance().delete(CUSTOM_PATH);
        FileStorageManager.getInstance().delete(getCustomNotificationPath());
    }
}
