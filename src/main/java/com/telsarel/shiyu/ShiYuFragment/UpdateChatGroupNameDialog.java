// The app's own group rename dialog, missing from the first commit: ChatGroupMenuPage shows it to
// the group's leader.
package com.telsarel.shiyu.ShiYuFragment;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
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

import io.rong.imkit.RongIM;
import io.rong.imlib.model.Group;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Dialog that renames a group chat on the server. On success it sends the local broadcast
 * pkg + "change_group_name" with new_group_name, which ChatGroupMenuPage and ConversationPage
 * receive.
 */
public class UpdateChatGroupNameDialog extends DialogFragment {
    /**
     * Views are bound in onViewCreated. context is the host captured in onAttach, and it is used
     * later for toasts, the broadcast and preferences when the request returns.
     */
    private TextView cancelText, confirmText;
    private EditText groupNameEdit;
    private Context context;
    /**
     * token is read from default shared preferences, or "" when none is stored. groupId and
     * groupName come from the arguments Bundle that newInstance fills.
     */
    private String token, groupId, groupName;

    /**
     * Passes both values through the arguments Bundle so they survive the fragment being
     * re-created. onCreate reads them back under the same keys.
     */
    public static UpdateChatGroupNameDialog newInstance(String groupId, String groupName) {
        UpdateChatGroupNameDialog fragment = new UpdateChatGroupNameDialog();
        Bundle args = new Bundle();
        args.putString("groupId", groupId);
        args.putString("groupName", groupName);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        this.context = context;
        // The token is read once at attach time, so the request below sends whatever was stored at
        // that moment.
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        token = sharedPreferences.getString("token", "");
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // setStyle has to run before the dialog is built, which is why it sits in onCreate and not
        // in onCreateView.
        setStyle(DialogFragment.STYLE_NO_TITLE, R.style.dialogStyle);
        if (getArguments() != null) {
            groupId = getArguments().getString("groupId");
            groupName = getArguments().getString("groupName");
        }
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Reuses the chat room creation layout. onViewCreated replaces its title and hint so the
        // same views serve for renaming.
        return inflater.inflate(R.layout.create_chat_room_dialog, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        groupNameEdit = view.findViewById(R.id.chat_room_name_edit);
        cancelText = view.findViewById(R.id.chat_room_cancel_text);
        confirmText = view.findViewById(R.id.chat_room_confirm_text);

        ((TextView) view.findViewById(R.id.chat_room_dialog_title)).setText("修改群名称");
        groupNameEdit.setHint("请输入群名称");
        // 显示当前群名称
        if (groupName != null) {
            groupNameEdit.setText(groupName);
            // Puts the cursor after the existing name; for example, a 4-character name puts it at
            // index 4, ready for appending or deleting.
            groupNameEdit.setSelection(groupName.length());
        }

        cancelText.setOnClickListener(v -> dismiss());

        confirmText.setOnClickListener(v -> {
            // Trimming means an input of only spaces becomes "" and is rejected below without a
            // request.
            String newGroupName = groupNameEdit.getText().toString().trim();

            if (TextUtils.isEmpty(newGroupName)) {
                Toast.makeText(context, "群名称不能为空！", Toast.LENGTH_SHORT).show();
            } else {
                // The call is asynchronous, and Retrofit on Android delivers the callback on the
                // main thread, so toasts and the broadcast can run directly inside it.
                AppConstantContract.appInterfaceService.updateChatGroupName(token, groupId, newGroupName).enqueue(new Callback<JsonObject>() {
                    @Override
                    public void onResponse(@NonNull Call<JsonObject> call, @NonNull Response<JsonObject> response) {
                        // A non-2xx status only shows a toast. Retrofit's body() is null in that
                        // case, so the success branch below is skipped.
                        if (!response.isSuccessful()) {
                            Toast.makeText(context, "网络不顺畅，请稍后再试！", Toast.LENGTH_SHORT).show();
                        }
                        if (response.body() != null) {
                            int code = response.body().get("code").getAsInt();
                            // Only a JSON code of 200 triggers the broadcast and dismissal; any
                            // other code leaves the dialog open for another try.
                            if (code == 200) {
                                // 通知群设置页和会话页更新群名称
                                Intent intent = new Intent(context.getPackageName() + "change_group_name");
                                intent.putExtra("new_group_name", newGroupName);
                                LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
                                // 刷新会话列表中的群名称，头像同 InteractiveFragment
                                RongIM.getInstance().refreshGroupInfoCache(new Group(groupId, newGroupName, Uri.parse(AppConstantContract.GROUP_PORTRAIT_URL)));
                                Toast.makeText(context, "修改群名称成功！", Toast.LENGTH_SHORT).show();
                                // Dismissed only after a confirmed success, so after a network
                                // error the typed name is still there to retry.
                                dismiss();
                            }
                        }
                    }

                    @Override
                    public void onFailure(@NonNull Call<JsonObject> call, @NonNull Throwable t) {
                        // Covers transport errors such as no connection or a timeout; the dialog
                        // stays open.
                        Toast.makeText(context, "网络不顺畅，请稍后再试！", Toast.LENGTH_SHORT).show();
                    }
                });
            }
        });
    }
}
