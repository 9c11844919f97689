package cz.dorvezo.startup;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;

import cz.dorvezo.ali.Log;

/**
 * Reads the manifest meta-data of the application and its components once and keeps it.
 */
public class MetaDataHolder {

    private static final Log LOG = new Log(MetaDataHolder.class);

    private final Context mContext;
    private Bundle mApplicationMetaData;

    public MetaDataHolder(Context context) {
        mContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    /**
     * The application's meta-data; an empty bundle when the manifest declares none.
     */
    public synchronized Bundle getApplicationMetaData() {
        if (mApplicationMetaData == null) {
            Bundle metaData = null;
            try {
                metaData = mContext.getPackageManager()
                        .getApplicationInfo(mContext.getPackageName(), PackageManager.GET_META_DATA).metaData;
            } catch (PackageManager.NameNotFoundException e) {
                LOG.warning("Application info not found: %s", e);
            }
            mApplicationMetaData = metaData != null ? metaData : new Bundle();
        }
        return mApplicationMetaData;
    }
}
