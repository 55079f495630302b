/*
 * Finds printers over up to three channels and reports each one to a single callback as a string
 * map keyed by the PRINTER_INFO_* constants. startDiscover takes a shared multicast lock and
 * queues a background task that opens an NsdManager, listens for the configured mDNS service
 * types, and then starts a Wi-Fi Direct search. It also starts a Bluetooth scan whose results
 * arrive through a broadcast receiver. Printers are checked against a model list before
 * onFindPrinter or onRemovePrinter runs under lockObject. A timer restarts the mDNS search while
 * it has reported nothing, and stopDiscover sets a stop flag, waits for any restart in progress,
 * then tears each channel down.
 */
package com.epson.lwprint.sdk;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Build;
import android.text.TextUtils;
import android.text.format.Formatter;

import com.epson.lwprint.sdk.nsd.NsdManager;
import com.epson.lwprint.sdk.nsd.service.ServiceEvent;
import com.epson.lwprint.sdk.nsd.service.ServiceListener;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

/**
 * <p>Main class for class discovery features. </p>
 * <p>By using this class, you can discover printers. </p>
 * <p>All discovery is managed from the application that uses this class.
 * By using callbacks, you can detect the status of printers and discovery. </p>
 */
public class LWPrintDiscoverPrinter {

    // bluetooth/bluetoothLE
    public static final int BLUETOOTHCLASS_DEVICE_MAJOR_IMAGING = 0x0600;
    /**
     * Full device class value (major plus minor bits) that isSearchModelForBluetooth requires
     * together with the imaging major class; getBTDeviceClass also maps it to "PRINTER".
     */
    public static final int BLUETOOTHCLASS_DEVICE_PRINTER = 0x0680;


    /** Identifier of the printer name */
    public static final String PRINTER_INFO_NAME                        = "name";
    /**
     * Key for the product string: the TXT record's product entry for mDNS, the resolved model for
     * Bluetooth, and the raw peer name for Wi-Fi Direct.
     */
    public static final String PRINTER_INFO_PRODUCT                  = "product";
    /**
     * Key for the model string: the TXT record's usb_MDL entry for mDNS, otherwise a model looked
     * up from the device name, which for Wi-Fi Direct is then replaced by the one LWPrint reports.
     */
    public static final String PRINTER_INFO_USBMDL                  = "usbmdl";
    /** Identifier of the printer domain */
    public static final String PRINTER_INFO_DOMAIN                        = "domain";
    /** Identifier of the printer type */
    public static final String PRINTER_INFO_TYPE                        = "type";
    /** Identifier of the printer's host name */
    public static final String PRINTER_INFO_HOST                          = "host";
    /** Identifier of the printer's port */
    public static final String PRINTER_INFO_PORT                          = "port";

    /**
     * Holds the Bluetooth MAC address or the Wi-Fi Direct serial number; mDNS entries leave it
     * empty.
     */
    public static final String PRINTER_INFO_SERIAL_NUMBER   = "Serial Number";

    /**
     * Readable Bluetooth class name from getBTDeviceClass, the Wi-Fi Direct device type as passed
     * in, or empty for mDNS.
     */
    public static final String PRINTER_INFO_DEVICE_CLASS          = "Device Class";

    /**
     * Wi-Fi Direct device status as a decimal string; empty for Bluetooth and mDNS.
     */
    public static final String PRINTER_INFO_DEVICE_STATUS         = "Device Status";

    /** TAG for log output */
    private final String TAG = this.getClass().getSimpleName();

    /** Callback object required to acquire printer information */
    private LWPrintDiscoverPrinterCallback listener = null;
    /**
     * Serializes listener callbacks arriving from the broadcast receiver, the NsdManager listener
     * and the Wi-Fi Direct path, and also guards the mNotifyCount increment and the mListCache
     * updates made beside those callbacks.
     */
    private Object lockObject = new Object();

    /**
     * Set by createAdapter and cleared in stopDiscover; the Bluetooth task uses it only when it is
     * non-null and enabled.
     */
    private BluetoothAdapter btAdapter;

    /**
     * Created lazily by the Wi-Fi Direct task and discarded by stopDiscover, so each start after a
     * stop builds a fresh manager.
     */
    private LWPrintDiscoverPrinterWifiDirect mWifiDirectManager;
    /**
     * Serial numbers already reported through Wi-Fi Direct; addPeersDevice reports only unseen
     * ones and removePeersDevice only seen ones, so each printer is announced and withdrawn once.
     * Recreated empty on every Wi-Fi Direct start.
     */
    private List<String> mListCache;

    /**
     * Null whenever mDNS is not running: closeNsdManager closes and clears it, and
     * DiscoverBonjourTask creates it only when it is null.
     */
    private NsdManager dns;
    /**
     * Context from the latest startDiscover, used for the multicast lock, LWPrint, the Wi-Fi
     * Direct manager and receiver registration.
     */
    private Context _context;
    /**
     * Model names a found printer must match; the match differs per channel: exact for mDNS,
     * contained in the device name for Bluetooth, and contained in a model entry for Wi-Fi Direct.
     */
    private String[] _models;
    /**
     * Channels startDiscover uses; ConnectionTypeAll enables both the network and the Bluetooth
     * paths.
     */
    private EnumSet<LWPrintDiscoverConnectionType> _connectionType;

    /**
     * Volatile because the timer thread and the background tasks read it while stopDiscover writes
     * it on the caller's thread.
     */
    private volatile boolean mStopDiscover;
    /**
     * True from the moment the timer decides to restart mDNS until the restarted task finishes or
     * a stop check aborts it; stopDiscover waits while it is set.
     */
    private volatile boolean mRestarting;
    /**
     * Number of mDNS printers reported since the last Wi-Fi start; a value of zero at a timer tick
     * triggers a restart.
     */
    private int mNotifyCount;
    /**
     * At most one timer exists: startDiscoverWifi cancels any earlier one before scheduling, and
     * stopDiscover cancels and clears it.
     */
    private Timer timer;

    /**
     * Set by enableMulticastOnWifi; DiscoverBonjourTask reads the Wi-Fi IP address from it.
     */
    private WifiManager wifi;
    /**
     * Static, so one multicast lock is shared by all instances: enableMulticastOnWifi creates it
     * only when none exists, and disableMulticastOnWifi releases and clears it for every instance.
     */
    private static WifiManager.MulticastLock lock;

