/*
 * Backups hold a properties dump of Engine.prefs as a 16-byte salt, a 12-byte IV and the AES-GCM
 * output with its tag, written to configuration.backup inside a directory or to the given file
 * itself. Decryption reads the file named by the last setRestoreFilePath and keeps the result in a
 * static until restoreDecryptedConfigurations copies it into Engine once and clears it. Any cipher
 * failure, including a short or corrupt file, is reported as a wrong password, and backupItems is
 * not used.
 */
package cz.dorvezo.stubs.engine;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.libsoftphone.callback.ConfigCallback;
import cz.dorvezo.libsoftphone.data.BackupItem;
import cz.dorvezo.softphone.content.SoftphoneGuiContext;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * STAND-IN for the native part of the softphone context ({@link SoftphoneGuiContext}): the
 * password-encrypted backup of the engine's preferences (AES-GCM, key from the password by
 * PBKDF2) and its restore; the in-app purchase check result is recorded; single sign-on and URL
 * processing are not offered by this stand-in.
 */
@Implements(SoftphoneGuiContext.class)
public class ShadowStartupSoftphoneGuiContext extends ShadowStartupGuiContext {

    /** The last purchase-check result reported, null before any. */
    public static volatile Boolean iabCheckResult;

    private static volatile String sRestoreFilePath;
    private static volatile Properties sDecrypted;

    @Implementation
    protected void onIabCheckResult(boolean success) {
        iabCheckResult = success;
    }

    @Implementation
    protected boolean restoreDecryptedConfigurations() {
        Properties decrypted = sDecrypted;
        if (decrypted == null) {
            return false;
        }
        for (String name : decrypted.stringPropertyNames()) {
            Engine.setPreference(name, decrypted.getProperty(name));
        }
        sDecrypted = null;
        return true;
    }

    @Implementation
    protected boolean processUrl(String url, boolean invalidSignature) {
        return false;
    }

    @Implementation
    protected void requestSsoToken() {
    }

    @Implementation
    protected void resetOutgoingCallHandling() {
    }

    @Implementation
    protected boolean isSsoTokenExpired() {
        return false;
    }

    @Implementation
    protected boolean handleUrlCommand(String text) {
        return false;
    }

    @Implementation
    protected void setRestoreFilePath(String path) {
        sRestoreFilePath = path;
    }

    @Implementation
    protected void encryptConfigurations(String password, File storagePath, BackupItem[] backupItems,
                                         ConfigCallback configCallback) {
        try {
            Properties properties = new Properties();
            for (Map.Entry<String, String> pref : Engine.prefs.entrySet()) {
                properties.setProperty(pref.getKey(), pref.getValue());
            }
            java.io.StringWriter text = new java.io.StringWriter();
            properties.store(text, null);
            File file = storagePath.isDirectory() ? new File(storagePath, "configuration.backup") : storagePath;
            Files.write(file.toPath(), crypt(Cipher.ENCRYPT_MODE, password, text.toString().getBytes(StandardCharsets.UTF_8)));
            configCallback.onResult(true, null);
        } catch (IOException | GeneralSecurityException e) {
            configCallback.onResult(false, e.getMessage());
        }
    }

    @Implementation
    protected void decryptConfigurations(String password, ConfigCallback configCallback) {
        String path = sRestoreFilePath;
        if (path == null || !new File(path).isFile()) {
            configCallback.onResult(false, "No backup file");
            return;
        }
        try {
            byte[] plain = crypt(Cipher.DECRYPT_MODE, password, Files.readAllBytes(new File(path).toPath()));
            Properties properties = new Properties();
            properties.load(new java.io.StringReader(new String(plain, StandardCharsets.UTF_8)));
            sDecrypted = properties;
            configCallback.onResult(true, null);
        } catch (GeneralSecurityException e) {
            configCallback.onResult(false, "Wrong password");
        } catch (IOException e) {
            configCallback.onResult(false, e.getMessage());
        }
    }

    @Implementation
    protected String generateFileId() {
        return UUID.randomUUID().toString();
    }

    /** Salt (16 bytes) and IV (12 bytes) lead the encrypted data. */
    private static byte[] crypt(int mode, String password, byte[] data) throws GeneralSecurityException {
        byte[] salt = new byte[16];
        byte[] iv = new byte[12];
        byte[] body = data;
        if (mode == Cipher.ENCRYPT_MODE) {
            SecureRandom random = new SecureRandom();
            random.nextBytes(salt);
            random.nextBytes(iv);
        } else {
            if (data.length < 28) {
                throw new GeneralSecurityException("Backup too short");
            }
            ByteBuffer in = ByteBuffer.wrap(data);
            in.get(salt);
            in.get(iv);
            body = new byte[in.remaining()];
            in.get(body);
        }
        byte[] key = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256")
                .generateSecret(new PBEKeySpec((password == null ? "" : password).toCharArray(), salt, 10000, 256))
                .getEncoded();
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(mode, new SecretKeySpec(key, "AES"), new GCMParameterSpec(128, iv));
        byte[] result = cipher.doFinal(body);
        if (mode == Cipher.DECRYPT_MODE) {
            return result;
        }
        return ByteBuffer.allocate(28 + result.length).put(salt).put(iv).put(result).array();
    }
}
