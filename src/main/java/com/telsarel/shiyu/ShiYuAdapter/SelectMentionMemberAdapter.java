/*
 * Shows group members in a list for picking one to mention. Each row gets the member's portrait
 * and a display name fetched over the network. setUserDataList supplies the members and redraws.
 * onBindViewHolder picks one of three lookup calls from the member's identity and authentication
 * fields, and that call's callback writes the name into the row. Each row's tag holds the username
 * it was bound for, so a late response can be told apart from the current one. The token read from
 * default preferences at construction goes with the company and government lookups; the user
 * lookup sends none.
 */
package com.telsarel.shiyu.ShiYuAdapter;

import android.content.Context;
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
import com.telsarel.shiyu.ShiYuModel.GroupMemberModel;
import com.telsarel.shiyu.ShiYuModel.UserModel;
import com.squareup.picasso.Picasso;

import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 *
 * 提到群成员的 recycleViewAdapter
 *
 */

public class SelectMentionMemberAdapter extends RecyclerView.Adapter<SelectMentionMemberAdapter.ItemView> {

    public SelectMentionMemberAdapter(Context context){
        this.context = context;
        // Read once at construction, so a token saved after the adapter is built is not seen; a
        // missing key gives an empty string.
        token = PreferenceManager.getDefaultSharedPreferences(context).getString("token","");
    }

    private Context context;

    private String token;
    /**
     * Shared by every row: each callback stores its response here and reads it right away, so only
     * the latest reply remains. Retrofit on Android delivers callbacks on the main thread, so the
     * store and read in one callback do not interleave with another callback.
     */
    private UserModel userModel;
    private GovernmentAndCompanyInfoModel governmentAndCompanyInfoModel;

    /**
     * Set only through setUserDataList, and getItemCount reads it, so the list has to be set
     * before the RecyclerView asks for a count.
     */
    private List<GroupMemberModel.UserMsg> userDataList;

