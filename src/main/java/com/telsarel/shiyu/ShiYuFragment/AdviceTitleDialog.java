/*
 * Shows advice titles, read from the advice_catalog_array resource, in a titleless dialog. The
 * caller passes only a position through the arguments, and onCreate builds the title list from
 * resources. onAttach keeps the context. onViewCreated wires an AdviceTitleAdapter, built with the
 * dialog and the position, into a vertical list with dividers and then supplies the titles.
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
import com.telsarel.shiyu.ShiYuAdapter.AdviceTitleAdapter;

import java.util.ArrayList;
import java.util.Arrays;

/**
 *
 * 建议标题 Dialog
 *
 */

public class AdviceTitleDialog extends DialogFragment {

    public static AdviceTitleDialog newInstance(int advicePosition) {

        AdviceTitleDialog adviceTitleDialog = new AdviceTitleDialog();

        Bundle bundle = new Bundle();
        // The titles are not placed in the bundle; only the position is.
        bundle.putInt("advice_position",advicePosition);

        adviceTitleDialog.setArguments(bundle);

        return adviceTitleDialog;
    }

    private int advicePosition;
    private ArrayList<String> adviceTitleList;
    private String[] adviceTitleArray;

    private Context context;

    private AdviceTitleAdapter adviceTitleAdapter;

    private RecyclerView adviceTitleRecyclerView;


    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setStyle(DialogFragment.STYLE_NO_TITLE,R.style.dialogStyle);

        if (getArguments() != null){
            // If no arguments were set, the position keeps its default of 0.
            advicePosition = getArguments().getInt("advice_position");
        }

        adviceTitleList = new ArrayList<>();

        adviceTitleArray = getResources().getStringArray(R.array.advice_catalog_array);
        // Copies the resource array into a resizable ArrayList, replacing the empty list created
        // above.
        adviceTitleList = new ArrayList<>(Arrays.asList(adviceTitleArray));

    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // onAttach runs before onViewCreated, so the context is set by the time the adapter and
        // the list decorations need it.
        this.context = context;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.advice_dialog, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        adviceTitleRecyclerView = view.findViewById(R.id.advice_recycler_view);
        // The adapter gets this dialog and the stored position.
        adviceTitleAdapter = new AdviceTitleAdapter(context,this,advicePosition);
        adviceTitleRecyclerView.setLayoutManager(new LinearLayoutManager(this.context,RecyclerView.VERTICAL,false));
        adviceTitleRecyclerView.addItemDecoration(new DividerItemDecoration(context,DividerItemDecoration.VERTICAL));
        adviceTitleRecyclerView.setAdapter(adviceTitleAdapter);

        // Supplied after setAdapter, so the list goes to the adapter that is already attached.
        adviceTitleAdapter.setAdviceList(adviceTitleList);

    }

}
