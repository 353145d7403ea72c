package com.telsarel.shiyu.ShiYuAdapter;

import android.content.Context;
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

import com.telsarel.shiyu.AppConstantContract;
import com.telsarel.shiyu.R;
import com.telsarel.shiyu.ShiYuModel.GovernmentAndCompanyInfoModel;
import com.telsarel.shiyu.ShiYuModel.UserModel;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class MessageReadAdapter extends RecyclerView.Adapter<MessageReadAdapter.ItemView> {
    private ArrayList<String> readUserList;
    private UserModel userModel;
    private GovernmentAndCompanyInfoModel governmentAndCompanyInfoModel;
    private String token;
    private Context context;

    public MessageReadAdapter(Context context) {
        this.context = context;
        readUserList = new ArrayList<String>();
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        token = preferences.getString("token", "");
    }

    @NonNull
    @Override
    public ItemView onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.chat_group_item, parent, false);
        return new ItemView(view);
    }

    static class ItemView extends RecyclerView.ViewHolder {
        private ImageView userAvatar;
        private TextView userName;

        public ItemView(@NonNull View itemView) {
            super(itemView);
            this.userAvatar = itemView.findViewById(R.id.chat_blacklist_item_img);
            this.userName = itemView.findViewById(R.id.chat_blacklist_name);
        }
    }

    @Override
    public void onBindViewHolder(@NonNull ItemView holder, int position) {
        final String userPhone = readUserList.get(holder.getAdapterPosition());
        holder.itemView.setTag(userPhone);
        holder.userName.setText("");
        Picasso.get().cancelRequest(holder.userAvatar);
        holder.userAvatar.setImageResource(R.drawable.default_avatar);
        userModel = new UserModel();
        AppConstantContract.appInterfaceService.getUserInfoByPhone(userPhone).enqueue(new Callback<UserModel>() {
            @Override
            public void onResponse(Call<UserModel> call, Response<UserModel> response) {
                if (!userPhone.equals(holder.itemView.getTag())) {
                    return;
                }
                if (!response.isSuccessful()) {
                    Toast.makeText(context, "网络不顺畅，请稍后再试！", Toast.LENGTH_SHORT).show();
                }
                userModel = response.body();
                if (userModel != null) {
                    if (userModel.getCode() == 200) {
                        if (userModel.getData().getIdentity().equals("0")) {
                            holder.userName.setText(userModel.getData().getNickname());
                            Picasso.get().load(userModel.getData().getPortrait()).into(holder.userAvatar);
                        } else if (userModel.getData().getIdentity().equals("0,1")) {
                            governmentAndCompanyInfoModel = new GovernmentAndCompanyInfoModel();
                            AppConstantContract.appInterfaceService.getCompanyNameByPhone(token, userPhone).enqueue(new Callback<GovernmentAndCompanyInfoModel>() {
                                @Override
                                public void onResponse(Call<GovernmentAndCompanyInfoModel> call, Response<GovernmentAndCompanyInfoModel> response) {
                                    if (!userPhone.equals(holder.itemView.getTag())) {
                                        return;
                                    }
                                    if (!response.isSuccessful()) {
                                        Toast.makeText(context, "网络不顺畅，请稍后再试！", Toast.LENGTH_SHORT).show();
                                    }
                                    governmentAndCompanyInfoModel = response.body();
                                    if (governmentAndCompanyInfoModel != null) {
                                        if (governmentAndCompanyInfoModel.getCode() == 200) {
                                            holder.userName.setText(governmentAndCompanyInfoModel.getData().getName());
                                            Picasso.get().load(governmentAndCompanyInfoModel.getData().getPortrait()).into(holder.userAvatar);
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
                                    holder.userName.setText(userModel.getData().getStreet());
                                    Picasso.get().load(userModel.getData().getPortrait()).into(holder.userAvatar);
                                } else if (userModel.getData().getIdentity().equals("0,3")) {
                                    holder.userName.setText(userModel.getData().getGovernment());
                                    Picasso.get().load(userModel.getData().getPortrait()).into(holder.userAvatar);
                                }
                            } else {
                                governmentAndCompanyInfoModel = new GovernmentAndCompanyInfoModel();
                                AppConstantContract.appInterfaceService.getGovernmentNameByPhone(token, userPhone).enqueue(new Callback<GovernmentAndCompanyInfoModel>() {
                                    @Override
                                    public void onResponse(Call<GovernmentAndCompanyInfoModel> call, Response<GovernmentAndCompanyInfoModel> response) {
                                        if (!userPhone.equals(holder.itemView.getTag())) {
                                            return;
                                        }
                                        if (!response.isSuccessful()) {
                                            Toast.makeText(context, "网络不顺畅，请稍后再试！", Toast.LENGTH_SHORT).show();
                                        }
                                        governmentAndCompanyInfoModel = response.body();
                                        if (governmentAndCompanyInfoModel != null) {
                                            if (governmentAndCompanyInfoModel.getCode() == 200) {
                                                holder.userName.setText(governmentAndCompanyInfoModel.getData().getName());
                                                Picasso.get().load(governmentAndCompanyInfoModel.getData().getPortrait()).into(holder.userAvatar);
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

    @Override
    public int getItemCount() {
        if (!readUserList.isEmpty()) {
            return readUserList.size();
        }
        return 0;
    }

    public void setReadUserList(ArrayList<String> readUserList) {
        this.readUserList = readUserList;
        notifyDataSetChanged();
    }
}
