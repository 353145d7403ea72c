/*
 * Backs a read-only list of group members found by a search, each row showing an avatar and a
 * display name and opening UserInfoPage with the member's username when tapped. Callers hand it
 * results through setUserDataList, and the session token is read from default shared preferences
 * at construction for the follow-up name requests. The display name is resolved asynchronously: a
 * user-info request by username, then, for some identity values, a second request for a company or
 * government name. Each bind tags the row view with the username, and every callback checks that
 * tag before writing, so replies meant for a recycled row are discarded.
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

public class SearchGroupMemberAdapter extends RecyclerView.Adapter<SearchGroupMemberAdapter.ItemView>{
    private Context context;
    /**
     * Replaced as a whole by setUserDataList; getItemCount treats null the same as empty.
     */
    private List<GroupMemberInfoModel.Data> userDataList;//用于存放搜索之后的用户信息
    /**
     * Read once at construction, with an empty string when the key is absent; only the company and
     * government name requests send it, not the user-info request.
     */
    private String token;
    /**
     * Shared by every row: each bind and each lookup response overwrites these fields.
     */
    private UserModel userModel;
    private GovernmentAndCompanyInfoModel governmentAndCompanyInfoModel;

    /**
     * The list starts empty, so the view shows no rows until results are set.
     */
    public SearchGroupMemberAdapter(Context context) {
        this.context = context;
        userDataList = new ArrayList<>();
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        this.token = sharedPreferences.getString("token", "");
    }

    @NonNull
    @Override
    public SearchGroupMemberAdapter.ItemView onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Rows use the chat_group_item layout, inflated without attaching because RecyclerView
        // adds the view itself.
        return new SearchGroupMemberAdapter.ItemView(LayoutInflater.from(context).inflate(R.layout.chat_group_item, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull SearchGroupMemberAdapter.ItemView holder, int position) {
        // Reads the member at the holder's current adapter position rather than the position
        // argument.
        Picasso.get().load(userDataList.get(holder.getAdapterPosition()).getPortrait()).into(holder.searchUserAvatar);
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(context, UserInfoPage.class);
                // The member is looked up at tap time, so a rebound row opens the profile of
                // whoever it shows then.
                intent.putExtra("user_id", userDataList.get(holder.getAdapterPosition()).getUsername());
                context.startActivity(intent);
            }
        });

        // Every bind clears the name and runs a new lookup, and the name text is set only when a
        // response for the member the row still shows arrives.
        userModel = new UserModel();
        // The username is the lookup key for all requests below and the value stored as the row
        // tag.
        String phone = userDataList.get(holder.getAdapterPosition()).getUsername();
        // Set before the request is queued so the callbacks can compare against it.
        holder.itemView.setTag(phone);
        holder.searchUserNameText.setText("");
        AppConstantContract.appInterfaceService.getUserInfoByPhone(phone).enqueue(new Callback<UserModel>() {
            @Override
            public void onResponse(Call<UserModel> call, Response<UserModel> response) {
                // If the row was rebound to member B while A's request was in flight, the tag is B
                // and A's reply is dropped here.
                if(!phone.equals(holder.itemView.getTag())) {
                    return;
                }
                // For a non-2xx reply the toast shows and the null-body check below then stops the
                // lookup.
                if(!response.isSuccessful()) {
                    Toast.makeText(context, "网络不顺畅，请稍后再试！", Toast.LENGTH_SHORT).show();
                }
                userModel = response.body();
                if(userModel != null) {
                    int code = userModel.getCode();
                    if(code == 200) {
                        // "0" shows the nickname; "0,1" fetches a company name; other identities
                        // fall through to the aliveIdentity check.
                        if(userModel.getData().getIdentity().equals("0")) {
                            holder.searchUserNameText.setText(userModel.getData().getNickname());
                        }else if(userModel.getData().getIdentity().equals("0,1")) {
                            governmentAndCompanyInfoModel = new GovernmentAndCompanyInfoModel();
                            // The nested reply repeats the tag check, since the row may be
                            // recycled between the first and second replies.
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
                            // With aliveIdentity "1", only identities "0,2" and "0,3" produce a
                            // name; any other leaves the text blank.
                            if(userModel.getData().getIdentity().equals("0,2")) {
                                // Parts are joined with no separator, so area "A", street "B" and
                                // nickname "C" show as "ABC".
                                holder.searchUserNameText.setText(userModel.getData().getArea() + userModel.getData().getStreet() + userModel.getData().getNickname());
                            }else if(userModel.getData().getIdentity().equals("0,3")) {
                                // Five fields joined in order with no separator: government,
                                // specific government, department, profession, then nickname.
                                holder.searchUserNameText.setText(userModel.getData().getGovernment() + userModel.getData().getSpecificGovernment() + userModel.getData().getDepartment() + userModel.getData().getProfession() + userModel.getData().getNickname());
                            }
                        }else {
                            governmentAndCompanyInfoModel = new GovernmentAndCompanyInfoModel();
                            // Reached when identity is neither "0" nor "0,1" and aliveIdentity is
                            // not "1".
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

                                            // A null body or a code other than 200 leaves the name
                                            // blank.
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

            // Transport failures leave the name text as cleared at bind.
            @Override
            public void onFailure(Call<UserModel> call, Throwable t) {

            }
        });
    }

    @Override
    public int getItemCount() {
        // Null and empty lists both yield 0 rows; otherwise the count is the list size.
        return (userDataList == null || userDataList.isEmpty()) ? 0 : userDataList.size();
    }

    @SuppressLint("NotifyDataSetChanged")
    public void setUserDataList(List<GroupMemberInfoModel.Data> userDataList) {
        // The caller's list object is kept as given, and every visible row is rebound, each
        // starting a fresh name lookup.
        this.userDataList = userDataList;
        notifyDataSetChanged();
    }

    /**
     * Holds the avatar and name views, found once per inflated row.
     */
    static class ItemView extends RecyclerView.ViewHolder{
        private final ImageView searchUserAvatar;
        private final TextView searchUserNameText;

        public ItemView(@NonNull View itemView) {
            super(itemView);
            searchUserAvatar = itemView.findViewById(R.id.chat_blacklist_item_img);
            searchUserNameText = itemView.findViewById(R.id.chat_blacklist_name);
        }
    }
}
