package host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.widget.ListAdapter;

import com.syveto.cardreaderutil.CardReaderPlugin;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterfaceImpl;
import org.apache.cordova.CordovaPreferences;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.function.BooleanSupplier;

import stubs.ReaderStandIn;

/**
 * Does the host's part for CardReaderPlugin under Robolectric, as a Cordova app and the phone
 * would: an Activity, Cordova's CordovaInterfaceImpl, the plugin initialised by Cordova's
 * privateInitialize, callbacks that print what the app's JavaScript would get, the answers to the
 * permission and Bluetooth enable requests, and the user's pick in the reader dialog.
 */
public class CordovaHost {

    public final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    public final BluetoothAdapter adapter = activity.getSystemService(BluetoothManager.class).getAdapter();
    public final CordovaInterfaceImpl cordova = new CordovaInterfaceImpl(activity);
    public final CardReaderPlugin plugin = new CardReaderPlugin();

    public CordovaHost() {
        plugin.privateInitialize("CardReaderPlugin", cordova, null, new CordovaPreferences());
        shadowOf(activity.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
    }

    /**
     * Runs an action as the app's JavaScript would; returns "OK message" or "ERROR message", or
     * null when the plugin answered nothing.
     */
    public String execute(String action, String... args) throws JSONException {
        final String[] result = new String[1];
        CallbackContext callback = new CallbackContext("CardReaderPlugin1", null) {
            @Override
            public void sendPluginResult(PluginResult pluginResult) {
                // as Cordova's CallbackContext, only the first result reaches the app
                if (result[0] == null) {
                    result[0] = (pluginResult.getStatus() == PluginResult.Status.OK.ordinal() ? "OK " : "ERROR ")
                            + pluginResult.getStrMessage();
                }
            }
        };
        // as Cordova's PluginManager: an action the plugin does not take is an invalid action
        if (!plugin.execute(action, new JSONArray(Arrays.asList(args)), callback)) {
            callback.sendPluginResult(new PluginResult(PluginResult.Status.INVALID_ACTION));
        }
        System.out.println(action + " " + Arrays.toString(args) + " -> " + result[0]);
        return result[0];
    }

    /** The phone's answer to the plugin's location permission request. */
    public void answerPermission(boolean grant) throws JSONException {
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        if (grant) {
            shadowOf(activity.getApplication()).grantPermissions(request.requestedPermissions);
        }
        int[] results = new int[request.requestedPermissions.length];
        Arrays.fill(results, grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
        cordova.onRequestPermissionResult(request.requestCode, request.requestedPermissions, results);
    }

    /** The user's answer to the request to turn Bluetooth on. */
    public void answerEnableRequest(boolean turnOn) {
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, request.intent.getAction());
        shadowOf(adapter).setEnabled(turnOn);
        cordova.onActivityResult(request.requestCode, turnOn ? Activity.RESULT_OK : Activity.RESULT_CANCELED, null);
    }

    /** The reader advertises; the user picks it in the dialog and presses 连接. */
    public void pick(ReaderStandIn reader) throws InterruptedException {
        reader.advertise();
        idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null, 5000);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ListAdapter rows = dialog.getListView().getAdapter();
        for (int i = 0; i < rows.getCount(); i++) {
            if (((BluetoothDevice) rows.getItem(i)).getAddress().equals(reader.device.getAddress())) {
                shadowOf(dialog).clickOnItem(i);
            }
        }
        ShadowToast.reset();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idleUntil(() -> "连接成功".equals(ShadowToast.getTextOfLatestToast()), 15000);
    }

    /** ACTION_CHECK with the location permission granted and Bluetooth turned on, then the pick. */
    public void check(ReaderStandIn reader) throws JSONException, InterruptedException {
        execute("ACTION_CHECK");
        if (!cordova.hasPermission(Manifest.permission.ACCESS_COARSE_LOCATION)) {
            answerPermission(true);
        }
        if (!adapter.isEnabled()) {
            answerEnableRequest(true);
        }
        pick(reader);
    }

    /** Lets the main looper run, as the app's main thread would, until the condition holds. */
    public static void idleUntil(BooleanSupplier condition, long timeoutMillis) throws InterruptedException {
        long end = System.nanoTime() + timeoutMillis * 1_000_000L;
        while (!condition.getAsBoolean() && System.nanoTime() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue("timed out", condition.getAsBoolean());
    }
}
