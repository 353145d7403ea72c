/*
 * Binds group members through a HelperRecyclerViewAdapter, where HelperBindData receives each
 * row's item directly, and fills the row's name and avatar from Retrofit lookups keyed by that
 * item's username. Each bind clears the row and tags it with the username. The first lookup's
 * identity values then decide whether the label comes straight from that response or from a
 * second, token-based lookup, and every callback writes only while the tag still matches. The
 * token is read once from default SharedPreferences in the constructor, and tapping anywhere on a
 * row opens UserInfoPage for that member.
 */
package com.telsarel.shiyu.ShiYuAdapter;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.preference.PreferenceManager;

import com.telsarel.shiyu.AppConstantContract;
import com.telsarel.shiyu.R;
import com.telsarel.shiyu.ShiYuModel.GovernmentAndCompanyInfoModel;
import com.telsarel.shiyu.ShiYuModel.GroupMemberModel;
import com.telsarel.shiyu.ShiYuModel.UserModel;
import com.telsarel.shiyu.ShiYuPage.UserInfoPage;
import com.squareup.picasso.Picasso;
import com.zhouyou.recyclerview.adapter.HelperRecyclerViewAdapter;
import com.zhouyou.recyclerview.adapter.HelperRecyclerViewHolder;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * 聊天群成员适配器
 */

public class ChatGroupMemberAdapter2 extends HelperRecyclerViewAdapter<GroupMemberModel.UserMsg> {


    //上下文
    private Context context;

    //用户模型
    private UserModel userModel;

    //政府信息模型
    private GovernmentAndCompanyInfoModel governmentAndCompanyInfoModel;

    //用户token
    private String token;


    //构造函数
    public ChatGroupMemberAdapter2(Context context, int... layoutResIds) {
        // layoutResIds pass to the base class unchanged. The inflated row must contain
        // chat_blacklist_name and chat_blacklist_item_img, because every bind and callback looks
        // them up.
        super(context, layoutResIds);
        this.context = context;
        SharedPreferences sharedPreferences= PreferenceManager.getDefaultSharedPreferences(this.context);
        // Read once per adapter instance, defaulting to an empty string; later token changes are
        // not picked up.
        token=sharedPreferences.getString("token", "");

    }

