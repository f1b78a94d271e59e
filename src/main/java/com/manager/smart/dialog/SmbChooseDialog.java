/*
 * Scans the local network for SMB hosts and lists them, so the user can pick one or switch to
 * manual entry. onCreateDialog binds the views and an empty host list to a HostAdapter, and
 * onStart wires the buttons and starts a ScanTask. The task runs two searches: a jcifs browse of
 * workgroups on a one-thread executor, and a subnet probe by SmbScanner around the device's IPv4
 * address. Both searches feed a synchronized results list through addHost, which keeps one entry
 * per address. Progress updates copy the results into the adapter's list, and choosing a host or
 * manual input cancels the scan and calls MainActivity's SMB connector.
 */
package com.manager.smart.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import jcifs.smb.SmbException;
import jcifs.smb.SmbFile;

import com.manager.smart.icon.LocationIcons;
import com.manager.smart.StorageLocation2;
import com.manager.smart.activity.MainActivity;
import com.manager.smart.listener.DebouncedClickListener;
import com.manager.smart.network.NetworkStateMonitor;
import com.manager.smart.smb.FileSystem;
import com.manager.smart.smb.ViewerCache;
import com.manager.smart.util.AppUtils;
import com.manager.smart.util.PriorityAsyncTask;
import com.manager.smart.util.SmbScanner;
import com.smart.file.manager.commander.R;

import java.math.BigInteger;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.UnknownHostException;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

/**
 * A dialog that scans the local network for SMB hosts and lets the user pick one.
 */
