/*
 * Shows the RongIM conversation list and, on each view creation, installs global providers that
 * turn user and group ids into names and avatars fetched from the app's backend. The user provider
 * looks up a phone number, then by the returned identity value either builds the display info
 * directly or makes a second request for a government or company name and portrait. Both providers
 * return null at once and push their results later through refreshUserInfoCache and
 * refreshGroupInfoCache, so the list updates once the requests complete. The callbacks write into
 * fields shared by every lookup, so each response overwrites values left by earlier ones. Finally
 * the child conversation list fragment is given a URI that shows private and group chats one per
 * row.
 */
package com.telsarel.shiyu.ShiYuFragment;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.preference.PreferenceManager;

import com.telsarel.shiyu.AppConstantContract;
import com.telsarel.shiyu.R;
import com.telsarel.shiyu.ShiYuModel.GovernmentAndCompanyInfoModel;
import com.telsarel.shiyu.ShiYuModel.GroupMemberModel;
import com.telsarel.shiyu.ShiYuModel.UserModel;

import io.rong.imkit.RongIM;
import io.rong.imkit.fragment.ConversationListFragment;
import io.rong.imlib.model.Conversation;
import io.rong.imlib.model.Group;
import io.rong.imlib.model.UserInfo;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class InteractiveFragment extends Fragment {
    /**
     * Holding fields shared by every provider callback; they keep whatever the most recent
     * response wrote, not per-user values.
     */
    private String identifyString, userPortraitString, token, groupName;
    private Context context;
    private SharedPreferences sharedPreferences;
    /**
     * Last user info built by any lookup; it is only assigned inside response callbacks.
     */
    private UserInfo userInfo;
    private UserModel userModel;
    private GovernmentAndCompanyInfoModel governmentAndCompanyInfoModel;
    private GroupMemberModel groupMemberModel;
    private ConversationListFragment fragment;
    private Group group;

    public static InteractiveFragment newInstance() {
        return new InteractiveFragment();
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        this.context = context;
        sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        // Read at attach time, so the providers created in onViewCreated send this token with the
        // government, company and group requests.
        token = sharedPreferences.getString("token", "");
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.interactive_fragment, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The provider is static on RongIM, so each onViewCreated replaces the one installed by
        // any earlier view of this fragment.
        RongIM.setUserInfoProvider(new RongIM.UserInfoProvider() {
            @Override
            public UserInfo getUserInfo(String phone) {
                // Overwritten by the response body below; this fresh object is never read before
                // that.
                userModel = new UserModel();

                // The user id the SDK asks about is treated as a phone number; this first call
                // sends no token.
                AppConstantContract.appInterfaceService.getUserInfoByPhone(phone).enqueue(new Callback<UserModel>() {
                    @Override
                    public void onResponse(@NonNull Call<UserModel> call, @NonNull Response<UserModel> response) {
                        if(!response.isSuccessful()) {
                            Toast.makeText(context, "网络不顺畅，请稍后再试！", Toast.LENGTH_SHORT).show();
                        }

                        // Null for a non-2xx reply, which the check below then skips after the
                        // toast.
                        userModel = response.body();

                        if(userModel != null && userModel.getCode() == 200) {
                            //通过身份标识确定业务领域
                            identifyString = userModel.getData().getIdentity();
                            // The identity string picks the source of the display name: "0" uses
                            // the user record itself, "0,2" and "0,3" need the government lookup,
                            // "0,1" the company lookup; any other value sets nothing.
                            if(identifyString.equals("0")) {
                                //普通用户
                                userPortraitString = userModel.getData().getPortrait();
                                String nickname = userModel.getData().getNickname();
                                // The portrait string is used as an avatar URI without checking
                                // its form.
                                Uri uri = Uri.parse(userPortraitString);
                                // The phone number stays the SDK user id, so the refreshed cache
                                // entry matches the id the SDK asked for.
                                userInfo = new UserInfo(phone, nickname, uri);
                                RongIM.getInstance().refreshUserInfoCache(userInfo);

                            } else if(identifyString.equals("0,2") || identifyString.equals("0,3")) {
                                //政府公务人员
                                governmentAndCompanyInfoModel = new GovernmentAndCompanyInfoModel();

                                // The nested request runs only after the first one answers, so
                                // these users appear only after two round trips.
                                AppConstantContract.appInterfaceService.getGovernmentNameByPhone(token, phone).enqueue(new Callback<GovernmentAndCompanyInfoModel>() {
                                    @Override
                                    public void onResponse(@NonNull Call<GovernmentAndCompanyInfoModel> call, @NonNull Response<GovernmentAndCompanyInfoModel> response) {
                                        if(!response.isSuccessful()) {
                                            Toast.makeText(context, "网络不顺畅，请稍后再试！", Toast.LENGTH_SHORT).show();
                                        }

                                        //获取政府名称
                                        governmentAndCompanyInfoModel = response.body();

                                        // Only a backend code of 200 with a body updates the
                                        // cache; otherwise the SDK keeps whatever it had for this
                                        // phone.
                                        if(governmentAndCompanyInfoModel != null && governmentAndCompanyInfoModel.getCode() == 200) {
                                            userPortraitString = governmentAndCompanyInfoModel.getData().getPortrait();
                                            String governmentNameString = governmentAndCompanyInfoModel.getData().getName();
                                            Uri uri = Uri.parse(userPortraitString);
                                            // The government name replaces the nickname as the
                                            // shown name for this user.
                                            userInfo = new UserInfo(phone, governmentNameString, uri);
                                            RongIM.getInstance().refreshUserInfoCache(userInfo);
                                        }
                                    }

                                    @Override
                                    public void onFailure(@NonNull Call<GovernmentAndCompanyInfoModel> call, @NonNull Throwable t) {
                                        Log.e("error", t.getMessage());
                                    }
                                });

                            } else if(identifyString.equals("0,1")) {
                                //企业负责人
                                governmentAndCompanyInfoModel = new GovernmentAndCompanyInfoModel();

                                // Same flow as the government branch, but against the company
                                // endpoint with the company name as display name.
                                AppConstantContract.appInterfaceService.getCompanyNameByPhone(token, phone).enqueue(new Callback<GovernmentAndCompanyInfoModel>() {
                                    @Override
                                    public void onResponse(@NonNull Call<GovernmentAndCompanyInfoModel> call, @NonNull Response<GovernmentAndCompanyInfoModel> response) {
                                        if(!response.isSuccessful()) {
                                            Toast.makeText(context, "网络不顺畅，请稍后再试！", Toast.LENGTH_SHORT).show();
                                        }

                                        //获取企业名称
                                        governmentAndCompanyInfoModel = response.body();
                                        // As above, a missing body or a code other than 200 leaves
                                        // the cache untouched.
                                        if(governmentAndCompanyInfoModel != null && governmentAndCompanyInfoModel.getCode() == 200) {
                                            userPortraitString = governmentAndCompanyInfoModel.getData().getPortrait();
                                            String companyName = governmentAndCompanyInfoModel.getData().getName();
                                            Uri uri = Uri.parse(userPortraitString);
                                            userInfo = new UserInfo(phone, companyName, uri);
                                            RongIM.getInstance().refreshUserInfoCache(userInfo);
                                        }
                                    }

                                    @Override
                                    public void onFailure(@NonNull Call<GovernmentAndCompanyInfoModel> call, @NonNull Throwable t) {

                                    }
                                });
                            }
                        }
                    }

                    @Override
                    public void onFailure(Call<UserModel> call, Throwable t) {
                    }
                });

                // The info is not known before the request above completes, so null is returned
                // and the SDK gets it through refreshUserInfoCache.
                return null;
            }
        }, true);

        //刷新用户缓存数据
        RongIM.getInstance().refreshUserInfoCache(userInfo);

        // Mirrors the user provider: the group id is looked up with the token and the answer
        // arrives later through the group cache.
        RongIM.setGroupInfoProvider(new RongIM.GroupInfoProvider() {
            @Override
            public Group getGroupInfo(String groupId) {
                // Replaced by the response body before it is read.
                groupMemberModel = new GroupMemberModel();
                AppConstantContract.appInterfaceService.getGroupMemberInfo(token, groupId).enqueue(new Callback<GroupMemberModel>() {
                    @Override
                    public void onResponse(@NonNull Call<GroupMemberModel> call, @NonNull Response<GroupMemberModel> response) {
                        if(!response.isSuccessful()) {
                            Toast.makeText(context, "网络不顺畅，请稍后再试！", Toast.LENGTH_SHORT).show();
                        }

                        groupMemberModel = response.body();

                        // For a 200 reply only the group name comes from the backend.
                        if(groupMemberModel != null && groupMemberModel.getCode() == 200) {
                            groupName = groupMemberModel.getData().getName();

                            // Every group shares the one portrait URL from the app constants.
                            group = new Group(groupId, groupName, Uri.parse(AppConstantContract.GROUP_PORTRAIT_URL));

                            // Pushes the group into the SDK cache so open screens that show this
                            // id can redraw with the name.
                            RongIM.getInstance().refreshGroupInfoCache(group);
                        }
                    }

                    @Override
                    public void onFailure(@NonNull Call<GroupMemberModel> call, @NonNull Throwable t) {

                    }
                });

                // Not known before the request above completes: the SDK gets it through
                // refreshGroupInfoCache.
                return null;
            }
        }, true); //刷新群组缓存数据

        // Passes the group field as it stands at this moment; it is set only by a provider
        // response that has already completed in this instance.
        RongIM.getInstance().refreshGroupInfoCache(group);

        // The list fragment is declared in the inflated layout under this id, so it exists once
        // the view is created.
        fragment = (ConversationListFragment)getChildFragmentManager().findFragmentById(R.id.conversationlist);
        Uri uri = Uri.parse("rong://" + context.getApplicationInfo().packageName).buildUpon()
                .appendPath("conversationlist")
                .appendQueryParameter(Conversation.ConversationType.PRIVATE.getName(), "false") //设置私聊会话，该会话非聚合显示
                .appendQueryParameter(Conversation.ConversationType.GROUP.getName(), "false")//设置群组会话，该会话非聚合显示
                .build();

        // The list reads its settings from this URI, so the types not named here are left to the
        // SDK's own defaults.
        fragment.setUri(uri);
    }
}