    @NonNull
    @Override
    public ItemView onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Reuses the chat_group_item layout; ItemView finds its avatar and name views by the
        // blacklist ids in that layout.
        return new ItemView(LayoutInflater.from(context).inflate(R.layout.chat_group_item,parent,false));
    }

    /**
     * The avatar loads at once and the name is filled in later by a network callback. Branch order
     * matters. Identity "0" and "0,1" are matched first, and only the remaining members are split
     * by authentication. So a "0,2" or "0,3" member whose authentication is not "0" takes the
     * government-name lookup in the last branch. The name is cleared at bind, and a callback for a
     * member the row no longer shows leaves it alone.
     */
    @Override
    public void onBindViewHolder(@NonNull final ItemView holder, int position) {

        final GroupMemberModel.UserMsg item = userDataList.get(position);
        // Example: a row is bound to user A, then recycled and rebound to B before A's reply
        // arrives. The tag is now B, so A's callback sees the mismatch and returns without
        // touching the name.
        holder.itemView.setTag(item.getUsername());
        // Clearing first keeps a recycled row from showing the previous member's name while the
        // lookup runs. onFailure does nothing, so after a failed call the name stays empty.
        holder.userName.setText("");
        // Picasso loads the portrait asynchronously and replaces any earlier request for the same
        // ImageView, so a recycled row ends with the newest portrait.
        Picasso.get().load(userDataList.get(position).getPortrait()).into(holder.userAvatar);

        if (userDataList.get(holder.getAdapterPosition()).getIdentity().equals("0")){

            userModel = new UserModel();

            // The username is passed as the argument of the phone-based lookup, and no token is
            // sent on this call.
            AppConstantContract.appInterfaceService.getUserInfoByPhone(userDataList.get(holder.getAdapterPosition()).getUsername())
                    .enqueue(new Callback<UserModel>() {
                        @Override
                        public void onResponse(Call<UserModel> call, Response<UserModel> response) {
                            if (!item.getUsername().equals(holder.itemView.getTag())){
                                return;
                            }

                            // A non-2xx reply shows a toast but does not return. Retrofit's body()
                            // is null in that case, so the null check below skips setting the
                            // name.
                            if(!response.isSuccessful()){
                                Toast.makeText(context,"网络不顺畅，请稍后再试！",Toast.LENGTH_SHORT).show();
                            }

                            userModel = response.body();

                            // Only code 200 inside the body counts as success; any other code
                            // leaves the name empty.
                            if (userModel != null && userModel.getCode() == 200){
                                holder.userName.setText(userModel.getData().getNickname());
                            }

                        }

                        @Override
                        public void onFailure(Call<UserModel> call, Throwable t) {

                        }
                    });

        }else if (userDataList.get(position).getIdentity().equals("0,1")){

            governmentAndCompanyInfoModel = new GovernmentAndCompanyInfoModel();

            // The company lookup sends the token read at construction along with the username.
            AppConstantContract.appInterfaceService.getCompanyNameByPhone(token,
                    userDataList.get(holder.getAdapterPosition()).getUsername())
                    .enqueue(new Callback<GovernmentAndCompanyInfoModel>() {
                        @Override
                        public void onResponse(Call<GovernmentAndCompanyInfoModel> call, Response<GovernmentAndCompanyInfoModel> response) {
                            if (!item.getUsername().equals(holder.itemView.getTag())){
                                return;
                            }

                            if (!response.isSuccessful()){
                                Toast.makeText(context,"网络不顺畅，请稍后再试！",Toast.LENGTH_SHORT).show();
                            }

                            governmentAndCompanyInfoModel = response.body();

                            if(governmentAndCompanyInfoModel != null && governmentAndCompanyInfoModel.getCode() == 200){

                                holder.userName.setText(governmentAndCompanyInfoModel.getData().getName());

                            }

                        }

                        @Override
                        public void onFailure(Call<GovernmentAndCompanyInfoModel> call, Throwable t) {

                        }
                    });

        }else if (userDataList.get(holder.getAdapterPosition()).getAuthentication().equals("0")){

            // Reached by members whose identity is neither "0" nor "0,1" and whose authentication
            // is "0". It uses the same user lookup as the first branch, but takes the shown name
            // from the street or government field.
            userModel = new UserModel();

            AppConstantContract.appInterfaceService.getUserInfoByPhone(userDataList.get(holder.getAdapterPosition()).getUsername())
                    .enqueue(new Callback<UserModel>() {
                        @Override
                        public void onResponse(Call<UserModel> call, Response<UserModel> response) {
                            if (!item.getUsername().equals(holder.itemView.getTag())){
                                return;
                            }

                            if(!response.isSuccessful()){
                                Toast.makeText(context,"网络不顺畅，请稍后再试！",Toast.LENGTH_SHORT).show();
                            }

                            userModel = response.body();

                            // The identity is that of the member bound to the row. Only "0,2" and
                            // "0,3" set a name here; any other identity leaves it unchanged.
                            if (userModel != null && userModel.getCode() == 200){

                                if (item.getIdentity().equals("0,2")){
                                    // 街道
                                    holder.userName.setText(userModel.getData().getStreet());
                                }else if (item.getIdentity().equals("0,3")){
                                    // 政府
                                    holder.userName.setText(userModel.getData().getGovernment());
                                }

                            }

                        }

                        @Override
                        public void onFailure(Call<UserModel> call, Throwable t) {

                        }
                    });

        }else{

            // Reached when the identity is neither "0" nor "0,1" and the authentication is not
            // "0". The name comes from the government lookup, which also carries the token.
            governmentAndCompanyInfoModel = new GovernmentAndCompanyInfoModel();

            AppConstantContract.appInterfaceService.getGovernmentNameByPhone(
                    token,
                    userDataList.get(holder.getAdapterPosition()).getUsername())
                    .enqueue(new Callback<GovernmentAndCompanyInfoModel>() {
                        @Override
                        public void onResponse(Call<GovernmentAndCompanyInfoModel> call, Response<GovernmentAndCompanyInfoModel> response) {
                            if (!item.getUsername().equals(holder.itemView.getTag())){
                                return;
                            }

                            if(!response.isSuccessful()){
                                Toast.makeText(context,"网络不顺畅，请稍后再试！",Toast.LENGTH_SHORT).show();
                            }

                            governmentAndCompanyInfoModel = response.body();

                            if (governmentAndCompanyInfoModel != null && governmentAndCompanyInfoModel.getCode() == 200){

                                holder.userName.setText(governmentAndCompanyInfoModel.getData().getName());

                            }

                        }

                        @Override
                        public void onFailure(Call<GovernmentAndCompanyInfoModel> call, Throwable t) {

                        }
                    });

        }

    }

    @Override
    public int getItemCount() {
        if (!userDataList.isEmpty()){
            return userDataList.size();
        }else
            return 0;
    }

    public void setUserDataList(List<GroupMemberModel.UserMsg> userDataList) {
        // Keeps the caller's list reference. notifyDataSetChanged rebinds every visible row, and
        // each rebind starts a fresh network lookup for its name.
        this.userDataList = userDataList;
        notifyDataSetChanged();
    }

    /**
     * Holds the two views, found once per inflated row, so that binds do not search the layout
     * again.
     */
    static class ItemView extends RecyclerView.ViewHolder {

        private ImageView userAvatar;
        private TextView  userName;

        public ItemView(@NonNull View itemView) {
            super(itemView);

            userAvatar = itemView.findViewById(R.id.chat_blacklist_item_img);
            userName = itemView.findViewById(R.id.chat_blacklist_name);

        }

    }

}
