/*
 * Shows a dialog where the user types a group chat ID and, on confirm, joins that group through a
 * chain of Retrofit requests. Each request is started inside the onResponse of the one before, and
 * only after that step's body reports code 200. The chain turns the typed ID into a UUID, reads
 * the group's scope, checks the blacklist and sends the join request. It then loads the user's
 * profile and sends a join notice whose text depends on the profile's identity fields. onAttach
 * must run before the confirm button is used, because it loads the token and user name that the
 * requests send, and the callbacks hand results to later steps through instance fields.
 */
package com.telsarel.shiyu.ShiYuFragment;

import static com.telsarel.shiyu.AppConstantContract.appInterfaceService;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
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
import com.telsarel.shiyu.R;
import com.telsarel.shiyu.ShiYuModel.GovernmentAndCompanyInfoModel;
import com.telsarel.shiyu.ShiYuModel.GroupStatusModel;
import com.telsarel.shiyu.ShiYuModel.UserModel;

import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Dialog fragment that takes no arguments: all input comes from default shared preferences and
 * from the text field, so every request is built from those two sources.
 */
public class JoinCustomGroupDialog extends DialogFragment {

    /**
     * Bound in onViewCreated from the inflated layout and null before that; the confirm listener
     * reads this field each time it fires.
     */
    private EditText inputGroupId;
    /**
     * Both buttons are plain TextViews that get click listeners in onViewCreated; nothing else
     * touches them after binding.
     */
    private TextView cancelText;
    private TextView confirmText;

    /**
     * token, userName and groupId are filled in onAttach and are empty strings when their
     * preference key is missing; groupUUID and groupStatus are written by callbacks, so they keep
     * the values from the latest lookup across repeated confirms.
     */
    private String token, userName, groupId, groupUUID, groupStatus;

    /**
     * The Context passed to onAttach; every toast in this class, in the listeners and in all
     * callbacks, is shown with it.
     */
    private Context context;

    /**
     * Replaced by the user-info response body; the identity branches and the government-name
     * callback read the profile back from this field instead of from a local variable.
     */
    private UserModel userModel;

    /**
     * Shared by both name lookups, company and government, so it holds the body of whichever of
     * them answered last.
     */
    private GovernmentAndCompanyInfoModel governmentAndCompanyInfoModel;

    /**
     * Set to a new instance just before the scope request and then overwritten by that request's
     * body, which can be null.
     */
    private GroupStatusModel groupStatusModel;


    /**
     * Public empty constructor that the framework can use to recreate the fragment; no state is
     * passed through it.
     */
    public JoinCustomGroupDialog() {
    }

