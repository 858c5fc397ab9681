/*
 * Loads a list of Parcelable items through the API, shows a progress view while the request runs,
 * then fills a ListView through a subclass-made adapter, or shows a placeholder when no items
 * arrived. onCreateView inflates the layout and hides all three views. onActivityCreated takes the
 * API and user from the host activity, and onResume starts a load whenever no adapter is set yet.
 * The API then calls onLeftMainThread, onListDataReceived and onReturnedToMainThread on this
 * fragment. Items are saved in the instance state and rebuilt in onViewCreated, so a restored
 * fragment already has an adapter and onResume skips the request.
 */
package com.calsatra.lib.fragments;

import android.content.Context;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.calsatra.lib.API.API;
import com.calsatra.lib.API.ApiListReceiver;
import com.calsatra.lib.API.CalsatraApi;
import com.calsatra.lib.App.CalsatraFragmentActivity;
import com.calsatra.lib.User.CalsatraUser;

import java.util.ArrayList;
import java.util.List;

public abstract class ListApiFragment<T extends Parcelable> extends Fragment implements ApiListReceiver<T>
{
    /**
     * Bundle key under which the loaded items are saved and restored.
     */
    private static final String SAVED_ITEMS = "SAVED_ITEMS";

    private ListView mListView;
    private View mPlaceHolder;
    private View mProgressView;
    private CalsatraApi mApi;
    /**
     * Stays null until data arrive, and null is what makes the view show the placeholder instead
     * of the list.
     */
    private List<T> mItems;
    private CalsatraUser mUser;
    /**
     * While null, row taps are ignored.
     */
    private OnListItemSelectedListener<T> mListener = null;

    public interface OnListItemSelectedListener<V>
    {
        void onListItemSelected(V item);
    }

    public void setOnListItemSelectedListener(OnListItemSelectedListener<T> listener)
    {
        mListener = listener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        super.onCreateView(inflater, container, savedInstanceState);

        View view = inflater.inflate(getViewResourceId(), container, false);

        // The subclass layout must contain views with the ids list, text1 and progress, because
        // every visibility setter below dereferences these fields without a null check.
        mListView = (ListView) view.findViewById(android.R.id.list);
        mPlaceHolder = view.findViewById(android.R.id.text1);
        mProgressView = view.findViewById(android.R.id.progress);

        // All three start hidden, and stay so until a load begins or restored items are shown.
        mListView.setVisibility(View.GONE);
        mPlaceHolder.setVisibility(View.GONE);
        mProgressView.setVisibility(View.GONE);


        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);

        mListView.setCacheColorHint(0);
        mListView.setDrawSelectorOnTop(true);

        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
                if (mListener != null)
                {
                    // The row position indexes mItems directly, which holds because the adapter is
                    // built from this same list in the same order.
                    T item = mItems.get(position);

                    mListener.onListItemSelected(item);
                }
            }
        });

        // Restoring here sets the adapter before onResume runs, so no new request is made after
        // recreation when items were saved.
        if (savedInstanceState != null && savedInstanceState.containsKey(SAVED_ITEMS))
        {
            mItems = savedInstanceState.getParcelableArrayList(SAVED_ITEMS);

            populateListViewWithItems();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        if (mItems != null)
        {
            // Copied into an ArrayList because putParcelableArrayList accepts only that type.
            final ArrayList<T> itemsList = new ArrayList<T>(mItems);

            outState.putParcelableArrayList(SAVED_ITEMS, itemsList);
        }
    }

    public List<T> getItems()
    {
        return mItems;
    }

    public CalsatraUser getUser()
    {
        return mUser;
    }

    protected final ArrayAdapter<T> getListAdapter()
    {
        // A null result means nothing has been shown yet, and onResume uses that to decide whether
        // to load.
        if (mListView != null && mListView.getAdapter() != null)
        {
            return (ArrayAdapter<T>) mListView.getAdapter();
        }
        else
        {
            return null;
        }
    }

    private void setListAdapter(ArrayAdapter<T> adapter)
    {
        if (mListView != null)
        {
            mListView.setAdapter(adapter);
        }
    }

    @Override
    public void onActivityCreated(Bundle icicle)
    {
        super.onActivityCreated(icicle);

        // Requires the host activity to be a CalsatraFragmentActivity, otherwise this cast throws.
        mApi = ((CalsatraFragmentActivity) getActivity()).getApi();
        mUser = ((CalsatraFragmentActivity) getActivity()).getUser_2();
    }

    @Override
    public void onResume()
    {
        super.onResume();

        // After a successful load, resuming does not reload. After a failed one no adapter exists,
        // so every resume tries again.
        if (getListAdapter() == null)
        {
            loadItems();
        }
    }

    protected void loadItems()
    {
        // With no API, nothing is requested and the views keep their current visibility.
        if (mApi != null)
        {
            loadItems(mApi, this);
        }
    }

    protected void setProgressVisibility(int visibility)
    {
        mProgressView.setVisibility(visibility);
    }

    protected void setPlaceHolderVisibility(int visibility)
    {
        mPlaceHolder.setVisibility(visibility);
    }

    protected void setListViewVisibility(int visibility)
    {
        mListView.setVisibility(visibility);
    }

    private void populateListViewWithItems()
    {
        // A non-null but empty list still counts as success: the empty list is shown, the
        // placeholder hidden, and onViewPopulated receives true.
        if (mItems != null)
        {
            // Create the adapter
            setListAdapter(newListAdapter(getActivity(), mItems));

            setPlaceHolderVisibility(View.GONE);
            setListViewVisibility(View.VISIBLE);

            onViewPopulated(true);
        }
        else
        {
            setPlaceHolderVisibility(View.VISIBLE);
            setListViewVisibility(View.GONE);

            onViewPopulated(false);
        }
    }

    /**
     * Hook for subclasses, called after each populate with true when items were present and false
     * when the placeholder was shown.
     */
    protected void onViewPopulated(boolean success)
    {
    }

    protected abstract int getViewResourceId();

    protected abstract ArrayAdapter<T> newListAdapter(Context context, List<T> items);

    protected abstract void loadItems(CalsatraApi api, ApiListReceiver<T> receiver);

    // API call handlers
    @Override
    public void onLeftMainThread(API calsatraApi)
    {
        // Show only progress
        setProgressVisibility(View.VISIBLE);
        setPlaceHolderVisibility(View.GONE);
        setListViewVisibility(View.GONE);
    }

    @Override
    public void onReturnedToMainThread(API calsatraApi, boolean success, int errorCode, String errorDesc)
    {
        // Hide progress
        setProgressVisibility(View.GONE);

        // The success flag and error details are not consulted. The outcome depends only on
        // whether mItems is non-null, which can include items kept from an earlier load.
        populateListViewWithItems();
    }

    @Override
    public void onListDataReceived(API calsatraApi, List<T> listData)
    {
        // Copied so that later changes to the caller's list do not alter what the adapter shows.
        mItems = new ArrayList<T>(listData);
    }
}