public class SmbChooseDialog extends android.support.v4.app.DialogFragment
implements AdapterView.OnItemClickListener {
    /**
     * address is both what the row shows and what addHost compares. name stays null, except for
     * subnet hits whose resolved name is not ASCII, where it keeps the probed IP.
     */
    public static class SmbHost {
        public String address;
        public String name;

        SmbHost(String address, String name) {
            this.address=address;
            this.name=name;
        }

    }
    /**
     * Scanning task.
     */
    private class ScanTask extends PriorityAsyncTask<Void, Integer, List<SmbHost>> {
        // Scan results.
        List<SmbHost> results = Collections.synchronizedList(new ArrayList<SmbHost>());
        /**
         * Runs at HIGH priority through PriorityAsyncTask.
         */
        public ScanTask() {
            super(Priority.HIGH);
        }

        // Get the local IPv4 address bytes.
        byte[] getLocalAddress(Context context){
            // Uses the Wi-Fi address as an int; it is 0 when Wi-Fi has no address.
            int ipv4 = ((WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE))
                    .getConnectionInfo().getIpAddress();
            // Falls back to the Ethernet address only when Wi-Fi gave 0; if resolving that fails,
            // the code continues and converts the 0.
            if(ipv4 == 0 && NetworkStateMonitor.isEthernetConnected(context)) {
                String address = NetworkStateMonitor.getEthernetAddress();
                if(address != null)
                    try {
                        return InetAddress.getByName(address).getAddress();
                    } catch (UnknownHostException e) {
                    }
            }
            // Convert to network byte order.
            BigInteger bigIpv4 = BigInteger.valueOf(
                    ByteOrder.nativeOrder().equals(ByteOrder.LITTLE_ENDIAN) ?
                            Integer.reverseBytes(ipv4) : ipv4);
            return bigIpv4.toByteArray();
        }

        /**
         * Returns at once if the fragment is detached, because a context is needed to read the
         * local address.
         */
        private void doScan() {
            android.support.v4.app.FragmentActivity context = getActivity();
            if (context == null) return;

            // Method 1, smb file protocol.
            Future<Void> resultTask = scanSmbHosts();
            try {
                // Gives the browse up to one second of head start before the subnet probe; a
                // timeout is ignored and the browse keeps running.
                resultTask.get(1000, TimeUnit.MILLISECONDS);
            } catch (Exception e) {
                // Ignore.
            }

            // Method 2, scan the local subnet.
            byte[] bytes = getLocalAddress(context);
            // Shall not be 0.0.0.0
            if (bytes[0] != 0) {
                // Each found address is resolved to a NetBIOS name. When that name is ASCII, the
                // name is stored; otherwise the resolved text is stored alongside the raw address,
                // and the UI is poked to refresh.
                List<Future<SmbScanner.HostResult>> list = SmbScanner.scanSubnet(
                        bytes, 500, 20, new SmbScanner.HostFoundListener() {
                            @Override
                            public void onHostFound(String address) {
                                String resolved = resolveAddress(address);
                                if (AppUtils.isAscii(resolved))
                                    addHost(new SmbHost(resolved, null));
                                else
                                    addHost(new SmbHost(resolved, address));
                                publishProgress();
                            }
                        });
                List<String> results = new ArrayList<>();
                for (Future<SmbScanner.HostResult> result : list) {
                    // Once the task is cancelled, the remaining probes are cancelled instead of
                    // awaited.
                    if (isCancelled()){
                        result.cancel(true);
                        continue;
                    }
                    try {
                        // Blocks until this probe finishes, so the loop ends only after every
                        // probe has completed or been cancelled.
                        SmbScanner.HostResult hr = result.get();
                        if (hr.reachable) {
                            results.add(hr.address);
                        }
                    } catch (ExecutionException e) {
                        e.printStackTrace();
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
            try {
                // Waits with no timeout for the browse, so doInBackground returns only after both
                // searches are done.
                resultTask.get();
            } catch (InterruptedException | ExecutionException e) {
                // Ignore
            }

        }

        synchronized void addHost(SmbHost host){
            // Only one entry is kept for a specific address.
            SmbHost oldEntry = null;
            for (SmbHost item : results) {
                if (host.address != null && host.address.equals(item.address)) {
                    oldEntry = item;
                    break;
                }
            }
            if (oldEntry != null)
                results.remove(oldEntry);
            results.add(host);
        }

        /**
         * The single-thread pool is shut down right after the task is submitted, so its thread
         * ends when the browse finishes; the caller waits on the returned future.
         */
        private Future<Void> scanSmbHosts() {
            // Thread pool size: 1
            ExecutorService executor = Executors.newFixedThreadPool(1);
            Future<Void> resultTask = executor.submit(new Callable() {
                @Override
                public Object call() throws Exception {
                    return scanHosts();
                }
                public Void scanHosts() throws Exception {
                    try {
                        // List the workgroups, then the hosts in each.
                        SmbFile[] hosts = new SmbFile("smb://").listFiles();
                        for (int i = 0; i < hosts.length; i++){
                            try {
                                SmbFile[] subHosts = hosts[i].listFiles();
                                for (int j = 0; j < subHosts.length; j++) {
                                    SmbFile smbFile = subHosts[j];
                                    // Only the host part of each server URL is kept as the
                                    // address.
                                    String address = smbFile.getURL().getHost();
                                    if (address != null)
                                        addHost(new SmbHost(address, null));
                                }
                            } catch (jcifs.smb.SmbAuthException authEx) {
                                // Try getting its hostname.
                                authEx.printStackTrace();
                                // When listing a workgroup needs credentials, the code falls back
                                // to resolving that entry's own NetBIOS name.
                                String address = resolveHostName(hosts[i]);
                                if (address != null) {
                                    addHost(new SmbHost(address, null));
                                }
                            } catch (SmbException e) {
                                // IGNORE
                                e.printStackTrace();
                            }
                        }
                    } catch (SmbException e) {
                        // IGNORE
                        e.printStackTrace();
                    } catch (MalformedURLException e) {
                        // IGNORE
                        e.printStackTrace();
                    }
                    // Runs even after a failed browse, so the list shows whatever the subnet probe
                    // has found so far.
                    publishProgress();
                    return null;
                }
            });
            executor.shutdown();
            return resultTask;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Acquired here, and released in either onPostExecute or onCancelled, so every scan
            // releases it once.
            busyIndicator.acquire();
        }

        @Override
        protected List<SmbHost> doInBackground(Void... voids) {
            // Clear previous.
            results.clear();
            doScan();
            // Returns the same list object that progress updates read from.
            return results;
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            // publishProgress is called without values, so each update just copies a fresh
            // snapshot of results into the adapter's list on the UI thread.
            android.support.v4.app.FragmentActivity activity = getActivity();
            if (activity != null) {
                // Add any new hosts.
                hosts.clear();
                hosts.addAll(results);
                adapter.notifyDataSetChanged();
            }
        }

        @Override
        protected void onPostExecute(List<SmbHost> smbHosts) {
            // Released before the activity check so the acquire/release pair stays balanced even
            // when the fragment is detached.
            busyIndicator.release();
            android.support.v4.app.FragmentActivity context = getActivity();
            if (context != null) {
                // A null result is treated as a network failure: the empty view is shown with a
                // toast.
                if (smbHosts != null) {
                    hosts.clear();
                    hosts.addAll(smbHosts);
                    adapter.notifyDataSetChanged();
                    // Scroll to the top of list.
                    listView.setSelectionAfterHeaderView();
                    // Shows either the list or the empty text, never both.
                    if (hosts.size() > 0) {
                        setEmptyVisible(false);
                    } else {
                        setEmptyVisible(true);
                    }
                } else {
                    setEmptyVisible(true);
                    Toast.makeText(context, R.string.error_check_network,
                            Toast.LENGTH_LONG).show();
                }
                hideProgress();
            }
        }

        @Override
        protected void onCancelled(List<SmbHost> smbHosts) {
            // A cancelled scan only releases the indicator and hides the progress; the hosts
            // listed so far stay visible.
            busyIndicator.release();
            android.support.v4.app.FragmentActivity context = getActivity();
            if (context != null) {
                hideProgress();
            }
        }
    }
    private ScanTask scanTask;
    private ListView listView;
    private TextView emptyView;
    /**
     * Fetched for the SMB location and held busy while a scan is running.
     */
    private FileSystem busyIndicator;
    private View progressContainer;
    private ProgressBar progressBar;

    private HostAdapter adapter;
    /**
     * The adapter's backing list; it is changed only on the UI thread by onProgressUpdate and
     * onPostExecute.
     */
    private List<SmbHost> hosts;
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The host list, empty view and progress views are bound here. The button listeners are
        // attached later in onStart().
        android.support.v7.app.AlertDialog.Builder alertDialogBuilder = new android.support.v7.app.AlertDialog.Builder(getActivity());
        RelativeLayout dialogLayout = (RelativeLayout) LayoutInflater.from(getActivity()).inflate(R.layout.dialog_choose_smb,
                null);
        // Display host list
        listView = (android.widget.ListView) dialogLayout.findViewById(R.id.dialog_choose_smb_lv_smb);
        progressContainer = dialogLayout.findViewById(R.id.progressbar);
        emptyView = (TextView) dialogLayout.findViewById(R.id.dialog_choose_smb_tv_empty);
        progressBar = (ProgressBar) dialogLayout.findViewById(R.id.dialog_choose_smb_pb_loading);
        // Looked up here so ScanTask can acquire and release it around each scan.
        busyIndicator = ViewerCache.getViewerForLocation(StorageLocation2.SMB, 0);
        hosts = new ArrayList<>();
        adapter = new HostAdapter(getActivity(), hosts);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);
        // Add dialog buttons.
        alertDialogBuilder.setPositiveButton(R.string.dialog_button_manual_input, null);
        alertDialogBuilder.setNegativeButton(R.string.dialog_button_cancel, null);

        alertDialogBuilder.setView(dialogLayout)
                .setTitle(R.string.dialog_title_choose_local_network);
        return  alertDialogBuilder.create();
    }

    @Override
    public void onStart() {
        super.onStart();
        // listeners must be set in onStart stage ,
        // but before setting listener dialog must created again in onCreateDialog call back.
        android.support.v7.app.AlertDialog dialog = (android.support.v7.app.AlertDialog) getDialog();
        if (dialog != null) {
            // getButton only returns buttons once the dialog exists, which is why this wiring
            // happens in onStart rather than onCreateDialog.
            Button manualEntryBtn = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
            // set manual input
            manualEntryBtn.setOnClickListener(new DebouncedClickListener() {
                @Override
                public void onDebouncedClick(View v) {
                    if (getActivity() instanceof MainActivity) {
                        // The scan is stopped first so it no longer updates the list while
                        // connecting; connect receives null because no host was chosen.
                        if (scanTask != null && !scanTask.isCancelled()) {
                            scanTask.cancel();
                        }
                        MainActivity activity = (MainActivity) getActivity();
                        activity.getSmbConnector().connect(null);
                    }
                }
            });

            // No neutral button is added in onCreateDialog(), so this lookup can return no button.
            Button refreshBtn = dialog.getButton(DialogInterface.BUTTON_NEUTRAL);
            refreshBtn.setOnClickListener(new DebouncedClickListener() {
                @Override
                public void onDebouncedClick(View view) {
                    startScan();
                }
            });
        }
        // Runs on every onStart, so returning to the dialog starts a new scan and cancels any
        // unfinished one.
        startScan();
    }

    /**
     * Cancels the previous task unless it is already cancelled, shows the progress, then runs a
     * fresh task in parallel mode.
     */
    private void startScan() {
        if (scanTask != null && !scanTask.isCancelled()) {
            // Stop last task first.
            scanTask.cancel();
        }

        showProgress();

        scanTask = new ScanTask();
        // Do it
        scanTask.executeParallel();
    }

    private void showProgress() {
        progressContainer.setVisibility(View.VISIBLE);
    }

    private void hideProgress() {
        progressContainer.setVisibility(View.GONE);
    }

    /**
     * The list and the empty view are kept mutually exclusive.
     */
    private void setEmptyVisible(boolean visible) {
        if (visible) {
            listView.setVisibility(View.GONE);
            emptyView.setVisibility(View.VISIBLE);
        } else {
            emptyView.setVisibility(View.GONE);
            listView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Returns the first resolved name that differs from the URL host and is not a group address, or
     * null if there is none or the lookup fails.
     */
    private String resolveHostName(SmbFile smbFile) {
        try {
            String hostname = smbFile.getURL().getHost();
            // Queries the NetBIOS name table of the URL's host and looks for a unique name that
            // differs from that host string.
            jcifs.netbios.NbtAddress[] addrs = jcifs.netbios.NbtAddress.getAllByAddress(hostname);
            for (jcifs.netbios.NbtAddress addr : addrs) {
                if (!addr.getHostName().equals(hostname)
                        && !addr.isGroupAddress()) {
                    hostname = addr.getHostName();
                    return hostname;
                }
            }
        } catch (UnknownHostException e) {
            e.printStackTrace();
        }
        return null;
    }

    @Override
    public void onDestroy() {
        // Stops the scan when the fragment is destroyed, so the task's UI callbacks find no
        // activity and skip their view updates.
        if(scanTask != null && ! scanTask.isCancelled()) {
            scanTask.cancel();
        }
        super.onDestroy();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Only a MainActivity host reacts; in any other host a row tap does nothing.
        if (getActivity() instanceof MainActivity) {
            if (scanTask != null && !scanTask.isCancelled()) {
                scanTask.cancel();
            }
            MainActivity activity = (MainActivity) getActivity();
            // The row position indexes the adapter, which is backed by the hosts list.
            activity.getSmbConnector().connect(adapter.getItem(position));
        }
    }

    /**
     * Looks up host in NetBIOS and returns the first name that answers for it; if nothing is found
     * or the lookup fails, it returns host unchanged. For example, an IP with no NetBIOS responder
     * comes back as the same IP string.
     */
    public static String resolveAddress(String host) {
        String address = null;
        try {
            jcifs.netbios.NbtAddress rootNode = jcifs.netbios.NbtAddress.getByName(host, 0x20, null);
            // The stock library has no (address, retryCount, retryTimeout) overload; its defaults
            // (jcifs.netbios.retryCount 2, jcifs.netbios.retryTimeout 3000 ms) are the values passed here.
            jcifs.netbios.NbtAddress[] servers = jcifs.netbios.NbtAddress.getAllByAddress(rootNode);
            if (servers != null && servers.length > 0) {
                address = servers[0].getHostName();
            }
        } catch (UnknownHostException e) {
        }
        return address != null ? address : host;
    }

    /**
     * Holds the views of a host list item.
     */
    private class HostViewHolder
    {
        private ImageView icon;
        private TextView pathText;

        public HostViewHolder(View convertView)
        {
            bindViews(convertView);
        }

        private void bindViews(View view)
        {
            icon = (ImageView) view
                    .findViewById(R.id.choose_path_item_iv_icon);
            pathText = (TextView) view
                    .findViewById(R.id.choose_path_item_iv_path);
        }

        /**
         * Binds this view holder to the given host.
         */
        void bind(SmbHost dir)
        {
            // Every row shows the same SMB icon; only the address text differs from row to row.
            icon.setImageResource(LocationIcons
                    .getSmallIconRes(StorageLocation2.SMB, null));
            pathText.setText(dir.address);
        }
    }

    /**
     * Adapter for the list of found hosts.
     */
    private class HostAdapter extends ArrayAdapter<SmbHost>
    {
        private Context context;

        public HostAdapter(Context context, List<SmbHost> items)
        {
            // Passes 0 as the layout resource because getView inflates rows itself and never uses
            // the ArrayAdapter default.
            super(context, 0,items);
            this.context=context;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            HostViewHolder holder;
            SmbHost item = getItem(position);

            // Recycle view and holder.
            if (convertView == null)
            {
                // Inflated against the parent without attaching, so the list's layout params
                // apply.
                convertView = LayoutInflater.from(context)
                        .inflate(R.layout.choose_path_item, parent, false);
                holder = new HostViewHolder(convertView);
                convertView.setTag(holder);
            }
            else
            {
                // A recycled row already carries its holder in the tag, so no new lookups are
                // needed.
                holder = (HostViewHolder) convertView.getTag();
            }
            holder.bind(item);
            return convertView;
        }
    }

    public interface OnHostSelectedListener {
        void onHostSelected(SmbHost host);
    }
}
