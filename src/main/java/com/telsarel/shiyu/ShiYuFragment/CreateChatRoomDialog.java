/*
 * Shows a dialog that asks for a chat room name, asks the app's backend to create the room, and on
 * a 200 reply joins, announces and opens that room through the RongIM SDK. onAttach reads the
 * saved token before the view exists, so the confirm handler set up in onViewCreated can send it
 * with the name. The reply's data field becomes the room id, which is saved to default shared
 * preferences with the conversation type and then used for the join, the greeting message and the
 * conversation screen.
 */
package com.telsarel.shiyu.ShiYuFragment;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;
import androidx.preference.PreferenceManager;

import com.google.gson.JsonObject;
import com.telsarel.shiyu.AppConstantContract;
import com.telsarel.shiyu.R;

import io.rong.imkit.RongIM;
import io.rong.imlib.IRongCallback;
import io.rong.imlib.RongIMClient;
import io.rong.imlib.model.Conversation;
import io.rong.imlib.model.Message;
import io.rong.message.TextMessage;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class CreateChatRoomDialog extends DialogFragment {
    private TextView cancelText, confirmText;
    private EditText chatRoomNameEdit;
    private Context context;
    /**
     * Read once in onAttach; if no "token" key was ever saved this is the empty string and is
     * still sent as is.
     */
    private String token;

    public static  CreateChatRoomDialog newInstance() {
        return new CreateChatRoomDialog();
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // The context is kept because the Retrofit and RongIM callbacks below use it for toasts,
        // preferences and startConversation after the click handler has returned.
        this.context = context;
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        token = sharedPreferences.getString("token", "");
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set in onCreate because the dialog window is built later from this style; a title-less
        // style means the layout supplies its own header.
        setStyle(DialogFragment.STYLE_NO_TITLE, R.style.dialogStyle);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,@Nullable ViewGroup container,@Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.create_chat_room_dialog, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view,@Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        chatRoomNameEdit = view.findViewById(R.id.chat_room_name_edit);
        cancelText = view.findViewById(R.id.chat_room_cancel_text);
        confirmText = view.findViewById(R.id.chat_room_confirm_text);

        cancelText.setOnClickListener(v -> dismiss());

        confirmText.setOnClickListener(v -> {
            // Trimmed first, so a name of only spaces becomes empty and is rejected by the check
            // below.
            String newChatRoomName = chatRoomNameEdit.getText().toString().trim();

            if(TextUtils.isEmpty(newChatRoomName)) {
                Toast.makeText(context, "聊天室名称不能为空！", Toast.LENGTH_SHORT).show();
            } else {
                Log.e("newChatRoomName21312312", "" + newChatRoomName);
                // Asynchronous: enqueue returns at once and the callbacks run later on Retrofit's
                // callback thread, so the dialog stays open while the request is in flight.
                AppConstantContract.appInterfaceService.createChatRoom(token, newChatRoomName).enqueue(new Callback<JsonObject>() {
                    @Override
                    public void onResponse(@NonNull Call<JsonObject> call, @NonNull Response<JsonObject> response) {
                        // Only a toast here; for a non-2xx reply Retrofit gives a null body, so
                        // the null check below then skips everything else.
                        if(!response.isSuccessful()) {
                            Toast.makeText(context, "网络不顺畅，请稍后再试！", Toast.LENGTH_SHORT).show();
                        }
                        if(response.body() != null) {
                            // The backend status lives in the JSON "code" field, separate from the
                            // HTTP status; any value but 200 leaves the dialog open with no
                            // feedback.
                            int code = response.body().get("code").getAsInt();
                            Log.e("code111", "" + code);

                            if(code == 200) {
                                Toast.makeText(context, "创建聊天室成功!", Toast.LENGTH_SHORT).show();
                                // The created room's id is the string in the "data" field; it is
                                // the key for the join, the message and the conversation below.
                                String chatRoomId = response.body().get("data").getAsString();
                                SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
                                // Two separate edits, each applied asynchronously; the stored type
                                // and room id let other screens know which chat room was last
                                // opened.
                                sharedPreferences.edit().putString("conversation_type", Conversation.ConversationType.CHATROOM.getName()).apply();
                                sharedPreferences.edit().putString("chat_room_id", chatRoomId).apply();
                                // Zero means no earlier room messages are fetched on joining.
                                int joinChatRoomInitMessageCount = 0;
                                // The join, the greeting send and startConversation are started
                                // back to back; none of them waits for this callback, whose result
                                // is only logged.
                                RongIM.getInstance().joinExistChatRoom(chatRoomId, joinChatRoomInitMessageCount, new RongIMClient.OperationCallback() {
                                    @Override
                                    public void onSuccess() {
                                        Log.e("success", "true");
                                    }

                                    @Override
                                    public void onError(RongIMClient.ErrorCode errorCode) {
                                        Log.e("success", "false");
                                    }
                                });

                                // A fixed greeting is posted into the new room so it does not open
                                // empty.
                                TextMessage messageContent = TextMessage.obtain("聊天已建立，可以开始聊天了！");
                                Message message = Message.obtain(chatRoomId, Conversation.ConversationType.CHATROOM, messageContent);
                                // The two null arguments are the push content and push data, so
                                // this message carries neither.
                                RongIM.getInstance().sendMessage(message, null, null, new IRongCallback.ISendMessageCallback() {
                                    @Override
                                    public void onAttached(Message message) {
                                        //消息开始发送时的回调
                                    }

                                    @Override
                                    public void onSuccess(Message message) {
                                        //消息发送成功的回调
                                        Log.e("on success", message.toString());
                                    }

                                    @Override
                                    public void onError(Message message, RongIMClient.ErrorCode errorCode) {
                                        //消息发送失败的回调
                                        Log.e("on failure", errorCode.getMessage());
                                    }
                                });

                                // Opens the SDK's conversation screen for the room, using the
                                // entered name as its title.
                                RongIM.getInstance().startConversation(context, Conversation.ConversationType.CHATROOM, chatRoomId, newChatRoomName);
                                // Dismissed only after a 200 result. On network failure the dialog
                                // stays open with no message. The app may have gone to the
                                // background while the request was in flight.
                                dismissAllowingStateLoss();
                            }
                        }
                    }

                    @Override
                    public void onFailure(@NonNull Call<JsonObject> call, @NonNull Throwable t) {

                    }
                });
            }
        });
    }
}