    /**
     * @return A new instance of fragment JoinCustomGroupDialog.
     */
    public static JoinCustomGroupDialog newInstance() {
        // Returns a plain instance with no arguments bundle, since onAttach loads everything the
        // dialog needs from preferences.
        return new JoinCustomGroupDialog();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.context = context;
        // Preferences are read once per attach, so a token or user name saved while the dialog is
        // open is not seen until the next attach; an empty default is sent to the server as it is.
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        token = sharedPreferences.getString("token", "");
        userName = sharedPreferences.getString("username", "");
        groupId = sharedPreferences.getString("group_id", "");
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater,  ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because DialogFragment places the returned view into its dialog
        // itself.
        return inflater.inflate(R.layout.join_custom_group_dialog, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // These lookups must find all three views in join_custom_group_dialog, otherwise setting
        // the listeners below throws a NullPointerException.
        inputGroupId = view.findViewById(R.id.chat_room_name_edit);
        cancelText = view.findViewById(R.id.chat_room_cancel_text);
        confirmText = view.findViewById(R.id.chat_room_confirm_text);

        cancelText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Cancel only closes the dialog; no request is sent from this path.
                JoinCustomGroupDialog.this.dismiss();
            }
        });

        confirmText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Trimming makes input of only spaces count as empty: "  1024 " becomes "1024" and
                // is sent, while "   " becomes "" and is rejected below.
                String inputGroupIdString = inputGroupId.getText().toString().trim();

                // Empty input shows a toast saying the group chat ID cannot be empty, sends
                // nothing and leaves the dialog open for another try.
                if (inputGroupIdString.equals("")) {
                    Toast.makeText(context, "群聊ID不能为空，请重新输入！", Toast.LENGTH_SHORT).show();

                } else {
                    // One-element member list holding the current user name; it is built here so
                    // the join callback deep in the chain can capture it, and it is the list sent
                    // to joinCustomGroupChat.
                    List<String> userNameList = new ArrayList<>();
                    userNameList.add(userName);

                    // First step: resolves the typed group ID to the UUID that the group-info
                    // request needs. Each confirm tap starts its own independent chain, so two
                    // quick taps send two full chains.
                    Call<JsonObject> groupUUIDCall = appInterfaceService.getGroupUUIDByGroupId(token, inputGroupIdString);
                    groupUUIDCall.enqueue(new Callback<JsonObject>() {
                        @Override
                        public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                            // An HTTP error status shows the toast meaning the network is not
                            // smooth and to try later, but it does not return; Retrofit's body()
                            // is null for such responses, so the check below then skips the next
                            // step.
                            if (!response.isSuccessful()) {
                                Toast.makeText(context, "网络不顺畅，请稍后再试！", Toast.LENGTH_SHORT).show();
                            }

                            // Only a body whose code is 200 continues; a null body or any other
                            // code ends the chain here with no further message.
                            if (response.body() != null && response.body().get("code").getAsInt() == 200) {
                                // The data field is read as a string and stored in groupUUID, then
                                // passed to the group-info request.
                                groupUUID = response.body().get("data").getAsString();
                                Log.e("groupUUID", groupUUID);

                                groupStatusModel = new GroupStatusModel();
                                // Second step fetches the group's info by UUID, while the
                                // blacklist, join and notice steps later use the typed ID instead.
                                Call<GroupStatusModel> groupStatusModelCall = appInterfaceService.getGroupChatInfo(token, groupUUID);
                                groupStatusModelCall.enqueue(new Callback<GroupStatusModel>() {
                                    @Override
                                    public void onResponse(Call<GroupStatusModel> call, Response<GroupStatusModel> response) {
                                        if (!response.isSuccessful()) {
                                            Toast.makeText(context, "网络不顺畅，请稍后再试！", Toast.LENGTH_SHORT).show();
                                        }

                                        // The body is stored in groupStatusModel; a null body, as
                                        // after an HTTP error, stops the chain.
                                        groupStatusModel = response.body();
                                        if (groupStatusModel != null) {
                                            int codeJoin = groupStatusModel.getCode();
                                            Log.e("code join xx", codeJoin + "");
                                            // Only code 200 reads the scope; any other code ends
                                            // the chain silently, without a toast.
                                            if (codeJoin == 200) {
                                                groupStatus = groupStatusModel.getData().getScope();
                                                Log.e("groupStatus", groupStatus);
                                                // Scope "0" is the only value that lets the user go
                                                // on; any other string, for example "1", shows the
                                                // toast saying joining this group is disabled.
                                                if (groupStatus.equals("0")) {
                                                    // Third step asks whether userName is on the
                                                    // blacklist of the group with the typed ID.
                                                    Call<JsonObject> blacklistCheckCall = appInterfaceService.checkMemberInBlacklist(token, inputGroupIdString, userName);
                                                    blacklistCheckCall.enqueue(new Callback<JsonObject>() {
                                                        @Override
                                                        public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                                                            if (!response.isSuccessful()) {
                                                                Toast.makeText(context, "网络不顺畅，请稍后再试！", Toast.LENGTH_SHORT).show();
                                                            }

                                                            // A null body ends the chain here without a toast of
                                                            // its own.
                                                            if (response.body() != null) {
                                                                // Code 200 is required before the data flag is read;
                                                                // any other code shows the same blacklist toast as a
                                                                // true flag, so both cases look alike to the user.
                                                                if (response.body().get("code").getAsInt() == 200) {
                                                                    // Data false means the user is not blacklisted and
                                                                    // may join; data true leads to the blacklist toast
                                                                    // in the else branch.
                                                                    if (!response.body().get("data").getAsBoolean()) {
                                                                        // Fourth step sends the join request with the token,
                                                                        // the one-name member list and the typed group ID.
                                                                        Call<JsonObject> callGroupChat = appInterfaceService.joinCustomGroupChat(token, userNameList, inputGroupIdString);
                                                                        callGroupChat.enqueue(new Callback<JsonObject>() {
                                                                            @Override
                                                                            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                                                                                if (!response.isSuccessful()) {
                                                                                    Toast.makeText(context, "网络不顺畅，请稍后再试！", Toast.LENGTH_SHORT).show();
                                                                                }

                                                                                if (response.body() != null) {
                                                                                    // Code 200 means the join succeeded and starts the
                                                                                    // notice steps; any other code goes to the else
                                                                                    // branch below.
                                                                                    int code = response.body().get("code").getAsInt();
                                                                                    Log.e("code join", code + "");
                                                                                    if (code == 200) {
                                                                                        // The success toast is shown before the follow-up
                                                                                        // requests, so the user sees success even when the
                                                                                        // join notice is never sent.
                                                                                        Toast.makeText(context, "加入群聊成功！", Toast.LENGTH_SHORT).show();
                                                                                        userModel = new UserModel();
                                                                                        // Loads the profile with userName as the lookup key;
                                                                                        // this is the one request in the chain sent without
                                                                                        // the token.
                                                                                        Call<UserModel> userInfoCall = appInterfaceService.getUserInfoByPhone(userName);
                                                                                        userInfoCall.enqueue(new Callback<UserModel>() {
                                                                                            @Override
                                                                                            public void onResponse(Call<UserModel> call, Response<UserModel> response) {
                                                                                                if (!response.isSuccessful()) {
                                                                                                    Toast.makeText(context, "网络不顺畅，请稍后再试！", Toast.LENGTH_SHORT).show();
                                                                                                }
                                                                                                // Stored in the userModel field, which the
                                                                                                // government-name callback further down reads again.
                                                                                                userModel = response.body();
                                                                                                if (userModel != null && userModel.getCode() == 200) {
                                                                                                    // Identity strings are compared exactly, so "0,1"
                                                                                                    // and "1,0" take different branches. Identity "0"
                                                                                                    // sends the notice with the nickname: nickname Tom
                                                                                                    // gives the text "Tom加入群聊", meaning Tom joined the
                                                                                                    // group chat.
                                                                                                    if (userModel.getData().getIdentity().equals("0")) {
                                                                                                        // Final step: joinGroupHuiTiao receives the token,
                                                                                                        // the typed group ID and the notice text; its result
                                                                                                        // is only logged.
                                                                                                        Call<JsonObject> call_huiTi = appInterfaceService.joinGroupHuiTiao(token, inputGroupIdString, userModel.getData().getNickname() + "加入群聊");
                                                                                                        call_huiTi.enqueue(new Callback<JsonObject>() {
                                                                                                            @Override
                                                                                                            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                                                                                                                if (!response.isSuccessful()) {
                                                                                                                    Toast.makeText(context, "网络不顺畅，请稍后再试！", Toast.LENGTH_SHORT).show();
                                                                                                                }

                                                                                                                // Code 200 only writes a log line; no toast or other
                                                                                                                // code reacts to the notice's result.
                                                                                                                if (response.body() != null && response.body().get("code").getAsInt() == 200) {
                                                                                                                    Log.e("join group", "true");
                                                                                                                }
                                                                                                            }

                                                                                                            // A transport failure of the notice is dropped with
                                                                                                            // no toast, whereas the first four steps show the
                                                                                                            // network toast on failure.
                                                                                                            @Override
                                                                                                            public void onFailure(Call<JsonObject> call, Throwable t) {

                                                                                                            }
                                                                                                        });

                                                                                                    } else if (userModel.getData().getIdentity().equals("0,1")) {
                                                                                                        // Identity "0,1" first fetches a company name by
                                                                                                        // phone and builds the notice from that name instead
                                                                                                        // of the nickname.
                                                                                                        governmentAndCompanyInfoModel = new GovernmentAndCompanyInfoModel();
                                                                                                        Call<GovernmentAndCompanyInfoModel> callGetName = appInterfaceService.getCompanyNameByPhone(token, userName);
                                                                                                        callGetName.enqueue(new Callback<GovernmentAndCompanyInfoModel>() {
                                                                                                            @Override
                                                                                                            public void onResponse(Call<GovernmentAndCompanyInfoModel> call, Response<GovernmentAndCompanyInfoModel> response) {
                                                                                                                if (!response.isSuccessful()) {
                                                                                                                    Toast.makeText(context, "网络不顺畅，请稍后再试！", Toast.LENGTH_SHORT).show();
                                                                                                                }

                                                                                                                governmentAndCompanyInfoModel = response.body();
                                                                                                                // The notice is sent only when the company lookup
                                                                                                                // returns a body with code 200; otherwise this
                                                                                                                // branch ends without a notice.
                                                                                                                if (governmentAndCompanyInfoModel != null && governmentAndCompanyInfoModel.getCode() == 200) {
                                                                                                                    // Same notice call as the identity "0" branch, with
                                                                                                                    // the company name as the prefix of the text.
                                                                                                                    Call<JsonObject> joinHuiTiaoCall = appInterfaceService.joinGroupHuiTiao(
                                                                                                                            token,
                                                                                                                            inputGroupIdString,
                                                                                                                            governmentAndCompanyInfoModel.getData().getName() + "加入群聊"
                                                                                                                    );
                                                                                                                    joinHuiTiaoCall.enqueue(new Callback<JsonObject>() {
                                                                                                                        @Override
                                                                                                                        public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                                                                                                                            if (!response.isSuccessful()) {
                                                                                                                                Toast.makeText(context, "网络不顺畅，请稍后再试！", Toast.LENGTH_SHORT).show();
                                                                                                                            }

                                                                                                                            // Handled like every other notice result: a log line
                                                                                                                            // on code 200 and nothing else.
                                                                                                                            if (response.body() != null && response.body().get("code").getAsInt() == 200) {
                                                                                                                                Log.e("join group", "true");
                                                                                                                            }
                                                                                                                        }

                                                                                                                        @Override
                                                                                                                        public void onFailure(Call<JsonObject> call, Throwable t) {

                                                                                                                        }
                                                                                                                    });
                                                                                                                }
                                                                                                            }

                                                                                                            // A failed company lookup is dropped silently, so no
                                                                                                            // notice goes out for this user.
                                                                                                            @Override
                                                                                                            public void onFailure(Call<GovernmentAndCompanyInfoModel> call, Throwable t) {

                                                                                                            }
                                                                                                        });

                                                                                                    } else {
                                                                                                        // Identities other than "0" and "0,1" end up here
                                                                                                        // and are split by the aliveIdentity value, which is
                                                                                                        // logged first.
                                                                                                        Log.e("alive identity", userModel.getData().getAliveIdentity());
                                                                                                        // With aliveIdentity "1", identity "0,2" uses the
                                                                                                        // profile's street and "0,3" its government value,
                                                                                                        // with no extra lookup; any other identity sends no
                                                                                                        // notice.
                                                                                                        if (userModel.getData().getAliveIdentity().equals("1")) {
                                                                                                            if (userModel.getData().getIdentity().equals("0,2")) {
                                                                                                                // The street value becomes the prefix of the notice
                                                                                                                // text; street S gives "S加入群聊".
                                                                                                                Call<JsonObject> call_huiTi = appInterfaceService.joinGroupHuiTiao(token, inputGroupIdString, userModel.getData().getStreet() + "加入群聊");
                                                                                                                call_huiTi.enqueue(new Callback<JsonObject>() {
                                                                                                                    @Override
                                                                                                                    public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                                                                                                                        if (!response.isSuccessful()) {
                                                                                                                            Toast.makeText(context, "网络不顺畅，请稍后再试！", Toast.LENGTH_SHORT).show();
                                                                                                                        }

                                                                                                                        if (response.body() != null && response.body().get("code").getAsInt() == 200) {
                                                                                                                            Log.e("join group", "true");
                                                                                                                        }
                                                                                                                    }

                                                                                                                    @Override
                                                                                                                    public void onFailure(Call<JsonObject> call, Throwable t) {

                                                                                                                    }
                                                                                                                });

                                                                                                            } else if (userModel.getData().getIdentity().equals("0,3")) {
                                                                                                                // Same as the "0,2" branch, except that the prefix
                                                                                                                // is the profile's government value.
                                                                                                                Call<JsonObject> call_huiTi = appInterfaceService.joinGroupHuiTiao(token, inputGroupIdString, userModel.getData().getGovernment() + "加入群聊");
                                                                                                                call_huiTi.enqueue(new Callback<JsonObject>() {
                                                                                                                    @Override
                                                                                                                    public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                                                                                                                        if (!response.isSuccessful()) {
                                                                                                                            Toast.makeText(context, "网络不顺畅，请稍后再试！", Toast.LENGTH_SHORT).show();
                                                                                                                        }

                                                                                                                        if (response.body() != null && response.body().get("code").getAsInt() == 200) {
                                                                                                                            Log.e("join group", "true");
                                                                                                                        }
                                                                                                                    }

                                                                                                                    @Override
                                                                                                                    public void onFailure(Call<JsonObject> call, Throwable t) {

                                                                                                                    }
                                                                                                                });

                                                                                                            }
                                                                                                        } else {
                                                                                                            // When aliveIdentity is not "1", a government name
                                                                                                            // is fetched by phone instead of being read from the
                                                                                                            // profile.
                                                                                                            governmentAndCompanyInfoModel = new GovernmentAndCompanyInfoModel();
                                                                                                            Call<GovernmentAndCompanyInfoModel> callName = appInterfaceService.getGovernmentNameByPhone(token, userName);
                                                                                                            callName.enqueue(new Callback<GovernmentAndCompanyInfoModel>() {
                                                                                                                @Override
                                                                                                                public void onResponse(Call<GovernmentAndCompanyInfoModel> call, Response<GovernmentAndCompanyInfoModel> response) {
                                                                                                                    if (!response.isSuccessful()) {
                                                                                                                        Toast.makeText(context, "网络不顺畅，请稍后再试！", Toast.LENGTH_SHORT).show();
                                                                                                                    }

                                                                                                                    // The body replaces the shared
                                                                                                                    // governmentAndCompanyInfoModel field before the
                                                                                                                    // code check.
                                                                                                                    governmentAndCompanyInfoModel = response.body();
                                                                                                                    if (governmentAndCompanyInfoModel != null && governmentAndCompanyInfoModel.getCode() == 200) {
                                                                                                                        // Reads the identity back from the userModel field
                                                                                                                        // stored by the user-info callback; neither of the
                                                                                                                        // two branches starts a request.
                                                                                                                        if (userModel.getData().getIdentity().equals("0,2")) {

                                                                                                                        } else if (userModel.getData().getIdentity().equals("0,3")) {

                                                                                                                        }
                                                                                                                    }
                                                                                                                }

                                                                                                                // A failed government lookup is dropped with no
                                                                                                                // toast.
                                                                                                                @Override
                                                                                                                public void onFailure(Call<GovernmentAndCompanyInfoModel> call, Throwable t) {

                                                                                                                }
                                                                                                            });


                                                                                                        }

                                                                                                    }
                                                                                                }
                                                                                            }

                                                                                            // A failed profile request is dropped silently, so
                                                                                            // the join stands but no notice is sent.
                                                                                            @Override
                                                                                            public void onFailure(Call<UserModel> call, Throwable t) {

                                                                                            }
                                                                                        });
                                                                                        // The dialog is dismissed right after the user-info
                                                                                        // request is queued and does not wait for it, also
                                                                                        // when the app went to the background meanwhile.
                                                                                        // Requests already queued are not cancelled by
                                                                                        // dismissing. Their callbacks still run afterwards
                                                                                        // and write this fragment's fields. Their toasts
                                                                                        // still work because they use the Context saved in
                                                                                        // onAttach rather than requireContext().
                                                                                        JoinCustomGroupDialog.this.dismissAllowingStateLoss();
                                                                                    } else {
                                                                                        // Any join code other than 200 shows a toast saying
                                                                                        // the group does not exist, whatever the server's
                                                                                        // reason was, and the dialog stays open.
                                                                                        Toast.makeText(context, "该群聊不存在，请查证后再试！", Toast.LENGTH_SHORT).show();
                                                                                    }
                                                                                }
                                                                            }

                                                                            // A transport failure of the join request shows the
                                                                            // network toast and leaves the dialog open for a
                                                                            // retry.
                                                                            @Override
                                                                            public void onFailure(Call<JsonObject> call, Throwable t) {
                                                                                Toast.makeText(context, "网络不顺畅，请稍后再试！", Toast.LENGTH_SHORT).show();
                                                                            }
                                                                        });
                                                                    } else {
                                                                        // Data true: toast saying the current user is on the
                                                                        // group blacklist and cannot join.
                                                                        Toast.makeText(context, "当前用户在群黑名单中，无法加入群聊", Toast.LENGTH_SHORT).show();
                                                                    }
                                                                } else {
                                                                    // Reached for a code other than 200; shows the same
                                                                    // blacklist toast as a true flag.
                                                                    Toast.makeText(context, "当前用户在群黑名单中，无法加入群聊", Toast.LENGTH_SHORT).show();
                                                                }
                                                            }
                                                        }

                                                        // A transport failure of the blacklist check shows
                                                        // the network toast and sends no join request.
                                                        @Override
                                                        public void onFailure(Call<JsonObject> call, Throwable t) {
                                                            Toast.makeText(context, "网络不顺畅，请稍后再试！", Toast.LENGTH_SHORT).show();
                                                        }
                                                    });

                                                } else {
                                                    // Shown for every scope other than "0"; the chain
                                                    // stops before the blacklist check.
                                                    Toast.makeText(context, "当前群已禁止加入！", Toast.LENGTH_SHORT).show();
                                                }

                                            }

                                        }

                                    }

                                    // A transport failure of the group-info step shows the network
                                    // toast; groupUUID keeps the value set by the first step.
                                    @Override
                                    public void onFailure(Call<GroupStatusModel> call, Throwable t) {
                                        Toast.makeText(context, "网络不顺畅，请稍后再试！", Toast.LENGTH_SHORT).show();
                                    }
                                });
                            }

                        }

                        // A transport failure of the first step shows the network toast, and
                        // nothing else in the chain runs.
                        @Override
                        public void onFailure(Call<JsonObject> call, Throwable t) {
                            Toast.makeText(context, "网络不顺畅，请稍后再试！", Toast.LENGTH_SHORT).show();
                        }
                    });

                }

            }
        });

    }
}
