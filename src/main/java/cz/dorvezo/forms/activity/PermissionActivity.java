/*
 * Shows a screen of permission rows (PermissionView) and lets the user grant each one through the
 * matching system flow. onCreate binds the rows, maps the runtime-permission rows to Permission
 * objects, registers this activity as their request and reset listener, and makes rows visible for
 * permissions the app's manifest requests. onResume reads every state again: runtime permissions,
 * battery-optimization exemption, DND access, exact alarms and MIUI autostart. Changes the user
 * made in system settings therefore show when they come back. onPermissionRequested sends a tap to
 * the right flow by comparing the view's identity, and onPermissionReset handles the
 * battery-optimization and DND rows.
 */
package cz.dorvezo.forms.activity;

import android.Manifest;
import android.app.AlarmManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.provider.Settings;
import android.view.MenuItem;
import android.view.View;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.ali.Log;
import cz.dorvezo.forms.widget.PermissionView;
import cz.dorvezo.gui.R;
import cz.dorvezo.libsoftphone.internal.DndUtil;
import cz.dorvezo.libsoftphone.internal.XiaomiUtil;
import cz.dorvezo.libsoftphone.permission.Permission;
import cz.dorvezo.util.BatteryOptimizationUtil;
import cz.dorvezo.util.Permissions;
import cz.dorvezo.util.Util;

import java.util.HashMap;
import java.util.Map;

public class PermissionActivity extends Activity implements PermissionView.OnPermissionRequested, PermissionView.OnPermissionReset {
    private static final Log LOG = new Log(PermissionActivity.class);

    private PermissionView mBatteryOptimization;
    private PermissionView mDnd;
    private PermissionView mAlarmView;
    private PermissionView mBluetoothView;
    private PermissionView mXiaomiAutostart;

    /**
     * Only rows backed by a runtime Permission go in here. Battery optimization, DND, exact alarm
     * and Xiaomi autostart are absent, so onResume and the last branch of onPermissionRequested
     * handle those rows by their own fields.
     */
    private final HashMap<PermissionView, Permission> mPermissions = new HashMap<>();