    /**
     * Same lookup chain as ChatGroupMemberAdapter, but the "0,2" and "0,3" labels hold more fields.
     * The row is cleared and tagged with the item's username at bind, and a response for a member
     * the row no longer shows is dropped.
     */
    @Override
    protected void HelperBindData(HelperRecyclerViewHolder viewHolder, int position, GroupMemberModel.UserMsg item) {
        // The callbacks compare item's username with this tag. A rebind to another member changes
        // the tag, so responses still pending for this item return early.
        viewHolder.itemView.setTag(item.getUsername());
        viewHolder.setText(R.id.chat_blacklist_name, "");
        ImageView avatarImg = viewHolder.itemView.findViewById(R.id.chat_blacklist_item_img);
        // Cancelling the pending Picasso load before setting the default stops a previous member's
        // avatar from arriving afterwards.
        Picasso.get().cancelRequest(avatarImg);
        avatarImg.setImageResource(R.drawable.default_avatar);
        //初始化用户模型
        userModel = new UserModel();
        //根据用户电话号码获取用户信息
        AppConstantContract.appInterfaceService.getUserInfoByPhone(item.getUsername()).enqueue(new Callback<UserModel>() {
            @Override
            public void onResponse(Call<UserModel> call, Response<UserModel> response) {
                // Callbacks run on the main thread, so this check and the writes after it cannot
                // interleave with a rebind.
                if (!item.getUsername().equals(viewHolder.itemView.getTag())) {
                    return;
                }
                // A non-2xx response only shows the toast. Retrofit's body() is null then, so the
                // null check below skips the update and the row stays cleared.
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
                            // Identity "0" takes nickname and portrait from this response, with no
                            // second call.
                            viewHolder.setText(R.id.chat_blacklist_name,userModel.getData().getNickname());
                            //加载头像
                            Picasso.get().load(userModel.getData().getPortrait()).into((ImageView) viewHolder.itemView.findViewById(R.id.chat_blacklist_item_img));
                        } else if (userModel.getData().getIdentity().equals("0,1")) {
                            //初始化政府信息模型
                            governmentAndCompanyInfoModel = new GovernmentAndCompanyInfoModel();
                            // Identity "0,1" starts a second call that sends the stored token with
                            // the username; the row changes only when that call answers with code
                            // 200.
                            AppConstantContract.appInterfaceService.getCompanyNameByPhone(token, item.getUsername()).enqueue(new Callback<GovernmentAndCompanyInfoModel>() {
                                @Override
                                public void onResponse(Call<GovernmentAndCompanyInfoModel> call, Response<GovernmentAndCompanyInfoModel> response) {
                                    // Checked again because the row may have been rebound between
                                    // the first response and this one.
                                    if (!item.getUsername().equals(viewHolder.itemView.getTag())) {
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
                                        if (governmentAndCompanyInfoModel.getCode() == 200) {
                                            viewHolder.setText(R.id.chat_blacklist_name,governmentAndCompanyInfoModel.getData().getName());
                                            Picasso.get().load(governmentAndCompanyInfoModel.getData().getPortrait()).into((ImageView) viewHolder.itemView.findViewById(R.id.chat_blacklist_item_img));
                                        }
                                    }
                                }

                                @Override
                                public void onFailure(Call<GovernmentAndCompanyInfoModel> call, Throwable t) {
                                }
                            });
                        } else if (userModel.getData().getAliveIdentity().equals("1")) {
                            // Runs only when identity is neither "0" nor "0,1" and aliveIdentity
                            // is "1". Any identity other than "0,2" or "0,3" leaves the row blank
                            // with the default avatar.
                            if (userModel.getData().getIdentity().equals("0,2")) {
                                // The "0,2" label joins area, street and nickname with no
                                // separator; for example area "A", street "B" and nickname "C"
                                // give "ABC".
                                viewHolder.setText(R.id.chat_blacklist_name,userModel.getData().getArea() + userModel.getData().getStreet() + userModel.getData().getNickname());
                                Picasso.get().load(userModel.getData().getPortrait()).into((ImageView) viewHolder.itemView.findViewById(R.id.chat_blacklist_item_img));

                            } else if (userModel.getData().getIdentity().equals("0,3")) {
                                // The "0,3" label joins five fields in this order with nothing
                                // between them: government, specific government, department,
                                // profession, nickname.
                                viewHolder.setText(R.id.chat_blacklist_name,userModel.getData().getGovernment() + userModel.getData().getSpecificGovernment() + userModel.getData().getDepartment() + userModel.getData().getProfession() + userModel.getData().getNickname());
                                Picasso.get().load(userModel.getData().getPortrait()).into((ImageView) viewHolder.itemView.findViewById(R.id.chat_blacklist_item_img));

                            }
                        } else {
                            //初始化政府信息模型
                            governmentAndCompanyInfoModel = new GovernmentAndCompanyInfoModel();
                            //根据电话号查询所在政府
                            AppConstantContract.appInterfaceService.getGovernmentNameByPhone(token, item.getUsername()).enqueue(new Callback<GovernmentAndCompanyInfoModel>() {
                                // This callback serves the final else, which takes every remaining
                                // case. For example, identity "0,3" with aliveIdentity "0" lands
                                // here and gets its label from getGovernmentNameByPhone rather
                                // than from the joined fields above.
                                @Override
                                public void onResponse(Call<GovernmentAndCompanyInfoModel> call, Response<GovernmentAndCompanyInfoModel> response) {
                                    if (!item.getUsername().equals(viewHolder.itemView.getTag())) {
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
                                            viewHolder.setText(R.id.chat_blacklist_name,governmentAndCompanyInfoModel.getData().getName());

                                            Picasso.get().load(governmentAndCompanyInfoModel.getData().getPortrait()).into((ImageView) viewHolder.itemView.findViewById(R.id.chat_blacklist_item_img));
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

        // The listener covers the whole row and uses the bound item rather than a position lookup,
        // so a tap opens the member the row was bound to.
        viewHolder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context, UserInfoPage.class);
                intent.putExtra("user_id", item.getUsername());
                // Logs the username at error level under the tag "user name" before the page
                // starts.
                Log.e("user name",item.getUsername());
                context.startActivity(intent);
            }
        });
    }
}
