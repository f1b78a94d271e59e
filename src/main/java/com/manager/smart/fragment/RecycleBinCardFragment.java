/*
 * A dashboard card that summarises the recycle bin from the shared recycle-bin StorageAnalysis
 * controller. A RecycleBinLoader analyses the bin on a background thread, and onLoadFinished then
 * closes the card when the bin turns out to be empty. reloadData rebuilds the card through
 * buildCard. Its clear button either opens the selected location or empties the whole bin through
 * DeleteCommand, and tapping the card body opens the full recycle bin view as a bookmark in
 * MainActivity. For unlicensed users whose ad gate allows it, onViewCreated inflates a hidden ad
 * card, which becomes visible once AdLoader delivers an ad view.
 */
package com.manager.smart.fragment;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v7.widget.CardView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Toast;

import com.manager.smart.Analytics;
import com.manager.smart.AppLogger;
import com.manager.smart.StorageAnalysis;
import com.manager.smart.StorageLocation2;
import com.manager.smart.activity.MainActivity;
import com.manager.smart.a.AdLoader;
import com.manager.smart.bookmark.Bookmark;
import com.manager.smart.listener.DebouncedClickListener;
import com.manager.smart.smb.StoragePath;
import com.manager.smart.task.Command;
import com.manager.smart.task.DeleteCommand;
import com.manager.smart.user.AdGate;
import com.manager.smart.user.FreeTrial;

import java.util.ArrayList;
import java.util.logging.Logger;

public class RecycleBinCardFragment extends CardFragment {
    private static final Logger LOGGER = AppLogger.getLogger(RecycleBinCardFragment.class);
    /**
     * Stays null unless hideAdLayout inflated it, so reloadData checks for null before using it.
     */
    CardView adCard;
    /**
     * Armed on every attach and cleared after the first load that returns TRUE, so the empty-bin
     * toast appears at most once per attach.
     */
    boolean showEmptyToast;


    @Override
    public void  onAttach ( final Activity activity ) {
        super.onAttach( activity );
        showEmptyToast = true;
    }

    @Override
    public void onHiddenChanged( final boolean hidden ) {
        super.onHiddenChanged( hidden );
        if( hidden ) {
            // Drops the analysis state of the shared recycle-bin controller while the card is
            // hidden.
            getController().clearAnalyzed( );
        }
    }


    @Override
    public void  onViewCreated ( final View view, final Bundle savedInstanceState ) {
        super.onViewCreated( view, savedInstanceState );
        // Despite its name, this inflates a hidden ad card and requests an ad; it returns without
        // doing anything for licensed users or when the ad gate is closed.
        hideAdLayout();
    }

    @Override
    public void onResume( ) {
        super.onResume( );
    }

    @Override
    protected StorageAnalysis createController() {
        // Every card shares the single recycle-bin analysis instance rather than creating its own.
        return  StorageAnalysis.getRecycleBinInstance();
    }

    @Override
    public void  onCreateOptionsMenu ( final Menu menu, final MenuInflater inflater ) {
        inflater.inflate( com.smart.file.manager.commander.R.menu.analysis, menu );    }

    @Override
    public StorageLocation2  getViewerType ( ) {
        return StorageLocation2.RECYCLE_BIN_CARD;
    }


    /**
     * The loader receives the same controller that onLoadFinished and reloadData read.
     */
    @Override    protected   android.support.v4.content.AsyncTaskLoader<Boolean>   createLoader(  ) { return new RecycleBinLoader(getActivity(), getController() ); }


    @Override
    public void onLoadFinished(android.support.v4.content.Loader<Boolean> loader, Boolean data) {
        super.onLoadFinished( loader, data );
        // A null result means the loader had lost its context, and FALSE means analysis did not
        // complete. Neither reaches the emptiness check, and both leave the toast flag armed for
        // the next load.
        if(data != null && data ) {
            if(isEmpty(getController() )) {
            // The toast shows only on the first such load since attach, and only when isAdded() is true.
            // The card closes itself whenever the bin is empty, with or without the toast.
            if(showEmptyToast && isAdded( )) Toast.makeText(    getContext( ), com.smart.file.manager.commander.R.string.recycle_bin_is_empty, Toast.LENGTH_LONG).show();
            finishSelf("empty_recycle_bin");
            }
            showEmptyToast = false;
        }

    }

    @Override
    protected boolean isLicensed() {
        // Always false, so this card never takes the licensed path in CardFragment.
        return  false;
    }

    @Override
    protected void reloadData() {

        // Clears the container first so that repeated reloads do not stack duplicate cards.
        cardContainer.removeAllViews();
        StorageAnalysis dataSource = getController();


        final LayoutInflater inflater = LayoutInflater.from( getActivity() );

        View mediaView = buildCard( inflater, cardContainer, dataSource );
        addSwipeBehavior(mediaView);

        // The ad card gets swipe handling only if it was inflated and the user is still unlicensed
        // at reload time.
        if (adCard != null && !FreeTrial.isLicensed()) {
            addSwipeBehavior(adCard);

        }

        View paddingView = inflater.inflate( com.smart.file.manager.commander.R.layout.card_last_padding, cardContainer, false);
        addSwipeBehavior(paddingView);

    }


    /**
     * Treats the bin as empty when the file list is null, whatever the total, or when the total is
     * 0 and the list has no entries. For example, a total of 0 with one listed file counts as not
     * empty.
     */
    public static boolean isEmpty( StorageAnalysis analysis ) {

        return analysis.getSummaryFiles( ) == null || ( analysis.getSummaryTotal( ) == 0 && analysis.getSummaryFiles( ).size( ) == 0);
    }