    /**
     * Starts the exact-alarm settings screen. It is created in onCreate because AndroidX requires
     * result launchers to be registered before the activity is started.
     */
    private ActivityResultLauncher<Intent> mAlarmPermissionLauncher;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.form_permission);

        mBatteryOptimization = findViewById(R.id.battery_optimization);
        mXiaomiAutostart = findViewById(R.id.xiaomi_autostart);

        mDnd = findViewById(R.id.dnd);

        PermissionView cameraView = findViewById(R.id.camera);
        PermissionView contactsView = findViewById(R.id.contacts);
        PermissionView locationView = findViewById(R.id.location);
        PermissionView microphoneView = findViewById(R.id.microphone);
        PermissionView phoneView = findViewById(R.id.phone);
        PermissionView storageView = findViewById(R.id.storage);
        PermissionView notificationView = findViewById(R.id.notification);
        mBluetoothView = findViewById(R.id.bluetooth);
        mAlarmView = findViewById(R.id.alarm);

        mPermissions.put(notificationView, Permissions.NOTIFICATION);
        mPermissions.put(cameraView, Permissions.CAMERA);
        mPermissions.put(contactsView, Permissions.CONTACT);
        mPermissions.put(locationView, Permissions.LOCATION);
        mPermissions.put(microphoneView, Permissions.MICROPHONE);
        mPermissions.put(phoneView, Permissions.PHONE);
        mPermissions.put(storageView, Permissions.STORAGE);
        mPermissions.put(mBluetoothView, Permissions.BLUETOOTH);


        mAlarmPermissionLauncher = registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(),
                result -> {
                    //We don't really care about the result, as we will take the current state from AlarmManager in onResume
                }
        );


        // Only battery optimization, Xiaomi autostart and DND get a reset listener. The other rows
        // only report requests.
        mBatteryOptimization.setOnPermissionRequested(this);
        mBatteryOptimization.setOnPermissionReset(this);
        mXiaomiAutostart.setOnPermissionRequested(this);
        mXiaomiAutostart.setOnPermissionReset(this);
        mDnd.setOnPermissionRequested(this);
        mDnd.setOnPermissionReset(this);
        mBluetoothView.setOnPermissionRequested(this);
        mAlarmView.setOnPermissionRequested(this);
        notificationView.setOnPermissionRequested(this);
        cameraView.setOnPermissionRequested(this);
        contactsView.setOnPermissionRequested(this);
        locationView.setOnPermissionRequested(this);
        microphoneView.setOnPermissionRequested(this);
        phoneView.setOnPermissionRequested(this);
        storageView.setOnPermissionRequested(this);


        try {
            // Lists every permission declared in this app's manifest. Each one turns on at most
            // one row, and rows for undeclared permissions get no visibility change here.
            String[] permissions = getPackageManager().getPackageInfo(getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions;
            for (String permission : permissions) {
                // Notification is matched through the Permission's contains check, not a single
                // manifest constant, so it is tested before the switch.
                if (Permissions.NOTIFICATION.contains(permission)) {
                    notificationView.setVisibility(View.VISIBLE);
                } else {
                    switch (permission) {
                        case Manifest.permission.CAMERA:
                            cameraView.setVisibility(View.VISIBLE);
                            break;
                        case Manifest.permission.READ_CONTACTS:
                            contactsView.setVisibility(View.VISIBLE);
                            break;
                        case Manifest.permission.RECORD_AUDIO:
                            microphoneView.setVisibility(View.VISIBLE);
                            break;
                        case Manifest.permission.CALL_PHONE:
                            phoneView.setVisibility(View.VISIBLE);
                            break;
                        case Manifest.permission.READ_EXTERNAL_STORAGE:
                            // On Android 13 (TIRAMISU) and later the storage row is hidden even
                            // when READ_EXTERNAL_STORAGE is declared.
                            storageView.setVisibility(Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU
                                    ? View.VISIBLE
                                    : View.GONE);
                            break;
                        case Manifest.permission.ACCESS_FINE_LOCATION:
                            locationView.setVisibility(View.VISIBLE);
                            break;
                        case Manifest.permission.ACCESS_NOTIFICATION_POLICY:
                            mDnd.setVisibility(View.VISIBLE);
                            break;
                        case Manifest.permission.BLUETOOTH_CONNECT:
                            // Android 12 (S) is where BLUETOOTH_CONNECT became a runtime
                            // permission.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                                mBluetoothView.setVisibility(View.VISIBLE);
                            }
                            break;
                        case Manifest.permission.SCHEDULE_EXACT_ALARM:
                            // Shown only from Android 12 (S), matching the SDK guard onResume uses
                            // before calling canScheduleExactAlarms.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                                mAlarmView.setVisibility(View.VISIBLE);
                            }
                    }
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
            LOG.error("Error while getting package info", e);
        }

        // The Xiaomi row appears only when an intent for the autostart menu can be built on this
        // device.
        mXiaomiAutostart.setVisibility(canStartAutoStartActivity()
                ? View.VISIBLE
                : View.GONE);
    }

    @Override
    protected void onResume() {
        // Re-reading here rather than in a result callback also covers rows changed through
        // settings screens whose results are ignored.
        super.onResume();

        for (Map.Entry<PermissionView, Permission> entry : mPermissions.entrySet()) {
            // Each mapped row is updated from the live permission check, so a grant or revoke made
            // elsewhere is reflected.
            entry.getKey().adjustForPermissionState(AndroidUtil.checkPermission(entry.getValue()));
        }

        PowerManager powerManager = (PowerManager) AndroidUtil.getApplicationContext().getSystemService(POWER_SERVICE);
        String packageName = AndroidUtil.getApplicationContext().getPackageName();
        // Passes true when the app is exempt from battery optimizations.
        mBatteryOptimization.adjustForDialerOrBatteryOptimization(powerManager.isIgnoringBatteryOptimizations(packageName));
        mDnd.adjustForDialerOrBatteryOptimization(DndUtil.hasDndAccess());

        AlarmManager alarmManager = (AlarmManager) AndroidUtil.getSystemService(ALARM_SERVICE);
        // Below Android 12 the && short-circuits, so the row reads as not granted and
        // canScheduleExactAlarms, which needs API 31, is never called.
        mAlarmView.adjustForPermissionState(Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && alarmManager.canScheduleExactAlarms());

        // isGranted returns an Optional; an unknown state is shown as not granted.
        mXiaomiAutostart.adjustForPermissionState(
                XiaomiUtil.MIUIPermission.AUTO_START.isGranted(this).orElse(false)
        );
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        // The toolbar home/up button closes this screen.
        if (itemId == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPermissionRequested(PermissionView view) {
        // The special rows are checked first by reference, and everything else falls through to
        // the runtime-permission map.
        if (view == mDnd) {
            DndUtil.requestDndAccess();
        } else if (view == mBatteryOptimization) {
            BatteryOptimizationUtil.launchIgnoreFlow();
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && view == mAlarmView) {
            // The package: URI points the exact-alarm settings screen at this app. The result is
            // ignored because onResume reads AlarmManager again.
            mAlarmPermissionLauncher.launch(
                    new Intent(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM).setData(Uri.parse("package:" + AndroidUtil.getApplicationId()))
            );
        } else if (view == mXiaomiAutostart) {
            // Nothing happens if no autostart-menu intent can be built.
            XiaomiUtil.getIntentForAutostartMenu(this).ifPresent(this::startActivity);
        } else {
            Permission permission = mPermissions.get(view);
            // A view that is not in mPermissions is ignored.
            if (permission == null)
                return;

            // Once a permission is permanently denied, the app settings page is opened instead of
            // a new request.
            if (permission.checkCurrentStatus().isDeniedPermanently()) {
                Util.showAppSettings();
            } else {
                permission.request(null);
            }
        }
    }

    @Override
    public void onPermissionReset(PermissionView view) {
        if (view == mBatteryOptimization) {
            BatteryOptimizationUtil.launchResetFlow();
        }
        if (view == mDnd) {
            DndUtil.requestDndAccess();
        }
    }

    private boolean canStartAutoStartActivity() {
        return XiaomiUtil.getIntentForAutostartMenu(this).isPresent();
    }
}
