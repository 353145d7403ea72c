/*
 * Shows the region strings from the question_region array resource in a titleless dialog. Only a
 * position travels in the arguments, and onCreate rebuilds the region list from resources each
 * time it runs. onAttach keeps the context. onViewCreated sets up a vertical list with dividers,
 * backed by an AdviceLocationAdapter built with the dialog and the position, and then gives the
 * adapter the regions.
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
import com.telsarel.shiyu.ShiYuAdapter.AdviceLocationAdapter;

import java.util.ArrayList;
import java.util.Arrays;

/**
 *
 * 建议地区 Dialog
 *
 */

public class AdviceLocationDialog extends DialogFragment {

    public static AdviceLocationDialog newInstance(int advicePosition) {

        AdviceLocationDialog adviceLocationDialog = new AdviceLocationDialog();

        Bundle bundle = new Bundle();
        // Only the position is stored; the caller does not pass the region list.
        bundle.putInt("advice_position",advicePosition);

        adviceLocationDialog.setArguments(bundle);

        return adviceLocationDialog;
    }

    private int advicePosition;
    private ArrayList<String> adviceLocationList;
    private String[] adviceLocationArray;

    private Context context;

    private AdviceLocationAdapter adviceLocationAdapter;

    private RecyclerView adviceLocationRecyclerView;


    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setStyle(DialogFragment.STYLE_NO_TITLE,R.style.dialogStyle);

        // Without arguments the position stays 0.
        if (getArguments() != null){
            advicePosition = getArguments().getInt("advice_position");
        }

        adviceLocationList = new ArrayList<>();

        adviceLocationArray = getResources().getStringArray(R.array.question_region);
        // Arrays.asList gives a fixed-size view of the array. Copying it into an ArrayList gives a
        // resizable list, which replaces the empty one created just above.
        adviceLocationList = new ArrayList<>(Arrays.asList(adviceLocationArray));

    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Kept for onViewCreated; onAttach runs before the other lifecycle methods here.
        this.context = context;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.advice_dialog, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        adviceLocationRecyclerView = view.findViewById(R.id.advice_recycler_view);
        // The adapter gets the context, this dialog and the position from the arguments.
        adviceLocationAdapter = new AdviceLocationAdapter(context,this,advicePosition);
        adviceLocationRecyclerView.setLayoutManager(new LinearLayoutManager(this.context,RecyclerView.VERTICAL,false));
        adviceLocationRecyclerView.addItemDecoration(new DividerItemDecoration(context,DividerItemDecoration.VERTICAL));
        adviceLocationRecyclerView.setAdapter(adviceLocationAdapter);

        // The regions reach the adapter after the RecyclerView is attached to it.
        adviceLocationAdapter.setAdviceList(adviceLocationList);

    }

}
