/*
 * Runs a screen that starts and stops an FTP server service on the device's current network. A
 * receiver registered in onCreate passes Wi-Fi, network and hotspot broadcasts to
 * refreshNetworkSteps. That method picks Wi-Fi first, then hotspot, then Ethernet for the address,
 * shows the matching step view and sets serverState. Starting binds FtpServerService with that
 * address and a fixed or random port, and the service's callbacks refresh the view on the UI
 * thread; stopping unbinds. The port mode is saved, with -1 meaning random, and while the server
 * runs, back or clearing the selection asks before leaving.
 */
package com.manager.smart.fragment;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.IBinder;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.manager.smart.StorageLocation2;
import com.manager.smart.activity.MainActivity;
import com.manager.smart.dialog.SingleClickListener;
import com.manager.smart.listener.DebouncedClickListener;
import com.manager.smart.network.NetworkStateMonitor;
import com.manager.smart.network.WifiApManager;
import com.manager.smart.network.WifiApState;
import com.manager.smart.util.AppUtils;
import com.manager.smart.service.FtpServerService;
import com.manager.smart.service.ServerPortStore;
import com.smart.file.manager.commander.R;
import com.sylalor.commons.reporter.Reporter;

import java.math.BigInteger;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.ByteOrder;

import junit.framework.Assert;

public class FtpServerFragment extends BaseFileFragment {
    /**
     * Registered in onCreate and unregistered in onDestroy, both through the stored application
     * context.
     */
    private BroadcastReceiver wifiReceiver;

    public interface ServerMessageListener {
        void showMessage(String message);
    }



    private TextView statusText;
    private TextView ipAddressView;
    private CheckBox randomPortBox;
    private CheckBox showHiddenBox;
    private EditText portInput;
    private View portLayout;

    // 1: not connected, 2: connected, 3: server running
    private int serverState = 1;
    /**
     * Port for the next start: a free port in random mode, otherwise the saved or typed value; it
     * also prefills the field and goes into the displayed address.
     */
    private int port;
    /**
     * True only from onServiceConnected until unbindServer resets it.
     */
    private boolean serviceBound;
    /**
     * Set in onAttach; onCreate reads it, which works because onAttach runs before onCreate.
     */
    private Context context;
    private FtpServerService ftpServer;
    /**
     * Non-null from bindServer until unbindServer; setServerRunning(false) checks this, not
     * serviceBound, to decide whether to unbind.
     */
    private ServiceConnection serviceConnection;
    private WifiApManager hotspotManager;

    /**
     * Read once in onCreate and then updated from WIFI_AP_STATE_CHANGED broadcasts.
     */
    private WifiApState apState;
    private WifiManager wifiManager;

