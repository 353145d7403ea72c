package com.telsarel.shiyu.ShiYuAdapter;

import android.content.Context;
import android.content.SharedPreferences;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.preference.PreferenceManager;

import com.telsarel.shiyu.AppConstantContract;
import com.telsarel.shiyu.R;
import com.telsarel.shiyu.ShiYuModel.GovernmentAndCompanyInfoModel;
import com.telsarel.shiyu.ShiYuModel.UserModel;
import com.squareup.picasso.Picasso;
import com.zhouyou.recyclerview.adapter.HelperRecyclerViewAdapter;
import com.zhouyou.recyclerview.adapter.HelperRecyclerViewHolder;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class MessageReadAdapter2 extends HelperRecyclerViewAdapter<String> {
    private UserModel userModel;
    private GovernmentAndCompanyInfoModel governmentAndCompanyInfoModel;
    private String token;
    private Context context;

    public MessageReadAdapter2(Context context, int... layoutId) {
        super(context, layoutId);
        this.context = context;

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        token = preferences.getString("token", "");
    }

    @Override
    protected void HelperBindData(HelperRecyclerViewHolder viewHolder, int position, String userPhone) {
        viewHolder.itemView.setTag(userPhone);
        viewHolder.setText(R.id.chat_blacklist_name, "");
        ImageView avatarImg = viewHolder.itemView.findViewById(R.id.chat_blacklist_item_img);
        Picasso.get().cancelRequest(avatarImg);
        avatarImg.setImageResource(R.drawable.default_avatar);
        userModel = new UserModel();
        AppConstantContract.appInterfaceService.getUserInfoByPhone(userPhone).enqueue(new Callback<UserModel>() {
            @Override
            public void onResponse(Call<UserModel> call, Response<UserModel> response) {
                if (!userPhone.equals(viewHolder.itemView.getTag())) {
                    return;
                }
                if (!response.isSuccessful()) {
                    Toast.makeText(context, "网络不顺畅，请稍后再试！", Toast.LENGTH_SHORT).show();
                }
                userModel = response.body();
                if (userModel != null) {
                    if (userModel.getCode() == 200) {
                        if (userModel.getData().getIdentity().equals("0")) {
                            viewHolder.setText(R.id.chat_blacklist_name, userModel.getData().getNickname());
                            Picasso.get().load(userModel.getData().getPortrait()).into((ImageView) viewHolder.itemView.findViewById(R.id.chat_blacklist_item_img));
                        } else if (userModel.getData().getIdentity().equals("0,1")) {
                            governmentAndCompanyInfoModel = new GovernmentAndCompanyInfoModel();
                            AppConstantContract.appInterfaceService.getCompanyNameByPhone(token, userPhone).enqueue(new Callback<GovernmentAndCompanyInfoModel>() {
                                @Override
                                public void onResponse(Call<GovernmentAndCompanyInfoModel> call, Response<GovernmentAndCompanyInfoModel> response) {
                                    if (!userPhone.equals(viewHolder.itemView.getTag())) {
                                        return;
                                    }
                                    if (!response.isSuccessful()) {
                                        Toast.makeText(context, "网络不顺畅，请稍后再试！", Toast.LENGTH_SHORT).show();
                                    }
                                    governmentAndCompanyInfoModel = response.body();
                                    if (governmentAndCompanyInfoModel != null) {
                                        if (governmentAndCompanyInfoModel.getCode() == 200) {
                                            viewHolder.setText(R.id.chat_blacklist_name, governmentAndCompanyInfoModel.getData().getName());
                                            Picasso.get().load(governmentAndCompanyInfoModel.getData().getPortrait()).into((ImageView) viewHolder.itemView.findViewById(R.id.chat_blacklist_item_img));
                                        }
                                    }
                                }

                                @Override
                                public void onFailure(Call<GovernmentAndCompanyInfoModel> call, Throwable t) {

                                }
                            });
                        } else {
                            if (userModel.getData().getAliveIdentity().equals("1")) {
                                if (userModel.getData().getIdentity().equals("0,2")) {
                                    viewHolder.setText(R.id.chat_blacklist_name, userModel.getData().getStreet());
                                    Picasso.get().load(userModel.getData().getPortrait()).into((ImageView) viewHolder.itemView.findViewById(R.id.chat_blacklist_item_img));
                                } else if (userModel.getData().getIdentity().equals("0,3")) {
                                    viewHolder.setText(R.id.chat_blacklist_name, userModel.getData().getGovernment());
                                    Picasso.get().load(userModel.getData().getPortrait()).into((ImageView) viewHolder.itemView.findViewById(R.id.chat_blacklist_item_img));
                                }
                            } else {
                                governmentAndCompanyInfoModel = new GovernmentAndCompanyInfoModel();
                                AppConstantContract.appInterfaceService.getGovernmentNameByPhone(token, userPhone).enqueue(new Callback<GovernmentAndCompanyInfoModel>() {
                                    @Override
                                    public void onResponse(Call<GovernmentAndCompanyInfoModel> call, Response<GovernmentAndCompanyInfoModel> response) {
                                        if (!userPhone.equals(viewHolder.itemView.getTag())) {
                                            return;
                                        }
                                        if (!response.isSuccessful()) {
                                            Toast.makeText(context, "网络不顺畅，请稍后再试！", Toast.LENGTH_SHORT).show();
                                        }
                                        governmentAndCompanyInfoModel = response.body();
                                        if (governmentAndCompanyInfoModel != null) {
                                            if (governmentAndCompanyInfoModel.getCode() == 200) {
                                                viewHolder.setText(R.id.chat_blacklist_name, governmentAndCompanyInfoModel.getData().getName());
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
            }

            @Override
            public void onFailure(Call<UserModel> call, Throwable t) {

            }
        });
    }
}
