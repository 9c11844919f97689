package cz.dorvezo.deeplink.entity;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import androidx.annotation.Nullable;

/**
 * A cloud account as carried by a provisioning link, QR code, NFC tag or router intent. Its raw
 * form (the part after the scheme) is {@code [//]AUTHORITY[:PASSWORD]}, both percent-encoded,
 * where the authority is what the sign-in field takes: {@code [user@]cloudid[*][;portal]}; a
 * trailing '*' on the cloud id asks for the test portal.
 */
public final class CloudAccount implements Parcelable {

    private final String mUsername;
    private final String mCloudId;
    private final boolean mTest;
    private final String mPortalType;
    private final String mPassword;

    public CloudAccount(@Nullable String username, String cloudId, @Nullable String portalType,
                        @Nullable String password) {
        String id = cloudId == null ? "" : cloudId;
        mTest = id.endsWith("*");
        mCloudId = mTest ? id.substring(0, id.length() - 1) : id;
        mUsername = TextUtils.isEmpty(username) ? null : username;
        mPortalType = TextUtils.isEmpty(portalType) ? null : portalType;
        mPassword = password;
    }

    /**
     * Parses the part of a link after its scheme; null when it names no cloud id.
     */
    @Nullable
    public static CloudAccount parseRaw(@Nullable String raw) {
        if (raw == null) {
            return null;
        }
        String data = raw.trim();
        if (data.startsWith("//")) {
            data = data.substring(2);
        }
        int query = data.indexOf('?');
        if (query >= 0) {
            data = data.substring(0, query);
        }
        if (data.endsWith("/")) {
            data = data.substring(0, data.length() - 1);
        }
        String password = null;
        int colon = data.indexOf(':');
        if (colon >= 0) {
            password = Uri.decode(data.substring(colon + 1));
            data = data.substring(0, colon);
        }
        String authority = Uri.decode(data);
        String portal = null;
        int semi = authority.lastIndexOf(';');
        if (semi >= 0) {
            portal = authority.substring(semi + 1);
            authority = authority.substring(0, semi);
        }
        String username = null;
        String cloudId = authority;
        int at = authority.lastIndexOf('@');
        if (at >= 0) {
            username = authority.substring(0, at);
            cloudId = authority.substring(at + 1);
        }
        if (TextUtils.isEmpty(cloudId) || "*".equals(cloudId)) {
            return null;
        }
        return new CloudAccount(username, cloudId, portal, password);
    }

    /**
     * Parses a whole link ({@code scheme:raw}); null when it is none.
     */
    @Nullable
    public static CloudAccount parse(@Nullable String url) {
        if (url == null) {
            return null;
        }
        int colon = url.indexOf(':');
        if (colon <= 0) {
            return null;
        }
        String scheme = url.substring(0, colon).toLowerCase(java.util.Locale.ROOT);
        if (scheme.equals("http") || scheme.equals("https")) {
            // A web link carries the account in its query.
            return parse(Uri.parse(url));
        }
        return parseRaw(url.substring(colon + 1));
    }

    /**
     * Parses a link URI. A hierarchical content or file URI (a shared file) is no account and
     * gives null; an opaque one is the form {@link #toUri} writes.
     */
    @Nullable
    public static CloudAccount parse(@Nullable Uri uri) {
        if (uri == null || uri.getScheme() == null) {
            return null;
        }
        String scheme = uri.getScheme().toLowerCase(java.util.Locale.ROOT);
        if (scheme.equals("http") || scheme.equals("https")) {
            String account = uri.getQueryParameter("account");
            CloudAccount parsed = parseRaw(account == null ? null : Uri.encode(account, "@;*"));
            if (parsed != null && uri.getQueryParameter("password") != null) {
                return new CloudAccount(parsed.mUsername, parsed.getFullCloudId(), parsed.mPortalType,
                        uri.getQueryParameter("password"));
            }
            return parsed;
        }
        if (!uri.isOpaque() && (scheme.equals("content") || scheme.equals("file"))) {
            return null;
        }
        return parseRaw(uri.getEncodedSchemeSpecificPart());
    }

    /**
     * The account as an opaque URI of the given scheme, readable by {@link #parse(Uri)}.
     */
    public Uri toUri(String scheme) {
        StringBuilder raw = new StringBuilder(Uri.encode(getAuthority(), "@;*"));
        if (hasPassword()) {
            raw.append(':').append(Uri.encode(mPassword));
        }
        return Uri.parse(scheme + ":" + raw);
    }

    public boolean hasAuthority() {
        return !TextUtils.isEmpty(mCloudId);
    }

    /**
     * What the sign-in field takes: {@code [user@]cloudid[*][;portal]}.
     */
    public String getAuthority() {
        StringBuilder sb = new StringBuilder();
        if (mUsername != null) {
            sb.append(mUsername).append('@');
        }
        sb.append(getFullCloudId());
        if (mPortalType != null) {
            sb.append(';').append(mPortalType);
        }
        return sb.toString();
    }

    public boolean hasPassword() {
        return mPassword != null && !mPassword.isEmpty();
    }

    @Nullable
    public String getPassword() {
        return mPassword;
    }

    @Nullable
    public String getUsername() {
        return mUsername;
    }

    /**
     * The cloud id without the test marker.
     */
    public String getCloudId() {
        return mCloudId;
    }

    /**
     * The cloud id with the trailing '*' when the account asks for the test portal.
     */
    public String getFullCloudId() {
        return getFullCloudId(mCloudId);
    }

    /**
     * The given cloud host with the account's test marker.
     */
    public String getFullCloudId(String cloudHost) {
        return mTest ? cloudHost + "*" : cloudHost;
    }

    /**
     * The web portal named in the link (e.g. "beta"), or null.
     */
    @Nullable
    public String getPortalType() {
        return mPortalType;
    }

    @Override
    public String toString() {
        return "CloudAccount{" + getAuthority() + (hasPassword() ? ", password set" : "") + "}";
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mUsername);
        dest.writeString(getFullCloudId());
        dest.writeString(mPortalType);
        dest.writeString(mPassword);
    }

    public static final Creator<CloudAccount> CREATOR = new Creator<CloudAccount>() {
        @Override
        public CloudAccount createFromParcel(Parcel in) {
            return new CloudAccount(in.readString(), in.readString(), in.readString(), in.readString());
        }

        @Override
        public CloudAccount[] newArray(int size) {
            return new CloudAccount[size];
        }
    };
}
