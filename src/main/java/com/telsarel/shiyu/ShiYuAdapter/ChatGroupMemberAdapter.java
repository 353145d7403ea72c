/*
 * Shows a group's members in a RecyclerView, one row per member, and fills each row's name and
 * avatar asynchronously from Retrofit lookups keyed by the member's username. setUserDataList
 * swaps in the whole list and redraws it. onBindViewHolder resets the row, tags it with the
 * username and starts the lookup chain; every callback writes to the row only if it still carries
 * that tag. The token read from default SharedPreferences in the constructor goes to the
 * second-stage lookups, and tapping an avatar opens UserInfoPage with the member's username as the
 * "user_id" extra.
 */
package com.telsarel.shiyu.ShiYuAdapter;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.RecyclerView;

import com.telsarel.shiyu.AppConstantContract;
import com.telsarel.shiyu.R;
import com.telsarel.shiyu.ShiYuModel.GovernmentAndCompanyInfoModel;
import com.telsarel.shiyu.ShiYuModel.GroupMemberModel;
import com.telsarel.shiyu.ShiYuModel.UserModel;
import com.telsarel.shiyu.ShiYuPage.UserInfoPage;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * 聊天群成员适配器
 */

public class ChatGroupMemberAdapter extends RecyclerView.Adapter<ChatGroupMemberAdapter.ItemView> {

    //聊天群成员List
    private List<GroupMemberModel.UserMsg> userDataList;

    //上下文
    private Context context;

    //用户模型
    private UserModel userModel;

    //政府信息模型
    private GovernmentAndCompanyInfoModel governmentAndCompanyInfoModel;

    //用户token
    private String token;

    //加载聊天列表子项的视图
    static class ItemView extends RecyclerView.ViewHolder {

        //联系人头像
        private ImageView memberAvatarImg;
        //联系人昵称
        private TextView memberNameText;

        //构造函数
        public ItemView(View view) {
            super(view);
            // Both view lookups run once per holder, when it is inflated, so every later bind
            // reuses them instead of searching the row again.
            memberAvatarImg = view.findViewById(R.id.chat_blacklist_item_img);
            memberNameText = view.findViewById(R.id.chat_blacklist_name);
        }
    }

    //构造函数
    public ChatGroupMemberAdapter(Context context) {
        this.context = context;
        // Starting with an empty list lets getItemCount return 0 before setUserDataList is first
        // called.
        userDataList = new ArrayList<>();
        // The token is read once here and defaults to an empty string when none is stored; a token
        // saved later is not seen by this adapter instance.
        SharedPreferences sharedPreferences= PreferenceManager.getDefaultSharedPreferences(this.context);
        token=sharedPreferences.getString("token", "");
    }