    /**
     * mDNS service types to listen for; the no-argument constructor leaves this null, and then no
     * service listeners are attached.
     */
    private String[] types;
    private boolean isBluetoothSupported;

    /**
     * Created once by the Wi-Fi Direct task; until then getDeviceInformation returns null, so the
     * peer methods report nothing.
     */
    private LWPrint lwprint;

    /**
     * Longest time, in ms, that stopDiscover waits for a restart in progress.
     */
    private static final int RESTART_TIMEOUT = 10000;
    /**
     * The first restart check runs 8000 ms after the Wi-Fi start, and later checks follow every
     * TIMER_PERIOD.
     */
    private static final int TIMER_DELAY = 8000;
    private static final int TIMER_PERIOD = 8000;
    /**
     * Number of attempts to obtain the multicast lock; mDNS setup proceeds whether or not it
     * succeeds.
     */
    private static final int RETRY_COUNT = 3;

    /**
     * Registered by the Bluetooth task for both device-found and discovery-finished broadcasts,
     * and unregistered once in stopDiscover. Registered without a handler, so onReceive runs on
     * the main thread.
     */
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Show found devices
            if (BluetoothDevice.ACTION_FOUND.equals(action)) {
                // Get the BluetoothDevice object from the Intent
                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                // Only unbonded devices are handled here because getPairedDevices already reports
                // bonded ones at start; without this check a paired printer seen by the scan would
                // be reported twice.
                if (device.getBondState() != BluetoothDevice.BOND_BONDED) {
                    BluetoothClass bluetoothClass = device.getBluetoothClass();
                    String deviceClass = bluetoothClass != null ?
                            getBTDeviceClass(bluetoothClass.getDeviceClass()) : "Unknown";
                    LWPrintLogger.d(TAG, "BluetoothDevice.ACTION_FOUND: Device name=" + device.getName() +
                            ", MAC address=" + device.getAddress() +
                            ", Device Class=" + deviceClass);

                    // A device without a class is skipped, and so is every device once
                    // stopDiscover has cleared the listener; otherwise the device must pass the
                    // printer class and model-name check.
                    if (bluetoothClass != null && listener != null && isSearchModelForBluetooth(device)) {
                        Map<String, String> info = makePrinterInfoFromBluetoothDevice(device);
                        synchronized (lockObject) {
                            listener.onFindPrinter(LWPrintDiscoverPrinter.this,info);
                        }
                    }
                }
                // Discovery finished; only logged
            } else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
                LWPrintLogger.d(TAG, "BluetoothDevice.ACTION_DISCOVERY_FINISHED");
            }
        }
    };

    /**
     * Attached to the NsdManager once per service type. An added service is only resolved here,
     * and the printer is reported when resolution returns, so that host, port and TXT data are
     * available.
     */
    private ServiceListener serviceListener = new ServiceListener() {

        @Override
        public void serviceAdded(final ServiceEvent event) {
            LWPrintLogger.d("LWPrintDiscoverPrinter", "Service Added: name:" + event.getName() +
                    " type:" + event.getType());
            if(dns != null){
                // Asks the NsdManager to resolve the service; the result arrives in
                // serviceResolved.
                dns.requestServiceInfo(event.getType(), event.getName(), 1);
            }
        }

        @Override
        public void serviceRemoved(ServiceEvent event) {
            String host = null;
            // Only the first address becomes the host; with no address the host entry is null.
            InetAddress[] inetAddresses = event.getInfo().getInetAddresses();
            if(inetAddresses != null && inetAddresses.length > 0){
                host = inetAddresses[0].getHostAddress();
            }
            String product = "";
            String usbmdl = "";
            // A malformed TXT record ends parsing silently, leaving whichever of product and
            // usbmdl was not yet read as an empty string.
            try {
                product = parseServiceInfo(event.getInfo().getTextBytes(), "product");
                usbmdl = parseServiceInfo(event.getInfo().getTextBytes(), "usb_MDL");
            }
            catch (Exception e){
            }

            LWPrintLogger.d("LWPrintDiscoverPrinter", "Service Removed: " +
                    "name:" + event.getInfo().getName() +
                    " host:" + host +
                    " port:" + event.getInfo().getPort() +
                    " type:" + event.getInfo().getType() +
                    " domain:" + event.getInfo().getDomain() +
                    " product:" + product +
                    " usb_MDL:" + usbmdl);

            // Removal is reported for any removed service while a listener is set, without the
            // model check that serviceResolved applies.
            if(listener != null) {
                Map<String,String> info = new HashMap<String,String>();
                info.put(PRINTER_INFO_NAME, event.getInfo().getName());
                info.put(PRINTER_INFO_PRODUCT, product);
                info.put(PRINTER_INFO_USBMDL, usbmdl);
                info.put(PRINTER_INFO_HOST, host);
                info.put(PRINTER_INFO_PORT, String.valueOf(event.getInfo().getPort()));
                info.put(PRINTER_INFO_TYPE, event.getInfo().getType());
                info.put(PRINTER_INFO_DOMAIN, event.getInfo().getDomain());
                info.put(PRINTER_INFO_SERIAL_NUMBER, "");
                info.put(PRINTER_INFO_DEVICE_CLASS, "");
                info.put(PRINTER_INFO_DEVICE_STATUS, "");

                info.put(event.getName(),null);
                synchronized (lockObject) {
                    listener.onRemovePrinter(LWPrintDiscoverPrinter.this,info);
                }
            }
        }

        @Override
        public void serviceResolved(final ServiceEvent event) {
            String host = null;
            InetAddress[] inetAddresses = event.getInfo().getInetAddresses();
            // Same host, port and TXT handling as serviceRemoved, so found and removed maps carry
            // matching values for one service.
            if(inetAddresses != null && inetAddresses.length > 0){
                host = inetAddresses[0].getHostAddress();
            }
            String product = "";
            String usbmdl = "";
            try {
                product = parseServiceInfo(event.getInfo().getTextBytes(), "product");
                usbmdl = parseServiceInfo(event.getInfo().getTextBytes(), "usb_MDL");
            }
            catch (Exception e){
            }
            LWPrintLogger.d("LWPrintDiscoverPrinter", "Service Resolved: " +
                    "name:" + event.getInfo().getName() +
                    " host:" + host +
                    " port:" + event.getInfo().getPort() +
                    " type:" + event.getInfo().getType() +
                    " domain:" + event.getInfo().getDomain() +
                    " product:" + product +
                    " usb_MDL:" + usbmdl);

            // Reported only when product exactly equals a configured model name, so a record
            // without a product entry, which yields an empty string, is dropped unless a model
            // name is empty.
            if (listener != null && isSearchModel(product)) {
                // Carries the same key set as the Bluetooth and Wi-Fi Direct maps, with serial,
                // class and status empty because mDNS provides none of them.
                Map<String,String> info = new HashMap<String,String>();
                info.put(PRINTER_INFO_NAME, event.getInfo().getName());
                info.put(PRINTER_INFO_PRODUCT, product);
                info.put(PRINTER_INFO_USBMDL, usbmdl);
                info.put(PRINTER_INFO_HOST, host);
                info.put(PRINTER_INFO_PORT, String.valueOf(event.getInfo().getPort()));
                info.put(PRINTER_INFO_TYPE, event.getInfo().getType());
                info.put(PRINTER_INFO_DOMAIN, event.getInfo().getDomain());
                info.put(PRINTER_INFO_SERIAL_NUMBER, "");
                info.put(PRINTER_INFO_DEVICE_CLASS, "");
                info.put(PRINTER_INFO_DEVICE_STATUS, "");
                synchronized (lockObject) {
                    listener.onFindPrinter(LWPrintDiscoverPrinter.this, info);
                    // Counted only for printers that passed the model check, so the timer keeps
                    // restarting while only other services answer.
                    mNotifyCount++;
                }
            }
        }

        // Parses a DNS-SD TXT record: a run of entries, each one length byte followed by that many
        // bytes of key=value text. Example: bytes {5,'a','=','b','c','d',3,'x','=','1'} give a→bcd
        // at pos 0, move pos to 6, give x→1, and end at pos 10; asking for x returns "1". Entries
        // without '=' are skipped, a repeated key keeps its last value, and a missing key returns
        // an empty string.
        private String parseServiceInfo(byte value[], String key){
            String txt = new String(value);

            Map<String, String> map = new HashMap<String, String>();
            int pos = 0;
            while(pos < value.length){
                // Masking makes the length unsigned, so a length byte of 0xC8 means 200 rather
                // than -56.
                int len = value[pos] & 0x00FF;
                // Relies on each byte decoding to one character so that string positions equal
                // byte positions; a length running past the end throws, and the callers catch it.
                String data = txt.substring(pos + 1, pos + 1 + len);

                int index = -1;
                if((index = data.indexOf("=")) != -1){
                    map.put(data.substring(0,index), data.substring(index+1));
                }

                // Skips the entry's text and then moves one more to land on the next length byte.
                pos += len;
                pos++;
            }

            String ret_value = "";
            if(map.containsKey(key)){
                ret_value = map.get(key);
            }
            return ret_value;
        }
    };

    /**
     * <p>Creates printer discovery class </p>
     */
    public LWPrintDiscoverPrinter(){
        // Defaults to all supported mDNS models and every connection type; types stays null, so no
        // mDNS service types are watched.
        LWPrintProductInformation productInfo = new LWPrintProductInformation();
        _models = productInfo.getBonjourSupportModels();
        _connectionType = EnumSet.of(LWPrintDiscoverConnectionType.ConnectionTypeAll);
    }

    /**
     * <p>Creates printer discovery class </p>
     * @param serviceName List of discovery service names
     */
    public LWPrintDiscoverPrinter(List<String> serviceName) {
        this();
        // Starts from the defaults above; a null or empty list keeps types null.
        if(serviceName != null && serviceName.size() > 0){
            types = serviceName.toArray(new String[serviceName.size()]);
        }
    }

    /**
     * <p>Creates printer discovery class </p>
     * @param serviceName List of discovery service names
     *
     * @param models List of discovery Model names
     *
     * @param connectionType type of connection
     */
    public LWPrintDiscoverPrinter(List<String> serviceName, List<String> models, EnumSet<LWPrintDiscoverConnectionType> connectionType) {

        // Does not call this(), so the default models are filled in below, and connectionType is
        // stored exactly as given.
        if(serviceName != null && serviceName.size() > 0){
            types = serviceName.toArray(new String[serviceName.size()]);
        }

        if(models != null && models.size() > 0){
            _models = models.toArray(new String[models.size()]);
        }
        else{
            LWPrintProductInformation productInfo = new LWPrintProductInformation();
            _models = productInfo.getBonjourSupportModels();
        }

        _connectionType = connectionType;
    }

    /**
     * <p>Sets the printer discovery callback</p>
     * @param callback Called when printer find or lost
     */
    public void setCallback(LWPrintDiscoverPrinterCallback callback) {
        // stopDiscover sets this back to null, so a callback must be set again before each new
        // start.
        this.listener = callback;
    }

    /**
     * <p>Enable multicast DNS</p>
     * @param context {@link android.content.Context}
     */
    public void enableMulticastOnWifi(Context context){
        // Returns early when a lock already exists, including one created by another instance,
        // since lock is static; wifi then keeps its previous value.
        if(context == null || lock != null){
            return;
        }

        // Enable multicast
        wifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        if (wifi == null) {
            return;
        }

        // Reference counted with a single acquire, so the single release in disableMulticastOnWifi
        // frees it.
        lock = wifi.createMulticastLock("Print SDK");
        lock.setReferenceCounted(true);
        lock.acquire();
    }

    /**
     * <p>Disable multicast DNS</p>
     * <p>When the resource multicastLock is not required, release it. </p>
     */
    public void disableMulticastOnWifi(){
        if(null != lock){
            // Releasing only while held avoids the exception a reference-counted lock throws when
            // released too often; clearing the field lets the next enable create a new lock.
            if(lock.isHeld()) {
                lock.release();
            }
            lock = null;
        }
    }

    /**
     * <p>Starts printers discovery</p>
     * @param context {@link android.content.Context}
     */
    public void startDiscover(Context context){
        LWPrintLogger.d(TAG, "startDiscover: starting...");

        // Stored for the background tasks and for stopDiscover, which unregisters the receiver
        // through it.
        _context = context;

        // Clearing both flags lets discovery run again after an earlier stopDiscover.
        mRestarting = false;
        mStopDiscover = false;

        // Wi-Fi goes first. Its own connection-type check decides whether mDNS and Wi-Fi Direct
        // start, but the multicast lock is taken either way.
        startDiscoverWifi(true);

        boolean isBluetoothConnectionType = _connectionType.contains(LWPrintDiscoverConnectionType.ConnectionTypeAll)
                || _connectionType.contains(LWPrintDiscoverConnectionType.ConnectionTypeBluetooth);
        if(isBluetoothConnectionType) {
            // The task is queued even without an adapter; it then only logs that Bluetooth is
            // unavailable.
            isBluetoothSupported = createAdapter();
            // On API 11 and later execute queues on AsyncTask's default serial executor, so this
            // task runs after the Wi-Fi task queued earlier.
            new DiscoverBluetoothTask().execute();
        }

        LWPrintLogger.d(TAG, "startDiscover: started");
    }

    private void startDiscoverWifi(boolean isStartWifiDirect){
        // Up to three attempts; the loop stops as soon as both the WifiManager and the shared lock
        // exist, and with a null context every attempt returns at once.
        for(int retry = 0; retry < RETRY_COUNT; retry++) {
            enableMulticastOnWifi(_context);

            if(wifi != null && lock != null){
                LWPrintLogger.d(TAG, "startDiscoverWifi: MulticastLock acquire success");
                break;
            }
        }

        boolean isNetworkConnectionType = _connectionType.contains(LWPrintDiscoverConnectionType.ConnectionTypeAll)
                || _connectionType.contains(LWPrintDiscoverConnectionType.ConnectionTypeNetwork);
        if(isNetworkConnectionType) {
            // Reset before each start or restart so the timer judges only the current mDNS
            // session.
            mNotifyCount = 0;
            // The first start also launches Wi-Fi Direct and the restart timer; restarts from the
            // timer pass false and rerun only the mDNS task.
            if(isStartWifiDirect) {
                LWPrintLogger.d(TAG, "startDiscoverWifi: start discover Wi-Fi and Wi-Fi Direct");
                // DiscoverWifiTask runs the mDNS setup and then queues the Wi-Fi Direct task from
                // onPostExecute.
                new DiscoverWifiTask().execute();

                //set timer
                if(timer != null){
                    timer.cancel();
                    timer = null;
                }

                timer = new Timer();

                TimerTask task = new TimerTask() {
                    public void run() {
                        if(!mStopDiscover) {
                            // mNotifyCount is reset to 0 before each Wi-Fi start and counts the
                            // printers Bonjour reports, so a tick restarts Bonjour only while it
                            // has found none.
                            if(mNotifyCount == 0) {
                                // Set before restarting so that a stopDiscover called meanwhile
                                // waits until the restarted task has finished or aborted.
                                mRestarting = true;
                                restartDiscoverWifi();
                            }
                        }
                    }
                };
                // Runs on the timer's own thread: the first check comes after TIMER_DELAY and the
                // next ones every TIMER_PERIOD until the timer is cancelled.
                timer.schedule(task, TIMER_DELAY, TIMER_PERIOD);
            }
            else {
                // A stop that arrived during the restart clears mRestarting here so that
                // stopDiscover stops waiting.
                if(mStopDiscover){
                    mRestarting = false;
                    return;
                }
                LWPrintLogger.d(TAG, "startDiscoverWifi: start discover Bonjour");
                new DiscoverBonjourTask().execute();
            }
        }
    }

    /**
     * Runs on the timer thread. It closes the current NsdManager, which also releases the
     * multicast lock, then starts a fresh mDNS session that takes the lock again.
     */
    private void restartDiscoverWifi(){
        LWPrintLogger.d(TAG, "restartDiscoverWifi: restarting...");

        closeNsdManager();

        if(mStopDiscover){
            mRestarting = false;
            return;
        }

        startDiscoverWifi(false);

        LWPrintLogger.d(TAG, "restartDiscoverWifi: restarted");
    }

    /**
     * Runs a task on the thread pool executor where that is available, instead of the default
     * serial queue.
     */
    private <T> void executeAsyncTask(AsyncTask<T, ?, ?> task) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            task.execute();
        }
    }

    private <T> void executeAsyncTask(AsyncTask<T, ?, ?> task, T... params) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);
        } else {
            task.execute(params);
        }
    }

    /**
     * Builds an NsdManager bound to the device's Wi-Fi IPv4 address and attaches serviceListener
     * for each configured type. It clears mRestarting on completion, so the timer's restart counts
     * as finished.
     */
    public class DiscoverBonjourTask extends AsyncTask<Object, Object, Object> {
        @Override
        protected Object doInBackground(Object... params) {
            int baseAddress = 0;
            try {
                WifiInfo wifiinfo = wifi.getConnectionInfo();
                baseAddress = wifiinfo.getIpAddress();
                byte[] IPv4_buf = new byte[]{(byte) (baseAddress & 0xff),
                        (byte) (baseAddress >> 8 & 0xff),
                        (byte) (baseAddress >> 16 & 0xff),
                        (byte) (baseAddress >> 24 & 0xff)};
                InetAddress address = InetAddress.getByAddress(IPv4_buf);
                // Checks for a stop after the address is built so that no NsdManager is created
                // once stopDiscover has begun.
                if(mStopDiscover){
                    mRestarting = false;
                    return null;
                }
                LWPrintLogger.d("LWPrintDiscoverPrinter", "start discover Wi-Fi: IP address=" +
                        Formatter.formatIpAddress(baseAddress));

                // Reuses an existing manager; closeNsdManager leaves the field null, so a restart
                // gets a new one.
                if (null == dns) {
                    dns = new NsdManager(address);
                }
                LWPrintLogger.d("LWPrintDiscoverPrinter", "start discover Wi-Fi: Bonjour started");
            } catch (Exception e) {
                LWPrintLogger.w("LWPrintDiscoverPrinter", "", e);
            }

            if(types != null) {
                for (int i = 0; i < types.length; i++) {
                    if (null != dns) {
                        dns.addServiceListener(types[i], serviceListener);
                    }
                }
            }

            mRestarting = false;

            return null;
        }
    }

    /**
     * On API 14 and later, and after a one-second pause and a stop check, prepares LWPrint and a
     * fresh peer cache and starts Wi-Fi Direct discovery.
     */
    public class DiscoverWifiDirectTask extends AsyncTask<Object, Object, Object> {

        @Override
        protected Object doInBackground(Object... params) {
            try{
                Thread.sleep(1000);
            }
            catch (Exception e){}

            // a stop that came first leaves Wi-Fi Direct unstarted
            if (mStopDiscover) {
                return null;
            }

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                // printer instance used to query device information
                if (null == lwprint) {
                    lwprint = new LWPrint(_context);
                }

                // A fresh cache on each start means printers seen in an earlier session are
                // reported again.
                if(null != mListCache){
                    mListCache.clear();
                    mListCache = null;
                }
                mListCache = new ArrayList<String>();

                if (mWifiDirectManager == null) {
                    try {
                        // If creation fails the manager stays null and the task ends, so Wi-Fi
                        // Direct stays off for this start.
                        mWifiDirectManager = new LWPrintDiscoverPrinterWifiDirect(_context, LWPrintDiscoverPrinter.this);
                    } catch (Exception e) {
                        LWPrintLogger.w("LWPrintDiscoverPrinter", "", e);
                        return null;
                    }
                }

                mWifiDirectManager.startDiscover();
                LWPrintLogger.d("LWPrintDiscoverPrinter", "start discover Wi-Fi Direct");
            }
            return null;
        }
    }

    /**
     * Runs the same mDNS setup as its parent; onPostExecute then runs on the main thread and
     * queues the Wi-Fi Direct task, so Wi-Fi Direct starts only after the NsdManager setup.
     */
    public class DiscoverWifiTask extends DiscoverBonjourTask {
        @Override
        protected void onPostExecute(Object o) {
            // The queued task checks the stop flag itself, so a stop that arrives in between still
            // prevents Wi-Fi Direct from starting.
            new DiscoverWifiDirectTask().execute();
        }
    }

    /**
     * After a one-second pause, registers the receiver, reports printers that are already paired,
     * and then starts an inquiry scan whose results arrive in receiver.
     */
    public class DiscoverBluetoothTask extends AsyncTask<Object, Object, Object> {
        @Override
        protected Object doInBackground(Object... params) {
            try {
                Thread.sleep(1000);
            }
            catch (Exception e){}

            try {
                if(!isBluetoothSupported){
                    LWPrintLogger.d("LWPrintDiscoverPrinter", "Bluetooth is not available");
                }
                // Discover only when the adapter exists and is enabled
                else if (btAdapter != null && btAdapter.isEnabled()) {

                    // Register for broadcasts when a device is found
                    IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
                    // Both registrations use the same receiver object, so the single
                    // unregisterReceiver in stopDiscover removes both.
                    _context.registerReceiver(receiver, filter);

                    // Register for broadcasts when discovery has finished
                    filter = new IntentFilter(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
                    _context.registerReceiver(receiver, filter);

                    // Get paired devices
                    getPairedDevices();

                    // Do discovery
                    doDiscovery();

                    LWPrintLogger.d("LWPrintDiscoverPrinter", "start discover Bluetooth");
                }
                else {
                    LWPrintLogger.d("LWPrintDiscoverPrinter", "Bluetooth is not enabled");
                }

            } catch (Exception e) {
                LWPrintLogger.w("LWPrintDiscoverPrinter", "", e);
            }
            return null;
        }
    }

    /**
     *  Create bluetooth adapter
     */
    private boolean createAdapter(){
        try {
            // Returns false when the device has no Bluetooth adapter or the lookup throws; an
            // adapter found here may still be disabled, which the task checks later.
            btAdapter = BluetoothAdapter.getDefaultAdapter();
            if (btAdapter != null) {
                return true;
            }
        } catch (Exception e) {
            LWPrintLogger.w(TAG, "Can not get default bluetooth adapter", e);
        }
        return false;
    }

    /**
     *  Get bonded devices
     */
    private void getPairedDevices() {
        try {
            // Bonded devices are reported at once, without waiting for a scan, using the same
            // class and model filter as receiver.
            Set<BluetoothDevice> pairedDevices = btAdapter.getBondedDevices();
            if(pairedDevices.size() > 0) {
                for(BluetoothDevice device : pairedDevices){
                    BluetoothClass bluetoothClass = device.getBluetoothClass();
                    String deviceClass = bluetoothClass != null ?
                            getBTDeviceClass(bluetoothClass.getDeviceClass()) : "Unknown";
                    LWPrintLogger.d(TAG, "Bluetooth Bonded Devices: Device name=" + device.getName() +
                            ", MAC address=" + device.getAddress() +
                            ", Device Class=" + deviceClass);

                    if (bluetoothClass != null && listener != null && isSearchModelForBluetooth(device)) {
                        Map<String, String> info = makePrinterInfoFromBluetoothDevice(device);
                        synchronized (lockObject) {
                            listener.onFindPrinter(LWPrintDiscoverPrinter.this,info);
                        }
                    }
                }
            }
        }
        catch (Exception e){
            LWPrintLogger.w(TAG, "Can not get bonded devices", e);
        }
    }

    /**
     *  Search model for bluetooth
     */
    private boolean isSearchModelForBluetooth(BluetoothDevice device){
        boolean ret = false;
        BluetoothClass bluetoothClass = device.getBluetoothClass();
        if(bluetoothClass != null) {

            int majorClass = bluetoothClass.getMajorDeviceClass();
            int deviceClass = bluetoothClass.getDeviceClass();

            String deviceName = device.getName();

            // Requires the imaging major class together with the printer device value; since
            // 0x0680 is the full class value, only the printer minor class passes. A device
            // without a name never matches.
            if (majorClass == BLUETOOTHCLASS_DEVICE_MAJOR_IMAGING && deviceClass == BLUETOOTHCLASS_DEVICE_PRINTER)
            {
                if(!TextUtils.isEmpty(deviceName))
                {
                    // Substring match: a device name that contains any configured model name
                    // passes, even with extra text around it.
                    for(int i = 0; i < _models.length; i++){
                        if(deviceName.indexOf(_models[i]) != -1){
                            ret = true;
                            break;
                        }
                    }
                }
            }
        }
        return ret;
    }

    /**
     *  Make printer info for bluetooth
     */
    private Map<String, String> makePrinterInfoFromBluetoothDevice(BluetoothDevice device){
        BluetoothClass bluetoothClass = device.getBluetoothClass();
        String deviceClass = bluetoothClass != null ?
                getBTDeviceClass(bluetoothClass.getDeviceClass()) : "Unknown";

        Map<String,String> info = new HashMap<String,String>();
        // An unnamed device gets "Unknown" and keeps the fallback model below, because the lookup
        // needs a name.
        info.put(PRINTER_INFO_NAME, device.getName() != null ? device.getName(): "Unknown");
        info.put(PRINTER_INFO_DOMAIN, "local.");
        info.put(PRINTER_INFO_TYPE, "_pdl-datastream._bluetooth.");

        // Fallback model used when no supported-model key occurs in the device name; the product
        // entry gets the same value.
        String usbmdl = "LW-600P";
        if(device.getName() != null) {
            LWPrintProductInformation productInfo = new LWPrintProductInformation();
            Map<String, String> supportModels = productInfo.getSupportModels();
            // Takes the first key, in the map's iteration order, that occurs in the name; if
            // several keys occur, which one wins depends on that order.
            Iterator iterator = supportModels.keySet().iterator();
            while (iterator.hasNext()) {
                String key = (String) iterator.next();
                if (device.getName().indexOf(key) != -1) {
                    usbmdl = supportModels.get(key);
                    break;
                }
            }
        }

        info.put(PRINTER_INFO_USBMDL, usbmdl);
        info.put(PRINTER_INFO_PRODUCT, usbmdl);
        info.put(PRINTER_INFO_HOST, "");
        info.put(PRINTER_INFO_PORT, "");
        // The MAC address serves as the serial number; host and port stay empty because a
        // Bluetooth printer has no IP endpoint here.
        info.put(PRINTER_INFO_SERIAL_NUMBER, device.getAddress());
        info.put(PRINTER_INFO_DEVICE_CLASS, deviceClass);
        info.put(PRINTER_INFO_DEVICE_STATUS, "");
        LWPrintLogger.d("LWPrintDiscoverPrinter", "makePrinterInfoFromBluetoothDevice: " + info.toString());

        return info;
    }

    /**
     * Start device discover
     */
    private void doDiscovery() {
        try {
            // If we're already discovering, stop it
            if (btAdapter.isDiscovering()) {
                btAdapter.cancelDiscovery();
            }

            // Request discover from BluetoothAdapter
            btAdapter.startDiscovery();
        }
        catch (Exception e){
            LWPrintLogger.w(TAG, "Can not start discovery", e);
        }
    }
    //end bluetooth

    /**
     *  Search model for wifi direct
     */
    private boolean isSearchModelForWifiDirect(String models){
        boolean ret = false;

        // Matches when any configured model name contains the given string, so a null or empty
        // model from LWPrint is always rejected.
        if(!TextUtils.isEmpty(models))
        {
            for(int i = 0; i < _models.length; i++){
                if(_models[i].indexOf(models) != -1){
                    ret = true;
                    break;
                }
            }
        }
        return ret;
    }

    /**
     *  Get device information
     */
    private synchronized Map<String, String> getDeviceInformation(Map<String, String> info){
        Map<String,String> ret = null;

        if(null != lwprint) {
            // Synchronized on this instance so that each set-then-read pair on the shared LWPrint
            // stays together when several peers arrive at once.
            lwprint.setPrinterInformation(info);
            ret = lwprint.getDeviceInformation();
        }
        return ret;
    }

    /**
     *  Add device
     */
    protected void addPeersDevice(String name, String address, String serialNumber, String deviceClass, int deviceStatus){
        LWPrintLogger.d(TAG, "Wi-Fi Direct: add peers device" +
                " - Device name=" + name +
                ", IP address=" + address +
                ", MAC address=" + serialNumber +
                ", Device Type=" + deviceClass +
                ", Device Status=" + deviceStatus);

        // Peers already reported are skipped, so repeated updates for one printer cause a single
        // onFindPrinter per serial number.
        if(!mListCache.contains(serialNumber)) {
            Map<String, String> info = makePrinterInfoFromWifiP2pDevice(name, address, serialNumber, deviceClass, deviceStatus);
            // Queries the printer through LWPrint; a null result drops the peer without caching
            // it, so a later update can try again.
            Map<String, String> deviceInfo = getDeviceInformation(info);

            if (deviceInfo != null) {
                String usbmdl = deviceInfo.get(PRINTER_INFO_USBMDL);
                String printerName = deviceInfo.get(PRINTER_INFO_NAME);

                if (listener != null && isSearchModelForWifiDirect(usbmdl)) {
                    // notify listener of found printer
                    if (!TextUtils.isEmpty(usbmdl)) {
                        info.put(PRINTER_INFO_USBMDL, usbmdl);
                    }

                    synchronized (lockObject) {
                        LWPrintLogger.d(TAG, "Wi-Fi Direct: notify found printer - " + name + "/" + serialNumber);
                        listener.onFindPrinter(LWPrintDiscoverPrinter.this, info);
                        // The serial number is cached only after the printer has been reported.
                        mListCache.add(serialNumber);
                    }
                }
            }
        }
    }

    /**
     *  Remove device
     */
    protected void removePeersDevice(String name, String address, String serialNumber, String deviceClass, int deviceStatus){
        LWPrintLogger.d(TAG, "Wi-Fi Direct: remove peers device" +
                " - Device name=" + name +
                ", IP address=" + address +
                ", MAC address=" + serialNumber +
                ", Device Type=" + deviceClass +
                ", Device Status=" + deviceStatus);

        // Only printers reported earlier are withdrawn, and the same LWPrint query and model check
        // must pass again; otherwise the serial number stays cached.
        if(mListCache.contains(serialNumber)) {
            Map<String, String> info = makePrinterInfoFromWifiP2pDevice(name, address, serialNumber, deviceClass, deviceStatus);
            Map<String, String> deviceInfo = getDeviceInformation(info);

            if (deviceInfo != null) {
                String usbmdl = deviceInfo.get(PRINTER_INFO_USBMDL);
                String printerName = deviceInfo.get(PRINTER_INFO_NAME);

                if (listener != null && isSearchModelForWifiDirect(usbmdl)) {
                    // notify listener of removed printer
                    if (!TextUtils.isEmpty(usbmdl)) {
                        info.put(PRINTER_INFO_USBMDL, usbmdl);
                    }

                    synchronized (lockObject) {
                        LWPrintLogger.d(TAG, "Wi-Fi Direct: notify remove printer - " + name + "/" + serialNumber);
                        listener.onRemovePrinter(LWPrintDiscoverPrinter.this, info);
                        mListCache.remove(serialNumber);
                    }
                }
            }
        }
    }

    /**
     * Builds the same key set as the other channels for a Wi-Fi Direct peer. The model is guessed
     * from the name as in the Bluetooth path but with a different fallback, and the peer's address
     * becomes the host.
     */
    private Map<String, String> makePrinterInfoFromWifiP2pDevice(String name, String address, String serialNumber, String deviceClass, int deviceStatus){
        Map<String,String> info = new HashMap<String,String>();
        info.put(PRINTER_INFO_NAME, name == null ? "Unknown" : name);
        info.put(PRINTER_INFO_DOMAIN, "local.");
        info.put(PRINTER_INFO_TYPE, "_pdl-datastream._wifidirect.");
        String usbmdl = "LW-1000P";

        if(name != null) {
            LWPrintProductInformation productInfo = new LWPrintProductInformation();
            Map<String, String> supportModels = productInfo.getSupportModels();
            Iterator iterator = supportModels.keySet().iterator();
            while (iterator.hasNext()) {
                String key = (String) iterator.next();
                if (name.indexOf(key) != -1) {
                    usbmdl = supportModels.get(key);
                    break;
                }
            }
        }

        info.put(PRINTER_INFO_USBMDL, usbmdl);
        // Product is the raw peer name, which may be null, unlike the Bluetooth map where product
        // repeats the model.
        info.put(PRINTER_INFO_PRODUCT, name);
        info.put(PRINTER_INFO_HOST, address);
        info.put(PRINTER_INFO_PORT, "");
        info.put(PRINTER_INFO_SERIAL_NUMBER, serialNumber);
        info.put(PRINTER_INFO_DEVICE_CLASS, deviceClass);
        info.put(PRINTER_INFO_DEVICE_STATUS, String.valueOf(deviceStatus));
        LWPrintLogger.d("LWPrintDiscoverPrinter", "makePrinterInfoFromWifiP2pDevice: " + info.toString());
        return info;
    }

    /**
     * <p>Stops printer discovery</p>
     */
    public void stopDiscover(){
        LWPrintLogger.d(TAG, "stopDiscover is called - restarting=" + mRestarting);

        // Set first so that the timer, the restart path and the start tasks all see the stop
        // before anything is torn down.
        mStopDiscover = true;

        //cancel timer
        if(timer != null){
            timer.cancel();
            timer = null;
        }

        /* wait for a running restart to finish, at most RESTART_TIMEOUT ms */
        long start = System.currentTimeMillis();
        // Blocks the calling thread, polling every 100 ms, while a restart is in progress, for at
        // most RESTART_TIMEOUT (10000 ms); after that, teardown goes ahead anyway.
        while(mRestarting){
            if( RESTART_TIMEOUT < (System.currentTimeMillis() - start)) {
                break;
            }

            try{
                Thread.sleep(100);
            }
            catch (Exception e){}
        }

        LWPrintLogger.d(TAG, "stopDiscover: stopping...");

        // Cleared before teardown so that callbacks which check the listener report nothing while
        // the channels shut down.
        listener = null;

        // Only the Wi-Fi Direct manager, which is created on API 14 and later, needs stopping.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            if (mWifiDirectManager != null) {
                mWifiDirectManager.stopDiscover();
                mWifiDirectManager = null;
            }
        }

        try {
            if(btAdapter != null) {
                if (btAdapter.isDiscovering()) {
                    btAdapter.cancelDiscovery();
                }
                btAdapter = null;
            }
        }
        catch (Exception e){
        }
        finally {
            try {
                // unregisterReceiver throws when the receiver was never registered, for example
                // when Bluetooth was off or not requested; that exception is ignored.
                _context.unregisterReceiver(receiver);
            }
            catch (Exception e) {
            }
        }

        // Closing the NsdManager runs as a background task, so stopDiscover returns before mDNS is
        // closed.
        new AsyncTask<Object, Object, Object>() {
            protected Object doInBackground(Object... arg0) {
                closeNsdManager();
                return null;
            }

            @Override
            protected void onPostExecute(Object result) {
                LWPrintLogger.d("LWPrintDiscoverPrinter", "stopDiscover: NsdManager closed");
            }
        }.execute();

        LWPrintLogger.d(TAG, "stopDiscover: stopped");
    }

    /**
     * <p>Close Nsd manager that handles Bonjour objects </p>
     */
    private void closeNsdManager(){
        // Releases the shared multicast lock first, even when no manager exists, so every restart
        // and every stop drops the lock.
        disableMulticastOnWifi();

        // Listeners are removed per type before the manager is unregistered and closed, and the
        // field is cleared so the next mDNS task builds a new manager.
        if (null != dns) {
            if(types != null) {
                for (int i = 0; i < types.length; i++)
                    dns.removeServiceListener(types[i], serviceListener);
            }
            dns.unregisterAllServices();
            dns.close();
            dns = null;
        }
    }

    /**
     * Exact, case-sensitive match of the TXT product value against the model list; when there is
     * no list every product passes.
     */
    private boolean isSearchModel(String product){
        if(_models == null){
            return true;
        }
        else{
            return Arrays.asList(_models).contains(product);
        }
    }

    /**
     * Turns a full BluetoothClass device value into its constant name for log lines and the Device
     * Class entry; any value without a case returns "UNKNOWN".
     */
    private String getBTDeviceClass(int deviceClass){
        String ret = "UNKNOWN";

        switch(deviceClass){
            case BluetoothClass.Device.AUDIO_VIDEO_CAMCORDER:
                ret = "AUDIO_VIDEO_CAMCORDER";
                break;
            case BluetoothClass.Device.AUDIO_VIDEO_CAR_AUDIO:
                ret = "AUDIO_VIDEO_CAR_AUDIO";
                break;
            case BluetoothClass.Device.AUDIO_VIDEO_HANDSFREE:
                ret = "AUDIO_VIDEO_HANDSFREE";
                break;
            case BluetoothClass.Device.AUDIO_VIDEO_HEADPHONES:
                ret = "AUDIO_VIDEO_HEADPHONES";
                break;
            case BluetoothClass.Device.AUDIO_VIDEO_HIFI_AUDIO:
                ret = "AUDIO_VIDEO_HIFI_AUDIO";
                break;
            case BluetoothClass.Device.AUDIO_VIDEO_LOUDSPEAKER:
                ret = "AUDIO_VIDEO_LOUDSPEAKER";
                break;
            case BluetoothClass.Device.AUDIO_VIDEO_MICROPHONE:
                ret = "AUDIO_VIDEO_MICROPHONE";
                break;
            case BluetoothClass.Device.AUDIO_VIDEO_PORTABLE_AUDIO:
                ret = "AUDIO_VIDEO_PORTABLE_AUDIO";
                break;
            case BluetoothClass.Device.AUDIO_VIDEO_SET_TOP_BOX:
                ret = "AUDIO_VIDEO_SET_TOP_BOX";
                break;
            case BluetoothClass.Device.AUDIO_VIDEO_UNCATEGORIZED:
                ret = "AUDIO_VIDEO_UNCATEGORIZED";
                break;
            case BluetoothClass.Device.AUDIO_VIDEO_VCR:
                ret = "AUDIO_VIDEO_VCR";
                break;
            case BluetoothClass.Device.AUDIO_VIDEO_VIDEO_CAMERA:
                ret = "AUDIO_VIDEO_VIDEO_CAMERA";
                break;
            case BluetoothClass.Device.AUDIO_VIDEO_VIDEO_CONFERENCING:
                ret = "AUDIO_VIDEO_VIDEO_CONFERENCING";
                break;
            case BluetoothClass.Device.AUDIO_VIDEO_VIDEO_DISPLAY_AND_LOUDSPEAKER:
                ret = "AUDIO_VIDEO_VIDEO_DISPLAY_AND_LOUDSPEAKER";
                break;
            case BluetoothClass.Device.AUDIO_VIDEO_VIDEO_GAMING_TOY:
                ret = "AUDIO_VIDEO_VIDEO_GAMING_TOY";
                break;
            case BluetoothClass.Device.AUDIO_VIDEO_VIDEO_MONITOR:
                ret = "AUDIO_VIDEO_VIDEO_MONITOR";
                break;
            case BluetoothClass.Device.AUDIO_VIDEO_WEARABLE_HEADSET:
                ret = "AUDIO_VIDEO_WEARABLE_HEADSET";
                break;
            case BluetoothClass.Device.COMPUTER_DESKTOP:
                ret = "COMPUTER_DESKTOP";
                break;
            case BluetoothClass.Device.COMPUTER_HANDHELD_PC_PDA:
                ret = "COMPUTER_HANDHELD_PC_PDA";
                break;
            case BluetoothClass.Device.COMPUTER_LAPTOP:
                ret = "COMPUTER_LAPTOP";
                break;
            case BluetoothClass.Device.COMPUTER_PALM_SIZE_PC_PDA:
                ret = "COMPUTER_PALM_SIZE_PC_PDA";
                break;
            case BluetoothClass.Device.COMPUTER_SERVER:
                ret = "COMPUTER_SERVER";
                break;
            case BluetoothClass.Device.COMPUTER_UNCATEGORIZED:
                ret = "COMPUTER_UNCATEGORIZED";
                break;
            case BluetoothClass.Device.COMPUTER_WEARABLE:
                ret = "COMPUTER_WEARABLE";
                break;
            case BluetoothClass.Device.HEALTH_BLOOD_PRESSURE:
                ret = "HEALTH_BLOOD_PRESSURE";
                break;
            case BluetoothClass.Device.HEALTH_DATA_DISPLAY:
                ret = "HEALTH_DATA_DISPLAY";
                break;
            case BluetoothClass.Device.HEALTH_GLUCOSE:
                ret = "HEALTH_GLUCOSE";
                break;
            case BluetoothClass.Device.HEALTH_PULSE_OXIMETER:
                ret = "HEALTH_PULSE_OXIMETER";
                break;
            case BluetoothClass.Device.HEALTH_PULSE_RATE:
                ret = "HEALTH_PULSE_RATE";
                break;
            case BluetoothClass.Device.HEALTH_THERMOMETER:
                ret = "HEALTH_THERMOMETER";
                break;
            case BluetoothClass.Device.HEALTH_UNCATEGORIZED:
                ret = "HEALTH_UNCATEGORIZED";
                break;
            case BluetoothClass.Device.HEALTH_WEIGHING:
                ret = "HEALTH_WEIGHING";
                break;
            case BluetoothClass.Device.PHONE_CELLULAR:
                ret = "PHONE_CELLULAR";
                break;
            case BluetoothClass.Device.PHONE_CORDLESS:
                ret = "PHONE_CORDLESS";
                break;
            case BluetoothClass.Device.PHONE_ISDN:
                ret = "PHONE_ISDN";
                break;
            case BluetoothClass.Device.PHONE_MODEM_OR_GATEWAY:
                ret = "PHONE_MODEM_OR_GATEWAY";
                break;
            case BluetoothClass.Device.PHONE_SMART:
                ret = "PHONE_SMART";
                break;
            case BluetoothClass.Device.PHONE_UNCATEGORIZED:
                ret = "PHONE_UNCATEGORIZED";
                break;
            case BluetoothClass.Device.TOY_CONTROLLER:
                ret = "TOY_CONTROLLER";
                break;
            case BluetoothClass.Device.TOY_DOLL_ACTION_FIGURE:
                ret = "TOY_DOLL_ACTION_FIGURE";
                break;
            case BluetoothClass.Device.TOY_GAME:
                ret = "TOY_GAME";
                break;
            case BluetoothClass.Device.TOY_ROBOT:
                ret = "TOY_ROBOT";
                break;
            case BluetoothClass.Device.TOY_UNCATEGORIZED:
                ret = "TOY_UNCATEGORIZED";
                break;
            case BluetoothClass.Device.TOY_VEHICLE:
                ret = "TOY_VEHICLE";
                break;
            case BluetoothClass.Device.WEARABLE_GLASSES:
                ret = "WEARABLE_GLASSES";
                break;
            case BluetoothClass.Device.WEARABLE_HELMET:
                ret = "WEARABLE_HELMET";
                break;
            case BluetoothClass.Device.WEARABLE_JACKET:
                ret = "WEARABLE_JACKET";
                break;
            case BluetoothClass.Device.WEARABLE_PAGER:
                ret = "WEARABLE_PAGER";
                break;
            case BluetoothClass.Device.WEARABLE_UNCATEGORIZED:
                ret = "WEARABLE_UNCATEGORIZED";
                break;
            case BluetoothClass.Device.WEARABLE_WRIST_WATCH:
                ret = "WEARABLE_WRIST_WATCH";
                break;
            // Added Printer device class to show printer devices.
            case BLUETOOTHCLASS_DEVICE_PRINTER:
                ret = "PRINTER";
                break;
        }
        // Callers use "Unknown" when a device has no class at all, so the output tells a missing
        // class apart from an unlisted one.
        return ret;
    }
}
