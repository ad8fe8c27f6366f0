/*
 * Shows a list of Hospital entries for picking a branch and hands the picked one to the host
 * activity. newInstance puts the column count and the Parceler-wrapped list into the fragment
 * arguments, and onCreate unpacks them. onCreateView then builds a RecyclerView with a linear or
 * grid layout and a HospitalRecyclerViewAdapter wired to the listener captured in onAttach.
 * onAttach runs before onCreateView, so the adapter receives the host as its listener; onDetach
 * clears this fragment's field.
 */
package com.quaretro.content;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import quaretro.com.quaretro.R;

import com.quaretro.analytics.AnalyticsHelper;
import com.quaretro.chat.BaseFragment;
import com.quaretro.models.Hospital;

import java.util.ArrayList;

import org.parceler.Parcels;

/**
 * A fragment representing a list of Items.
 * <p />
 * Activities containing this fragment MUST implement the {@link OnListFragmentInteractionListener}
 * interface.
 */
public class HospitalListFragment extends BaseFragment {

    private static final String ARG_COLUMN_COUNT = "column-count";
    /**
     * Stays 1 when no arguments were set, which gives a single-column list.
     */
    private int mColumnCount = 1;
    private OnListFragmentInteractionListener mListener;
    /**
     * Null when the fragment was created without arguments, and in that case it is passed to the
     * adapter as null.
     */
    private ArrayList<Hospital> mHospitalList;
    /**
     * Mandatory empty constructor for the fragment manager to instantiate the
     * fragment (e.g. upon screen orientation changes).
     */
    public HospitalListFragment() {
    }

    @SuppressWarnings("unused")
    public static HospitalListFragment newInstance(int columnCount,ArrayList<Hospital> hospitals) {
        HospitalListFragment fragment = new HospitalListFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_COLUMN_COUNT, columnCount);
        // Parcels.wrap turns the ArrayList into a Parcelable, so the list survives in the
        // arguments Bundle when the fragment is recreated.
        args.putParcelable("hospitals", Parcels.wrap(hospitals));
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mColumnCount = getArguments().getInt(ARG_COLUMN_COUNT);
            mHospitalList = Parcels.unwrap(getArguments().getParcelable("hospitals"));
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // The title and background are set on the host's action bar, so the host must be an
        // AppCompatActivity with an action bar in place.
        View view = inflater.inflate(R.layout.fragment_hospital_list, container, false);
        ((AppCompatActivity) getActivity()).getSupportActionBar().setTitle("Select Hospital Branch");
        ((AppCompatActivity) getActivity()).getSupportActionBar().setBackgroundDrawable(getResources().getDrawable(R.color.colorPrimary));

        // The adapter is attached only when the layout's root is itself a RecyclerView.
        if (view instanceof RecyclerView) {
            Context context = view.getContext();
            RecyclerView recyclerView = (RecyclerView) view;
            // A count of 0 or 1 gives a vertical list, and 2 or more gives a grid; 3, for example,
            // gives three columns.
            if (mColumnCount <= 1) {
                recyclerView.setLayoutManager(new LinearLayoutManager(context));
            } else {
                recyclerView.setLayoutManager(new GridLayoutManager(context, mColumnCount));
            }
            recyclerView.setAdapter(new HospitalRecyclerViewAdapter(mHospitalList, mListener));
        }
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Logged each time the view is created, not once per fragment instance.
        AnalyticsHelper.getInstance().getMixPanel(getActivity()).track("VIEW_SELECT_HOSPITAL_BRANCH_SCREEN");
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof OnListFragmentInteractionListener) {
            mListener = (OnListFragmentInteractionListener) context;
        } else {
            // Failing here reports a host without the interface when it attaches, rather than at
            // the first tap.
            throw new RuntimeException(context.toString()
                    + " must implement OnListFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity.
     */
    public interface OnListFragmentInteractionListener {
        /**
         * Called with the hospital the user picked in the list.
         */
        void onListFragmentInteraction(Hospital hosp);
    }
}