    /**
     * Address chosen by the latest refreshNetworkSteps; bindServer hands it to the service.
     */
    private String ipAddress;
    private View addressStep;
    private View portStep;
    private View wifiStep;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The application context, not the activity, is used for the receiver and the service
        // binding, and onDestroy undoes both through it.
        context = activity.getApplicationContext();

    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        hotspotManager = new WifiApManager(getContext());
        // Seeds apState so the first refresh can see a hotspot that is already on before any
        // broadcast arrives.
        apState = hotspotManager.getWifiApState();
        registerNetworkReceiver();
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_server, null);
        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        portStep = view.findViewById(R.id.step_port_setting);
        addressStep = view.findViewById(R.id.step_enter_address);
        wifiStep = view.findViewById(R.id.step_wifi);
        statusText = (TextView) view.findViewById(R.id.wifi_status);
        ipAddressView = (TextView) view.findViewById(R.id.ip_address);
        randomPortBox = (CheckBox) view.findViewById(R.id.random_port);
        showHiddenBox = (CheckBox) view.findViewById(R.id.show_hidden_files);
        portInput = (EditText) view.findViewById(R.id.port);
        portLayout = view.findViewById(R.id.port_layout);
        // Checking random hides and clears the port field and saves -1; unchecking re-enables the
        // field and, if it is empty, fills it with the current port and saves that.
        // loadDesktopAd's setChecked calls also fire this listener when they change the state,
        // because it is attached first.
        randomPortBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if(isChecked) {
                    portLayout.setVisibility(View.GONE);
                    portInput.setEnabled(false);
                    portInput.setText(null);
                    savePortSetting();
                } else {
                    portInput.setEnabled(true);
                    portLayout.setVisibility(View.VISIBLE);
                    // Only an empty field is filled, so a number typed earlier survives toggling.
                    if(portInput.getText().length() == 0) {
                        portInput.setText(String.valueOf(port));
                        savePortSetting();
                    }
                }
            }
        });

        view.findViewById(R.id.turn_on_wifi).setOnClickListener(new DebouncedClickListener() {
            @Override
            public void onDebouncedClick(View v) {
                enableWifi();
            }
        });
        view.findViewById(R.id.start_service).setOnClickListener(new DebouncedClickListener() {
            @Override
            public void onDebouncedClick(View v) {
                setServerRunning(true);
            }
        });
        view.findViewById(R.id.stop_service).setOnClickListener(new DebouncedClickListener() {
            @Override
            public void onDebouncedClick(View v) {
                setServerRunning(false);
            }
        });

        // Comes after the checkbox listener is attached, so the initial setChecked saves the port
        // mode, and before refreshNetworkSteps, which puts port into the address.
        loadDesktopAd();

        refreshNetworkSteps();
    }
    /**
     * Keeps the display awake while the server runs; does nothing when detached.
     */
    private void setKeepScreenOn(boolean enabled) {
        if(getActivity() != null) {
            if (enabled) {
                getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            } else {
                getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            }

        }

    }
    /**
     * Called from view creation, broadcasts and service callbacks; it returns early when detached
     * because it touches views and string resources.
     */
    private void refreshNetworkSteps() {
        if(!isAdded()) {
            return;
        }

        boolean wifiConnected = false;
        boolean hotspotON = false;
        boolean eth_connected = false;
        String wifiSsid = "";
        // All steps start hidden so that exactly one is made visible below.
        wifiStep.setVisibility(View.GONE);
        portStep.setVisibility(View.GONE);
        addressStep.setVisibility(View.GONE);
        // Network ID -1 means Wi-Fi is on but not associated, so that case falls through to the
        // hotspot and Ethernet checks.
        if (wifiManager.getWifiState() == WifiManager.WIFI_STATE_ENABLED
                && wifiManager.getConnectionInfo().getNetworkId() != -1) {
            ipAddress = getWifiIpAddress();
            wifiSsid = wifiManager.getConnectionInfo().getSSID();
            wifiConnected = true;
        } else if (apState == WifiApState.WIFI_AP_STATE_ENABLED) {
            ipAddress = getHotspotIpAddress();
            hotspotON = true;
            WifiConfiguration apConfig = hotspotManager.getApConfiguration();
            wifiSsid = (apConfig == null) ? "" : apConfig.SSID;
        } else if (NetworkStateMonitor.isEthernetConnected(context)) {
            ipAddress = NetworkStateMonitor.getEthernetAddress();
            if(ipAddress == null) {
                ipAddress = "x.x.x.x";
            }
            eth_connected=true;
        }


        // With any network, the service's running flag decides between state 3 with the address
        // step and state 2 with the port step.
        if(wifiConnected || hotspotON || eth_connected) {
            if(FtpServerService.isRunning()) {
                serverState = 3;
                addressStep.setVisibility(View.VISIBLE);
                ipAddressView.setText(FtpServerService.getServerAddress(ipAddress, port));
            } else {
                serverState = 2;
                portStep.setVisibility(View.VISIBLE);
                ipAddressView.setText("");
            }

            if (wifiConnected) {
                statusText.setText(getString(R.string.dialog_msg_connected, new Object[]{wifiSsid}));
                statusText.setVisibility(View.VISIBLE);
            } else if (hotspotON) {
                statusText.setText(R.string.dialog_msg_hotspot_is_on);
                statusText.setVisibility(View.VISIBLE);
            } else {
                statusText.setText("");
                statusText.setVisibility(View.GONE);
            }
        } else {
            // Losing every network stops a bound, running server before the state drops to 1.
            if(serverState == 3 && serviceBound) {
                setServerRunning(false);
            }
            serverState = 1;
            wifiStep.setVisibility(View.VISIBLE);
            statusText.setText(R.string.dialog_msg_not_connected);
        }

    }
    public String getWifiIpAddress() {
        WifiInfo connection = wifiManager.getConnectionInfo();
        int ipAddress = connection.getIpAddress();
        if (ByteOrder.nativeOrder().equals(ByteOrder.LITTLE_ENDIAN)) {
            ipAddress = Integer.reverseBytes(ipAddress);
        }
        try {
             return InetAddress.getByAddress(BigInteger.valueOf(ipAddress).toByteArray()).getHostAddress();

        } catch (UnknownHostException|ArithmeticException e) {
            // The failure is reported with the raw int, and a fixed text is returned so the screen
            // still shows something.
            e.printStackTrace();
            Reporter.getInstance().newReport().setMessage("Invalid IpAddress").setException(e)
                    .setExtra("ip : " + ipAddress).send();
            return "x.x.x.x";
        }

    }
    private String getHotspotIpAddress() {
        return hotspotManager.getHotspotIpAddress();

    }

    /**
     * One receiver handles all three actions. Hotspot broadcasts first update apState from their
     * wifi_state extra, then every broadcast re-runs refreshNetworkSteps.
     */
    private void registerNetworkReceiver(){
        // Register a BroadcastReceiver for changes in the network state.
        wifiReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if ("android.net.wifi.WIFI_AP_STATE_CHANGED".equals(intent.getAction())) {
                    int apState = intent.getIntExtra("wifi_state", -1);
                    FtpServerFragment.this.apState = WifiApManager.toWifiApState(apState);
                }
                refreshNetworkSteps();
            }
        };
        final IntentFilter filter = new IntentFilter();
        filter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
        filter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
        filter.addAction("android.net.wifi.WIFI_AP_STATE_CHANGED");
        context.registerReceiver(wifiReceiver, filter);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Leaving the screen always stops the server: the receiver is removed and any service
        // connection is unbound.
        context.unregisterReceiver(wifiReceiver);
        setServerRunning(false);
    }
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
    }

    @Override
    public StorageLocation2 getViewerType() {
        return StorageLocation2.SERVER;
    }

    /**
     * The fixed key and the empty file hooks below reflect that this screen lists no files, so
     * path, editing, busy and paste requests have nothing to act on.
     */
    @Override
    public int getSelectionKey() {
        return 0;
    }

    @Override
    public void refresh() {
    }
    @Override
    public String getCurrentPath() {
        return null;
    }

    @Override
    public boolean isEditable() {
        return false;
    }

    @Override
    public void setCurrentPath(String path) {
    }

    @Override
    public void setBusy(boolean busy) {
    }

    /**
     * Asks for confirmation; OK ends the screen through finishSelf, and cancel keeps the server
     * running.
     */
    private void checkAdTimer() {
        new android.support.v7.app.AlertDialog.Builder(getActivity())
                .setTitle(R.string.dialog_title_confirm)
                .setMessage(R.string.dialog_msg_service_stop)
                .setPositiveButton(android.R.string.ok, new SingleClickListener() {
                    @Override
                    public void onAction(DialogInterface dialog, int which) {
                        finishSelf("ftp_server_dialog");
                    }
                }).setNegativeButton(android.R.string.cancel, null).create().show();

    }

    /**
     * Consumes back only while the server runs, showing the confirmation instead; otherwise
     * default back handling applies.
     */
    @Override
    public boolean handleBack() {
        if (FtpServerService.isRunning()) {
            checkAdTimer();
            return true;
        } else {
            return false;
        }
    }

    /**
     * Clearing the selection always goes through the leave confirmation, running server or not.
     */
    public void clearSelection() {
        checkAdTimer();
    }

    @Override
    public void paste() {
    }
    /**
     * Restores the port mode. A negative saved value means random, so a free port is picked and
     * the box checked; otherwise the saved port fills the field. Example: a saved 2121 sets port
     * to 2121, shows 2121 and unchecks random.
     */
    private void loadDesktopAd() {
        Activity activity = getActivity();
        int savedPort = ServerPortStore.getSavedPort(activity);
        if (savedPort < 0) {
            port = AppUtils.findFreePort();
            randomPortBox.setChecked(true);
        } else {
            port = savedPort;
            portInput.setText(String.valueOf(port));
            randomPortBox.setChecked(false);
        }
    }

    /**
     * Saves port when fixed or -1 when random, the values loadDesktopAd reads on the next visit.
     * It saves the port field, not the typed text, which is parsed only on start.
     */
    private void savePortSetting() {
        if(!randomPortBox.isChecked()) {
            ServerPortStore.savePort(getActivity(), port);
        } else {
            ServerPortStore.savePort(getActivity(), -1);
        }
    }
    /**
     * Tries to switch Wi-Fi on directly and shows a connecting toast; a false result or any
     * exception opens the system Wi-Fi settings instead.
     */
    private void enableWifi() {
        try {
            boolean result = wifiManager.setWifiEnabled(true);
            Context context = getActivity();
            if(context != null) {
                Toast.makeText(context, context.getString(R.string.dialog_msg_connecting_to, context.getString(R.string.wifi)), Toast.LENGTH_LONG).show();
            }
            if(!result) {
                openWifiSettings();
            }
        } catch (Exception e) {
            openWifiSettings();
        }
    }

    /**
     * If no activity handles the settings action, only a toast is shown.
     */
    private void openWifiSettings() {
        try {
            startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS));
        } catch (ActivityNotFoundException e) {
            Toast.makeText(getActivity(), R.string.no_application, Toast.LENGTH_LONG).show();
        }
    }
    /**
     * Starting reads and checks the port, saves the choice, marks state 3 and binds; stopping
     * clears keep-screen-on and unbinds when a connection exists. A start while already bound only
     * sets keep-screen-on.
     */
    private void setServerRunning(boolean running) {
        if (running) {

            setKeepScreenOn(true);
            if(!serviceBound) {
                if(!randomPortBox.isChecked()) {
                    try {
                        // An empty or non-numeric field aborts the start with a prompt.
                        port = Integer.parseInt(portInput.getText().toString());
                    } catch (NumberFormatException e) {
                        Toast.makeText(context, getResources().getString(R.string.enter_port_number), Toast.LENGTH_LONG).show();
                        return;
                    }
                    // Values above 65534 are clamped and written back; for example, 70000 becomes
                    // 65534.
                    if(port > 65534) {
                        port = 65534;
                        portInput.setText(String.valueOf(port));
                    }

                    // A busy port aborts the start, names the port in the message and focuses the
                    // field.
                    if(!AppUtils.isPortAvailable(port)) {
                        Toast.makeText(getActivity(),
                                getResources().getString(R.string.port_in_use, port), Toast.LENGTH_LONG).show();
                        portInput.requestFocus();
                        return;
                    }
                } else {
                    // Random mode picks a fresh free port on each start instead of reusing the one
                    // chosen in loadDesktopAd.
                    port = AppUtils.findFreePort();
                }

                savePortSetting();
                // The state is set to running before the connection arrives; refreshNetworkSteps later
                // corrects it from the service.
                serverState = 3;
                bindServer();
            }

        } else {
            setKeepScreenOn(false);
            if(serviceConnection != null) {
                unbindServer();
            }
        }
    }
    /**
     * Does nothing while a connection exists, so repeated starts make only one binding. The
     * service gets the address and port as extras, and BIND_AUTO_CREATE creates it on bind.
     */
    private void bindServer() {
        if(serviceConnection == null) {
            Intent intent = new Intent(getActivity(), FtpServerService.class);
            intent.putExtra("extra_ip_address", ipAddress);
            intent.putExtra("extra_port_number", port);
            serviceConnection = new ServiceConnection() {
                @Override
                public void onServiceDisconnected(ComponentName componentName) {
                    // Acts only for the current bound connection, so a stale callback does not
                    // unbind a second time.
                    if(serviceBound && serviceConnection == this) {
                        unbindServer();
                    }
                }

                @Override
                public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
                    // The binder is the service's LocalBinder, which gives direct access to the
                    // service object. The hidden-files setting is sent only at connect time.
                    ftpServer = ((FtpServerService.LocalBinder) iBinder).getService();
                    ftpServer.setShowHiddenFiles(showHiddenBox.isChecked());
                    // Each callback checks for an activity and moves to the UI thread before
                    // touching views.
                    ftpServer.setStateListener(new FtpServerService.StateListener() {
                        @Override
                        public void onStarted() {
                            if(getActivity() != null) {
                                getActivity().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        refreshNetworkSteps();
                                    }
                                });
                            }
                        }

                        @Override
                        public void onStopped() {
                            if(getActivity() != null) {
                                getActivity().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        refreshNetworkSteps();
                                    }
                                });
                            }
                        }

                        @Override
                        public void onMessage(final String message) {
                            if(getActivity() != null) {
                                getActivity().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (getActivity() instanceof MainActivity) {
                                            ((MainActivity) getActivity()).showMessage(message);
                                        }
                                    }
                                });
                            }
                        }
                    });
                    // The bound flag is set only here; stop requests check the connection
                    // instead, so they unbind before this point too.
                    serviceBound = true;
                    refreshNetworkSteps();
                }
            };
            context.bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        }
    }


    /**
     * Requires a connection. It clears the connection, the service reference and the bound flag
     * together, then refreshes the view.
     */
    private void unbindServer() {
        Assert.assertNotNull(serviceConnection);
        context.unbindService(serviceConnection);
        serviceConnection = null;
        ftpServer = null;
        serviceBound = false;
        refreshNetworkSteps();
    }
}
