/*
 * Shows a list of advice catalog strings in a dialog without a title bar. newInstance packs the
 * list and a position into the arguments bundle, and onCreate reads them back. onAttach keeps the
 * context, and onViewCreated builds an AdviceCatalogAdapter from the context, this dialog and the
 * position, then hands it the list. Keeping the data in arguments instead of fields lets the
 * framework restore it when it recreates the fragment.
 */
package com.telsarel.shiyu.ShiYuFragment;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.telsarel.shiyu.R;
import com.telsarel.shiyu.ShiYuAdapter.AdviceCatalogAdapter;

import java.util.ArrayList;

/**
 *
 * 建议的 Dialog
 *
 */

public class AdviceCatalogDialog extends DialogFragment {

    public static AdviceCatalogDialog newInstance(ArrayList<String> adviceCatalogList, int advicePosition) {

        AdviceCatalogDialog adviceCatalogDialog = new AdviceCatalogDialog();

        Bundle bundle = new Bundle();
        // These keys must match the ones read back in onCreate.
        bundle.putInt("advice_position",advicePosition);
        bundle.putStringArrayList("advice_catalog_list", adviceCatalogList);
        adviceCatalogDialog.setArguments(bundle);

        return adviceCatalogDialog;
    }

    private int advicePosition;
    private ArrayList<String> adviceCatalogList;

    private Context context;

    private AdviceCatalogAdapter adviceCatalogAdapter;

    private RecyclerView adviceCatalogRecyclerView;


    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setStyle(DialogFragment.STYLE_NO_TITLE,R.style.dialogStyle);

        // Without arguments, as when the fragment is made by its default constructor instead of
        // newInstance, the position stays 0 and the list stays null.
        if (getArguments() != null){
            advicePosition = getArguments().getInt("advice_position");
            adviceCatalogList = getArguments().getStringArrayList("advice_catalog_list");
        }

    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Stored here because onAttach runs before onCreate and onViewCreated, and onViewCreated
        // needs the context for the adapter, layout manager and divider.
        this.context = context;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.advice_dialog, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        adviceCatalogRecyclerView = view.findViewById(R.id.advice_recycler_view);
        // The adapter receives this dialog and the position taken from the arguments.
        adviceCatalogAdapter = new AdviceCatalogAdapter(context,this,advicePosition);
        adviceCatalogRecyclerView.setLayoutManager(new LinearLayoutManager(this.context,RecyclerView.VERTICAL,false));
        adviceCatalogRecyclerView.addItemDecoration(new DividerItemDecoration(context,DividerItemDecoration.VERTICAL));
        adviceCatalogRecyclerView.setAdapter(adviceCatalogAdapter);

        // The list is handed over only after the RecyclerView has been wired to the adapter.
        adviceCatalogAdapter.setAdviceList(adviceCatalogList);

    }

}
