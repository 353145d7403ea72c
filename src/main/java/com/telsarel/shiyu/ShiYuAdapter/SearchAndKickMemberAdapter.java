/*
 * Backs a list of group members found by a search, where each row shows an avatar and a display
 * name and offers a kick action. The member list comes in through setUserDataList. The token and
 * group id are read from default shared preferences at construction, and the group name comes from
 * the caller. Binding a row loads the avatar with Picasso, starts an asynchronous name lookup and
 * wires two taps: the row opens UserInfoPage, and the kick label removes the member from the group
 * and, when the server answers code 200, adds them to the group blacklist. Each bind tags the row
 * view with the member's username so that late responses for a recycled row are dropped.
 */
package com.telsarel.shiyu.ShiYuAdapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonObject;
import com.telsarel.shiyu.AppConstantContract;
import com.telsarel.shiyu.R;
import com.telsarel.shiyu.ShiYuModel.GovernmentAndCompanyInfoModel;
import com.telsarel.shiyu.ShiYuModel.GroupMemberInfoModel;
import com.telsarel.shiyu.ShiYuModel.UserModel;
import com.telsarel.shiyu.ShiYuPage.UserInfoPage;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class SearchAndKickMemberAdapter extends RecyclerView.Adapter<SearchAndKickMemberAdapter.ItemView>{
    private Context context;
    /**
     * Replaced as a whole by setUserDataList and may become null there, which getItemCount treats
     * as an empty list.
     */
    private List<GroupMemberInfoModel.Data> userDataList;//用于存放搜索之后的用户信息
    /**
     * token and groupId are read once in the constructor, with an empty string when the key is
     * absent, so later preference changes are not seen by an existing adapter; groupName is only
     * sent with the kick request.
     */
    private String token, groupId, groupName;
    /**
     * Adapter-wide fields rather than per-row state: every bind and every lookup response on any
     * row writes them.
     */
    private UserModel userModel;
    private GovernmentAndCompanyInfoModel governmentAndCompanyInfoModel;

    /**
     * The list starts empty so getItemCount gives 0 until setUserDataList is called.
     */
    public SearchAndKickMemberAdapter(Context context, String groupName) {
        this.context = context;
        this.groupName = groupName;
        userDataList = new ArrayList<>();
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        this.token = sharedPreferences.getString("token", "");
        this.groupId = sharedPreferences.getString("group_id", "");

    }

    @NonNull
    @Override
    public SearchAndKickMemberAdapter.ItemView onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView adds the row view to the parent itself.
        return new SearchAndKickMemberAdapter.ItemView(LayoutInflater.from(context).inflate(R.layout.search_and_kick_member_item, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull SearchAndKickMemberAdapter.ItemView holder, int position) {
        // The list is read at holder.getAdapterPosition(), the holder's current place, rather than
        // the bind-time position argument.
        Picasso.get().load(userDataList.get(holder.getAdapterPosition()).getPortrait()).into(holder.searchUserAvatar);
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(context, UserInfoPage.class);
                // The position is read when the tap happens, so the profile opened is that of the
                // member the row shows at that moment, passed as the "user_id" extra.
                intent.putExtra("user_id", userDataList.get(holder.getAdapterPosition()).getUsername());
                context.startActivity(intent);
            }
        });
        // The kick label starts as the layout gives it for every member the row shows.
        holder.kickMemberText.setText("踢出");
        holder.kickMemberText.setEnabled(true);
        holder.kickMemberText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // quitGroupChat takes a list of usernames; here it always holds just this one
                // member, the one the row shows when it is tapped.
                final String username = userDataList.get(holder.getAdapterPosition()).getUsername();
                List<String> userList = new ArrayList<>();
                userList.add(username);

                //先将群聊成员踢出群聊，在将用户添加至群黑名单
                AppConstantContract.appInterfaceService.quitGroupChat(token, groupName, groupId, userList)
                        .enqueue(new Callback<JsonObject>() {
                    @Override
                    public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                        // A non-2xx reply shows the toast and then stops at the null-body check
                        // below, since Retrofit gives no body for such replies.
                        if(!response.isSuccessful()) {
                            Toast.makeText(context, "网络不顺畅，请稍后再试！", Toast.LENGTH_SHORT).show();
                        }

                        if(response.body() == null) {
                            return;
                        }
                        // Success is judged by the JSON "code" field, so a 2xx reply with any
                        // other code shows nothing, skips the blacklist step and leaves the label
                        // enabled.
                        int code = response.body().get("code").getAsInt();
                        if(code == 200) {
                            Toast.makeText(context, "踢出群聊成功！", Toast.LENGTH_SHORT).show();
                            // The label is relabelled and disabled so the same member cannot be
                            // kicked again from this row, unless the row now shows another member.
                            if(username.equals(holder.itemView.getTag())) {
                                holder.kickMemberText.setText("已踢出群聊");
                                holder.kickMemberText.setEnabled(false);
                            }

                            //添加群聊成员至群黑名单
                            AppConstantContract.appInterfaceService.addGroupMemberIntoBlacklist(token, groupId, username)
                                    .enqueue(new Callback<JsonObject>() {
                                // Runs only after a kick that returned code 200, and blacklists by
                                // groupId and the same username.
                                @Override
                                public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                                    if(!response.isSuccessful()) {
                                        Toast.makeText(context, "网络不顺畅，请稍后再试！", Toast.LENGTH_SHORT).show();
                                    }

                                    // The label is already disabled by this point, so a failed
                                    // blacklist step cannot be retried from this row.
                                    if(response.body() != null) {
                                        int code = response.body().get("code").getAsInt();
                                        if(code == 200) {
                                            Toast.makeText(context, "添加至群黑名单成功！", Toast.LENGTH_SHORT).show();
                                        }
                                    }
                                }

                                // A transport failure here is silent.
                                @Override
                                public void onFailure(Call<JsonObject> call, Throwable t) {

                                }
                            });
                        }
                    }

                    // A transport failure on the kick is silent and leaves the label enabled, so
                    // the user can tap it again.
                    @Override
                    public void onFailure(Call<JsonObject> call, Throwable t) {

                    }
                });
            }
        });

        // Every bind clears the name and starts a fresh name lookup. The name text is set only
        // when a response for the member the row still shows arrives.
        userModel = new UserModel();
        // The member's username is the lookup key for every request below and also the row tag.
        String phone = userDataList.get(holder.getAdapterPosition()).getUsername();
        // The tag must be set before the request goes out, because each callback compares its
        // captured phone with it to tell whether the row still shows this member.
        holder.itemView.setTag(phone);
        holder.searchUserNameText.setText("");
        AppConstantContract.appInterfaceService.getUserInfoByPhone(phone).enqueue(new Callback<UserModel>() {
            @Override
            public void onResponse(Call<UserModel> call, Response<UserModel> response) {
                // Row bound to member A, then recycled and rebound to B: the tag is now B, so A's
                // late reply returns here instead of writing A's name onto B's row.
                if(!phone.equals(holder.itemView.getTag())) {
                    return;
                }
                if(!response.isSuccessful()) {
                    Toast.makeText(context, "网络不顺畅，请稍后再试！", Toast.LENGTH_SHORT).show();
                }
                // A null body (non-2xx or empty) leaves the name blank.
                userModel = response.body();
                if(userModel != null) {
                    int code = userModel.getCode();
                    if(code == 200) {
                        // The identity string picks the name source: "0" uses the nickname
                        // directly, "0,1" asks for a company name, and other values go to the
                        // aliveIdentity check below.
                        if(userModel.getData().getIdentity().equals("0")) {
                            holder.searchUserNameText.setText(userModel.getData().getNickname());
                        }else if(userModel.getData().getIdentity().equals("0,1")) {
                            governmentAndCompanyInfoModel = new GovernmentAndCompanyInfoModel();
                            // This second request repeats the tag check in its own callback,
                            // because the row can be recycled between the two replies.
                            AppConstantContract.appInterfaceService.getCompanyNameByPhone(token, phone)
                                    .enqueue(new Callback<GovernmentAndCompanyInfoModel>() {
                                @Override
                                public void onResponse(Call<GovernmentAndCompanyInfoModel> call, Response<GovernmentAndCompanyInfoModel> response) {
                                    if(!phone.equals(holder.itemView.getTag())) {
                                        return;
                                    }
                                    if(!response.isSuccessful()) {
                                        Toast.makeText(context, "网络不顺畅，请稍后再试！", Toast.LENGTH_SHORT).show();
                                    }

                                    governmentAndCompanyInfoModel = response.body();
                                    if(governmentAndCompanyInfoModel != null) {
                                        int code = governmentAndCompanyInfoModel.getCode();
                                        if(code == 200) {
                                            holder.searchUserNameText.setText(governmentAndCompanyInfoModel.getData().getName());
                                        }
                                    }
                                }

                                @Override
                                public void onFailure(Call<GovernmentAndCompanyInfoModel> call, Throwable t) {

                                }
                            });
                        }else if(userModel.getData().getAliveIdentity().equals("1")) {
                            if(userModel.getData().getIdentity().equals("0,2")) {
                                // Parts are joined with no separator: area "A", street "B" and
                                // nickname "C" show as "ABC".
                                holder.searchUserNameText.setText(userModel.getData().getArea() + userModel.getData().getStreet() + userModel.getData().getNickname());
                            }else if(userModel.getData().getIdentity().equals("0,3")) {
                                holder.searchUserNameText.setText(userModel.getData().getGovernment() + userModel.getData().getSpecificGovernment() + userModel.getData().getDepartment() + userModel.getData().getProfession() + userModel.getData().getNickname());
                            }
                        }else {
                            governmentAndCompanyInfoModel = new GovernmentAndCompanyInfoModel();
                            // Reached when the identity is neither "0" nor "0,1" and aliveIdentity
                            // is not "1"; the name then comes from the government-name lookup.
                            AppConstantContract.appInterfaceService.getGovernmentNameByPhone(token, phone)
                                    .enqueue(new Callback<GovernmentAndCompanyInfoModel>() {
                                @Override
                                public void onResponse(Call<GovernmentAndCompanyInfoModel> call, Response<GovernmentAndCompanyInfoModel> response) {
                                    if(!phone.equals(holder.itemView.getTag())) {
                                        return;
                                    }
                                    if(!response.isSuccessful()) {
                                        Toast.makeText(context, "网络不顺畅，请稍后再试！", Toast.LENGTH_SHORT).show();
                                    }

                                    governmentAndCompanyInfoModel = response.body();
                                    if(governmentAndCompanyInfoModel != null) {
                                        int code = governmentAndCompanyInfoModel.getCode();
                                        if(code == 200) {
                                            holder.searchUserNameText.setText(governmentAndCompanyInfoModel.getData().getName());
                                        }
                                    }
                                }

                                @Override
                                public void onFailure(Call<GovernmentAndCompanyInfoModel> call, Throwable t) {

                                }
                            });
                        }
                    }
                }
            }

            @Override
            public void onFailure(Call<UserModel> call, Throwable t) {

            }
        });
    }

    @Override
    public int getItemCount() {
        // A null or empty list gives 0; a list of 3 members gives 3.
        return (userDataList == null || userDataList.isEmpty()) ? 0 : userDataList.size();
    }

    @SuppressLint("NotifyDataSetChanged")
    public void setUserDataList(List<GroupMemberInfoModel.Data> userDataList) {
        // The caller's list object is kept as given, and notifyDataSetChanged rebinds every
        // visible row, each starting a new name lookup.
        this.userDataList = userDataList;
        notifyDataSetChanged();
    }

    /**
     * Holds the avatar, name and kick views, each looked up once when the row is inflated.
     */
    static class ItemView extends RecyclerView.ViewHolder{
        private final ImageView searchUserAvatar;
        private final TextView searchUserNameText,kickMemberText;

        public ItemView(@NonNull View itemView) {
            super(itemView);
            searchUserAvatar = itemView.findViewById(R.id.chat_blacklist_item_img);
            searchUserNameText = itemView.findViewById(R.id.chat_blacklist_name);
            kickMemberText = itemView.findViewById(R.id.kick_member_text);
        }
    }
}
