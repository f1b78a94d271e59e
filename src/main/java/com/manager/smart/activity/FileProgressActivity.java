/*
 * Lists the commands held by CommandService and keeps their rows current. onCreate binds to the
 * service. Once the connection delivers the binder, the activity registers itself as a listener
 * and builds a ProgressListAdapter over the service's command list. The service then calls
 * updateProgress to rebind one visible row, or refreshList to redraw the whole list. Both calls
 * are posted to the UI thread. onDestroy removes the listener and unbinds before the activity goes
 * away.
 */
package com.manager.smart.activity;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.smart.file.manager.commander.R;
import com.manager.smart.service.CommandService;
import com.manager.smart.task.BaseCommand;
import com.manager.smart.widget.ProgressListAdapter;

public class FileProgressActivity extends AppCompatActivity implements ProgressListener {
    private CommandService service;
    /**
     * Set as soon as binding is requested, so unbindCommandService knows whether there is a
     * binding to undo.
     */
    private boolean bound;
    private ListView listView;
    private TextView emptyView;
    private ProgressListAdapter adapter;
    private Toolbar toolbar;
    /**
     * The adapter exists only after onServiceConnected runs, because it reads the service's
     * command list. Until then the list shows its empty view.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            CommandService.CommandBinder commandBinder = (CommandService.CommandBinder) binder;
            service = commandBinder.getService();
            service.addListener(FileProgressActivity.this);
            adapter = new ProgressListAdapter(FileProgressActivity.this, service.getCommands());
            listView.setAdapter(adapter);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            service = null;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_file_progress);
        toolbar = (Toolbar) findViewById(com.smart.file.manager.commander.R.id.toolbar);
        listView = (ListView) findViewById(com.smart.file.manager.commander.R.id.file_progress_lv_list);
        emptyView = (TextView) findViewById(com.smart.file.manager.commander.R.id.file_progress_tv_empty);
        listView.setEmptyView(emptyView);

        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FileProgressActivity.this.finish();
            }
        });

        bindCommandService();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The service is null before the connection arrives or after a disconnect, so no refresh
        // is requested then.
        if (service != null) {
            service.refreshProgress();
        }
    }

    @Override
    public boolean onSupportNavigateUp() {
        return getSupportFragmentManager().popBackStackImmediate();
    }

    /**
     * Lets the listener contract hand out this activity as its FragmentActivity.
     */
    @Override
    public android.support.v4.app.FragmentActivity getActivity() {
        return this;
    }

    public void updateProgress(final BaseCommand command, final int position, final boolean finished) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // ListView keeps child views only for visible rows, so the adapter position is
                // shifted by the first visible one. For example, position 7 with first visible 5
                // gives child 2. A row that is scrolled off returns null and is skipped.
                View view = listView.getChildAt(position - listView.getFirstVisiblePosition());
                if (view == null) return;
                ProgressListAdapter.ProgressViewHolder holder = (ProgressListAdapter.ProgressViewHolder) view.getTag();
                // Rebinding only the affected row's holder avoids redrawing the whole list on
                // every progress tick.
                holder.bind(command, position);
            }
        });
    }

    /**
     * Used when commands are added or removed, so every row must be recreated, not just one.
     */
    public void refreshList() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                adapter.notifyDataSetChanged();
            }
        });
    }

    private void bindCommandService() {
        bound = true;
        Intent intent = new Intent(this, CommandService.class);
        bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
    }

    public void unbindCommandService() {
        if (bound) {
            bound = false;
            if (service != null) {
                // The listener is removed before unbinding so the service stops calling back into
                // an activity that is being torn down.
                service.removeListener(this);
                unbindService(serviceConnection);
            }
        }
    }

    @Override
    protected void onDestroy() {
        unbindCommandService();
        super.onDestroy();
    }
}