    @Override
    public ItemView onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false so the RecyclerView, not the inflater, adds the row, while parent
        // still supplies the layout params.
        return new ItemView(LayoutInflater.from(context).inflate(R.layout.chat_group_item, parent, false));
    }


    /**
     * Every bind clears the row and starts a new lookup by the member's username, used as the
     * phone number, so name and avatar appear only when the response arrives; only the click
     * listener is set right away. The row is tagged with the username, and a response for a member
     * the row no longer shows is dropped.
     */
    @Override
    public void onBindViewHolder(ItemView holder, int position) {
        // The username is captured in a final local so every callback below compares against the
        // member bound now, not whatever the position maps to when a response lands.
        final String username = userDataList.get(holder.getAdapterPosition()).getUsername();
        // The tag marks which member the row shows. When the holder is recycled for another
        // member, the next bind overwrites it and pending callbacks for the old member return
        // early; two members with the same username share a tag and would accept each other's
        // responses.
        holder.itemView.setTag(username);
        holder.memberNameText.setText("");
        // Cancelling any pending Picasso load stops an earlier member's avatar from replacing the
        // default set just below.
        Picasso.get().cancelRequest(holder.memberAvatarImg);
        holder.memberAvatarImg.setImageResource(R.drawable.default_avatar);
        //初始化用户模型
        userModel = new UserModel();
        //根据用户电话号码获取用户信息
        AppConstantContract.appInterfaceService.getUserInfoByPhone(username).enqueue(new Callback<UserModel>() {
            @Override
            public void onResponse(Call<UserModel> call, Response<UserModel> response) {
                // Retrofit delivers these callbacks on the main thread, so this check and the view
                // writes after it cannot interleave with a rebind of the same holder.
                if (!username.equals(holder.itemView.getTag())) {
                    return;
                }
                // A non-2xx response only shows a toast. Retrofit's body() is null in that case,
                // so the null check below skips every update and the row stays as cleared at bind.
                if (!response.isSuccessful()) {
                    Toast.makeText(context, "网络不顺畅，请稍后再试！", Toast.LENGTH_SHORT).show();
                }
                //初始化用户模型
                userModel = response.body();
                //判断返回的用户模型是否为空
                if (userModel != null) {
                    //判断服务器返回状态码
                    if (userModel.getCode() == 200) {
                        //根据用户身份类型设置头像和昵称
                        if (userModel.getData().getIdentity().equals("0")) {
                            // userModel is one field shared by all rows, but each callback assigns
                            // and reads it in a single main-thread pass, so another row's response
                            // cannot change it midway. Identity "0" takes nickname and portrait
                            // straight from this response.
                            holder.memberNameText.setText(userModel.getData().getNickname());
                            //加载头像
                            Picasso.get().load(userModel.getData().getPortrait()).into(holder.memberAvatarImg);
                        } else if (userModel.getData().getIdentity().equals("0,1")) {
                            //初始化政府信息模型
                            governmentAndCompanyInfoModel = new GovernmentAndCompanyInfoModel();
                            // For "0,1" the name and portrait come from a second, token-based
                            // company lookup for the member bound when the row was drawn.
                            AppConstantContract.appInterfaceService.getCompanyNameByPhone(token, username).enqueue(new Callback<GovernmentAndCompanyInfoModel>() {
                                @Override
                                public void onResponse(Call<GovernmentAndCompanyInfoModel> call, Response<GovernmentAndCompanyInfoModel> response) {
                                    // The same tag check is repeated because the row can be
                                    // rebound between the first response and this second one.
                                    if (!username.equals(holder.itemView.getTag())) {
                                        return;
                                    }
                                    //判断是否返回数据
                                    if (!response.isSuccessful()) {
                                        //服务器内部错误处理！
                                        Toast.makeText(context, "网络不顺畅，请稍后再试！", Toast.LENGTH_SHORT).show();
                                    }
                                    //初始化政府信息模型
                                    governmentAndCompanyInfoModel = response.body();
                                    //判断返回数据状态码
                                    if (governmentAndCompanyInfoModel!=null) {
                                        // Only code 200 updates the row; any other code leaves the
                                        // cleared name and default avatar, with no toast.
                                        if (governmentAndCompanyInfoModel.getCode() == 200) {
                                            holder.memberNameText.setText(governmentAndCompanyInfoModel.getData().getName());
                                            Picasso.get().load(governmentAndCompanyInfoModel.getData().getPortrait()).into(holder.memberAvatarImg);
                                        }
                                    }
                                }

                                // Transport failures are ignored and the row stays as cleared
                                // at bind.
                                @Override
                                public void onFailure(Call<GovernmentAndCompanyInfoModel> call, Throwable t) {
                                }
                            });
                        } else if (userModel.getData().getAliveIdentity().equals("1")) {
                            // Reached only when identity is neither "0" nor "0,1" and
                            // aliveIdentity is "1". Here "0,2" shows the street and "0,3" the
                            // government, and any other identity leaves the row as cleared.
                            if (userModel.getData().getIdentity().equals("0,2")) {
                                holder.memberNameText.setText(userModel.getData().getStreet());
                                Picasso.get().load(userModel.getData().getPortrait()).into(holder.memberAvatarImg);
                            } else if (userModel.getData().getIdentity().equals("0,3")) {
                                holder.memberNameText.setText(userModel.getData().getGovernment());
                                Picasso.get().load(userModel.getData().getPortrait()).into(holder.memberAvatarImg);
                            }
                        } else {
                            //初始化政府信息模型
                            governmentAndCompanyInfoModel = new GovernmentAndCompanyInfoModel();
                            //根据电话号查询所在政府
                            AppConstantContract.appInterfaceService.getGovernmentNameByPhone(token, username).enqueue(new Callback<GovernmentAndCompanyInfoModel>() {
                                // This callback serves the final else, which takes every remaining
                                // case. For example, identity "0,2" with aliveIdentity "0" skips
                                // the branch above and ends here, so the same identity can get its
                                // label from different sources depending on aliveIdentity.
                                @Override
                                public void onResponse(Call<GovernmentAndCompanyInfoModel> call, Response<GovernmentAndCompanyInfoModel> response) {
                                    if (!username.equals(holder.itemView.getTag())) {
                                        return;
                                    }
                                    if (!response.isSuccessful()) {
                                        Toast.makeText(context, "网络不顺畅，请稍后再试！", Toast.LENGTH_SHORT).show();
                                    }
                                    //初始化政府信息模型
                                    governmentAndCompanyInfoModel = response.body();
                                    //判断是否返回数据
                                    if (governmentAndCompanyInfoModel!=null) {
                                        //判断服务器返回的状态码
                                        if (governmentAndCompanyInfoModel.getCode() == 200) {
                                            // Name and portrait come from this second response,
                                            // not from userModel.
                                            holder.memberNameText.setText(governmentAndCompanyInfoModel.getData().getName());
                                            Picasso.get().load(governmentAndCompanyInfoModel.getData().getPortrait()).into(holder.memberAvatarImg);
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

            // Transport failures leave the row as cleared at bind and show no toast.
            @Override
            public void onFailure(Call<UserModel> call, Throwable t) {
            }
        });
        //监听单击头像进入用户个人资料页
        holder.memberAvatarImg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context, UserInfoPage.class);
                // The username is read again at click time from the current adapter position, so
                // it follows the list as it is then rather than the value captured at bind.
                intent.putExtra("user_id", userDataList.get(holder.getAdapterPosition()).getUsername());
                context.startActivity(intent);
            }
        });
    }

    @Override
    public int getItemCount() {
        // Returns the list size, and 0 for an empty list. The list must not be null, since isEmpty
        // is called on it directly.
        if (!userDataList.isEmpty()) {
            return userDataList.size();
        }
        return 0;
    }

    public void setUserDataList(List<GroupMemberModel.UserMsg> userList) {
        // The caller's list is stored as given, not copied, so the caller's later edits show on
        // the next bind but need their own notify call to redraw.
        this.userDataList = userList;
        // notifyDataSetChanged rebinds every visible row, which restarts each row's lookup chain.
        notifyDataSetChanged();
    }
}
