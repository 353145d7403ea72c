/*
 * Shows a titleless warning popup, and tapping its chat_warning text closes it. onAttach reads the
 * saved token from default preferences. onCreate reads a group id and name from the arguments when
 * arguments are present.
 */
package com.telsarel.shiyu.ShiYuFragment;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;
import androidx.preference.PreferenceManager;

import com.telsarel.shiyu.R;

public class ChatWarningDialog extends DialogFragment {

    /**
     * Sets no arguments, so groupId and groupName stay null unless the caller adds a bundle before
     * the dialog is shown.
     */
    public static ChatWarningDialog newInstance(){
        return new ChatWarningDialog();
    }

    private String groupId;
    private String groupName;

    private Context context;
    private TextView confirmText;
    private String token;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.context = context;
        // Read from default shared preferences; an absent key gives an empty string.
        token = PreferenceManager.getDefaultSharedPreferences(this.context).getString("token","");
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // STYLE_NO_TITLE drops the dialog's title area, and dialogStyle supplies the theme.
        setStyle(DialogFragment.STYLE_NO_TITLE,R.style.dialogStyle);

        if (getArguments() != null){
            groupId = getArguments().getString("groupId");
            groupName = getArguments().getString("groupName");
        }

    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.chat_popup_warning,container,false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {

        super.onViewCreated(view, savedInstanceState);

        confirmText = view.findViewById(R.id.chat_warning);
        confirmText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping only closes the dialog; no other action follows the tap.
                dismiss();
            }
        });

    }

}
