// The app's own group nickname dialog, missing from the first commit: ChatGroupMenuPage shows it
// to any member.
package com.telsarel.shiyu.ShiYuFragment;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.preference.PreferenceManager;

import com.google.gson.JsonObject;
import com.telsarel.shiyu.AppConstantContract;
import com.telsarel.shiyu.R;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Dialog that sets the current user's nickname in a group on the server. On success it sends the
 * local broadcast pkg + "change_group_nick_name" with new_nick_name, which ChatGroupMenuPage
 * receives.
 */
public class UpdateChatGroupNickNameDialog extends DialogFragment {
    /**
     * Views are bound in onViewCreated. context is the host from onAttach and is used for toasts,
     * preferences and the broadcast after the request completes.
     */
    private TextView cancelText, confirmText;
    private EditText nickNameEdit;
    private Context context;
    /**
     * token comes from default shared preferences ("" if absent). groupId and username come from
     * the arguments Bundle built by newInstance.
     */
    private String token, groupId, username;

    /**
     * Stores both values in the arguments Bundle so they are restored if the fragment is
     * re-created; onCreate reads them under the same keys.
     */
    public static UpdateChatGroupNickNameDialog newInstance(String groupId, String username) {
        UpdateChatGroupNickNameDialog fragment = new UpdateChatGroupNickNameDialog();
        Bundle args = new Bundle();
        args.putString("groupId", groupId);
        args.putString("username", username);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        this.context = context;
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        // Read once at attach time; this is the value sent with the update request.
        token = sharedPreferences.getString("token", "");
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run before the dialog is created, hence onCreate rather than onCreateView.
        setStyle(DialogFragment.STYLE_NO_TITLE, R.style.dialogStyle);
        if (getArguments() != null) {
            groupId = getArguments().getString("groupId");
            username = getArguments().getString("username");
        }
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Same layout as the chat room creation dialog; the title and hint are swapped in
        // onViewCreated.
        return inflater.inflate(R.layout.create_chat_room_dialog, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        nickNameEdit = view.findViewById(R.id.chat_room_name_edit);
        cancelText = view.findViewById(R.id.chat_room_cancel_text);
        confirmText = view.findViewById(R.id.chat_room_confirm_text);

        ((TextView) view.findViewById(R.id.chat_room_dialog_title)).setText("我的群昵称");
        // Unlike the rename dialog, the field starts empty and the current nickname is not
        // pre-filled.
        nickNameEdit.setHint("请输入群聊昵称");

        cancelText.setOnClickListener(v -> dismiss());

        confirmText.setOnClickListener(v -> {
            // Trimmed, so whitespace-only input becomes "" and is stopped before any request.
            String newNickName = nickNameEdit.getText().toString().trim();

            if (TextUtils.isEmpty(newNickName)) {
                Toast.makeText(context, "群聊昵称不能为空！", Toast.LENGTH_SHORT).show();
            } else {
                // Sends groupId, username and the new nickname together. Retrofit calls back on
                // the main thread, so the UI can be updated directly.
                AppConstantContract.appInterfaceService.updateGroupNickName(token, groupId, username, newNickName).enqueue(new Callback<JsonObject>() {
                    @Override
                    public void onResponse(@NonNull Call<JsonObject> call, @NonNull Response<JsonObject> response) {
                        // For a non-2xx status Retrofit leaves body() null, so only this toast
                        // appears and the success branch is skipped.
                        if (!response.isSuccessful()) {
                            Toast.makeText(context, "网络不顺畅，请稍后再试！", Toast.LENGTH_SHORT).show();
                        }
                        if (response.body() != null) {
                            int code = response.body().get("code").getAsInt();
                            // Only code 200 counts as success; any other value leaves the dialog
                            // open without feedback.
                            if (code == 200) {
                                // 通知群设置页更新群聊昵称
                                Intent intent = new Intent(context.getPackageName() + "change_group_nick_name");
                                intent.putExtra("new_nick_name", newNickName);
                                LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
                                Toast.makeText(context, "修改群聊昵称成功！", Toast.LENGTH_SHORT).show();
                                // Dismissed only after confirmed success, keeping the input for a
                                // retry after a failure.
                                dismiss();
                            }
                        }
                    }

                    @Override
                    public void onFailure(@NonNull Call<JsonObject> call, @NonNull Throwable t) {
                        // Transport failures such as no network or a timeout only show this toast.
                        Toast.makeText(context, "网络不顺畅，请稍后再试！", Toast.LENGTH_SHORT).show();
                    }
                });
            }
        });
    }
}
