package cz.dorvezo.cloudsoftphone.nfc;

import android.content.Intent;
import android.net.Uri;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.os.Parcelable;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import cz.dorvezo.ali.Log;
import cz.dorvezo.deeplink.entity.CloudAccount;

/**
 * Reads the cloud accounts an NFC tag carries, from the NDEF messages of an NFC discovery intent.
 * URI records and text records holding a provisioning link are understood.
 */
public final class NfcTagParser {

    private static final Log LOG = new Log(NfcTagParser.class);

    private NfcTagParser() {
    }

    /**
     * The accounts in the intent's NDEF messages, in order; empty when it is no NFC intent or
     * holds none. Never null.
     */
    @NonNull
    public static List<CloudAccount> parseIntent(@Nullable Intent intent) {
        List<CloudAccount> accounts = new ArrayList<>();
        if (intent == null || !isNfcAction(intent.getAction())) {
            return accounts;
        }
        Parcelable[] messages = intent.getParcelableArrayExtra(NfcAdapter.EXTRA_NDEF_MESSAGES);
        if (messages == null) {
            // NDEF_DISCOVERED for a URI record carries the URI as the intent's data.
            CloudAccount account = intent.getData() == null ? null : CloudAccount.parse(intent.getData().toString());
            if (account != null) {
                accounts.add(account);
            }
            return accounts;
        }
        for (Parcelable message : messages) {
            if (!(message instanceof NdefMessage)) {
                continue;
            }
            for (NdefRecord record : ((NdefMessage) message).getRecords()) {
                CloudAccount account = parseRecord(record);
                if (account != null) {
                    accounts.add(account);
                }
            }
        }
        return accounts;
    }

    private static boolean isNfcAction(@Nullable String action) {
        return NfcAdapter.ACTION_NDEF_DISCOVERED.equals(action)
                || NfcAdapter.ACTION_TAG_DISCOVERED.equals(action)
                || NfcAdapter.ACTION_TECH_DISCOVERED.equals(action);
    }

    @Nullable
    private static CloudAccount parseRecord(NdefRecord record) {
        try {
            Uri uri = record.toUri();
            if (uri != null) {
                return CloudAccount.parse(uri.toString());
            }
            if (record.getTnf() == NdefRecord.TNF_WELL_KNOWN
                    && Arrays.equals(record.getType(), NdefRecord.RTD_TEXT)) {
                byte[] payload = record.getPayload();
                if (payload.length == 0) {
                    return null;
                }
                // Status byte: bit 7 = UTF-16, bits 0-5 = language code length.
                int languageLength = payload[0] & 0x3f;
                boolean utf16 = (payload[0] & 0x80) != 0;
                String text = new String(payload, 1 + languageLength, payload.length - 1 - languageLength,
                        utf16 ? StandardCharsets.UTF_16 : StandardCharsets.UTF_8);
                return CloudAccount.parse(text.trim());
            }
        } catch (RuntimeException e) {
            LOG.warning("Unreadable NFC record: %s", e);
        }
        return null;
    }
}