    View buildCard(final LayoutInflater inflater, ViewGroup container, final StorageAnalysis dataSource) {

        View view;
        // The two branches differ only in the message argument: the empty-bin string when empty,
        // null otherwise.
        if(isEmpty(dataSource)) {
            view= inflateFilesCard(inflater, container, dataSource, com.smart.file.manager.commander.R.string.recycle_bin, getString(com.smart.file.manager.commander.R.string.recycle_bin_is_empty), dataSource.getSummaryTotal( ), dataSource.getSummaryFiles( ), 4, true);
        } else {
            view= inflateFilesCard(inflater, container, dataSource, com.smart.file.manager.commander.R.string.recycle_bin, null, dataSource.getSummaryTotal( ), dataSource.getSummaryFiles( ), 4, true);
        }


        // inflateFilesCard may return null; in that case no listeners are attached and null is
        // returned to reloadData.
        if (view != null) {
            final Button clearBtn  = (Button) view.findViewById(com.smart.file.manager.commander.R.id.clear);
            clearBtn.setVisibility(View.VISIBLE);
            clearBtn.setText(com.smart.file.manager.commander.R.string.menu_empty);
            // Debounced at 350 ms. A nonzero selection key is first tried as a location to open,
            // and the bin is emptied only if openLocation returns false; with key 0 the bin is
            // emptied directly.
            final DebouncedClickListener listener = new DebouncedClickListener(350L) {
                @Override
                public void onDebouncedClick(View v) {
                     if (getSelectionKey() != 0) {
                   final StoragePath path = StorageAnalysis.toKey(getSelectionKey());
                    if (openLocation( path )) {
                        return;
                    }
                 }
                    emptyRecycleBin();
                }
            };
            clearBtn.setOnClickListener(listener);

            // Uses the default debounce and is shared by the "more" button and the whole card. It
            // casts the activity to MainActivity.
            final DebouncedClickListener moreListener = new DebouncedClickListener() {

                @Override
                public void onDebouncedClick(View v) {
                    Bookmark bookmark =Bookmark.create( getActivity( ), StorageLocation2.RECYCLE_BIN,getSelectionKey());
                    ((MainActivity) getActivity( )).openBookmark( getViewerType( ),getSelectionKey( ), bookmark, "recyclebin_card" );
                }
            };
            view.findViewById(com.smart.file.manager.commander.R.id.more).setOnClickListener(moreListener);
            view.setOnClickListener(moreListener);

        }
        return view;
    }

    private void emptyRecycleBin() {
        // Logs the action with the viewer label before the deletion starts.
        Analytics.getInstance().event("menu_etc", "empty_recycle_bin")
                .put("loc", getViewerType().getLabel()).send();

            DeleteCommand.emptyRecycleBin(this, null, new Command.CommandListener() {
                @Override
                public void onStarted() {
                }

                @Override
                public void onFinished(Command.CommandResult result, String type, String message, ArrayList<String> failedPaths) {
                    // A missing storage permission sends the user to the SD card location instead
                    // of clearing the busy state; any other outcome, success included, clears it.
                    if (Command.CommandResult.FAILURE == result && "NEED_STORAGE_PERMISSION".equals(type)) {
                        openLocation(StoragePath.sdCard);
                    } else {
                        setBusy(false);
                    }
                }
            });

    }




            /**
             * forceLoad in onStartLoading means each start runs a fresh background pass, with no
             * cached result reused.
             */
            public static class RecycleBinLoader extends android.support.v4.content.AsyncTaskLoader
            {
                StorageAnalysis dataSource;
                public RecycleBinLoader(Context context, StorageAnalysis dataSource) {
                    super(context);
                    this.dataSource = dataSource;
                }

                @Override
                protected void onStartLoading() {
                    forceLoad( );
                }

                @Override
                public Object loadInBackground() {
                    return queryIsEmpty();
                }


                // Null once the loader has no context; otherwise analyzes the bin if that has not been done yet.
                public Boolean queryIsEmpty() {
                    if( getContext( ) == null) return  null;
                    // The returned value reports whether analysis is ready, not whether the bin is
                    // empty; emptiness is checked afterwards through isEmpty in onLoadFinished.
                    if(!dataSource.isReady()) return  dataSource.tryAnalyze();
                    else return Boolean.TRUE;
                }
            }







    private void hideAdLayout() {
        if (FreeTrial.isLicensed() || !AdGate.showRecycleBinAds()) {
            return;
        }
        // Inflated without attaching to cardContainer and kept GONE until an ad view arrives.
        adCard = (CardView) LayoutInflater.from(getContext()).inflate(com.smart.file.manager.commander.R.layout.card_ad, cardContainer, false);
        adCard.setVisibility(View.GONE);
        AdLoader.loadPreviousAd(getActivity(), new AdLoader.AdViewCallback() {
            @Override
            public void onViewReady(View view) {
                showAd(view);
            }
        });




    }

    private void showAd(View adView) {
        // Licensing is checked again because it can change between the ad request and this
        // callback. adCard is non-null here because the callback is registered only after it has
        // been inflated.
        if ( FreeTrial.isLicensed()  ) {
            return;
        }
        adCard.setVisibility(View.VISIBLE);
        adCard.addView(adView);
    }


}
