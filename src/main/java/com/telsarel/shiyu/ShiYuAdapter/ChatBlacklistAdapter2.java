/*
 * Binds group members to rows whose check image both shows and toggles a mute mark.
 * checkMemberList holds the usernames drawn as checked; setBannedMemberList seeds it and row
 * clicks change it. Each bind loads the portrait from the item, picks one of four name lookups
 * from the item's identity and authentication fields, and draws the check image from the list.
 * Clicking a checked row unmarks it and sends an unban. Clicking an unchecked row marks it, asks
 * whether the member is the group host, and sends a mute unless the host check says so, while
 * transport failures put the mark back and redraw all rows.
 */
package com.telsarel.shiyu.ShiYuAdapter;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.preference.PreferenceManager;

import com.google.gson.JsonObject;
import com.telsarel.shiyu.AppConstantContract;
import com.telsarel.shiyu.R;
import com.telsarel.shiyu.ShiYuModel.BannedGroupModel;
import com.telsarel.shiyu.ShiYuModel.GovernmentAndCompanyInfoModel;
import com.telsarel.shiyu.ShiYuModel.GroupMemberModel;
import com.telsarel.shiyu.ShiYuModel.UserModel;
import com.squareup.picasso.Picasso;
import com.zhouyou.recyclerview.adapter.HelperRecyclerViewAdapter;
import com.zhouyou.recyclerview.adapter.HelperRecyclerViewHolder;

import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class ChatBlacklistAdapter2 extends HelperRecyclerViewAdapter<GroupMemberModel.UserMsg> {

    /**
     * Used for every toast from the click and lookup callbacks.
     */
    private Context context;
    /**
     * Shared by all rows; each user lookup reply overwrites it, whichever row sent the request.
     */
    private UserModel userModel;
    /**
     * Shared like userModel, for company and government replies.
     */
    private GovernmentAndCompanyInfoModel governmentAndCompanyInfoModel;
    /**
     * Holds the usernames drawn as checked and is never cleared in this adapter. As an ArrayList,
     * contains and remove scan linearly, and remove drops only the first copy. For example, "u1"
     * seeded twice still shows checked after one unban click.
     */
    private ArrayList<String> checkMemberList;
    private String token;
    /**
     * Token and group id are both read once at construction, with an empty string for an absent
     * key. Every unban, host check and mute therefore targets this one group for the adapter's
     * life.
     */
    private String groupId;

    public ChatBlacklistAdapter2(Context context, int... layoutIds) {
        super(context, layoutIds);
        this.context = context;
        checkMemberList = new ArrayList<>();
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        token = sharedPreferences.getString("token","");
        groupId = sharedPreferences.getString("group_id","");
    }

    @Override
    protected void HelperBindData(HelperRecyclerViewHolder viewHolder, int position, GroupMemberModel.UserMsg item) {
        // The portrait is taken from the item itself. Only the name needs a server lookup, and a
        // reply for a member this row no longer shows is dropped.
        viewHolder.itemView.setTag(item.getUsername());
        // Cleared so a recycled row does not keep the previous member's name while the lookup
        // runs.
        viewHolder.setText(R.id.chat_blacklist_name,"");
        // Loaded straight from the item with no tag check, since it needs no lookup.
        Picasso.get().load(item.getPortrait()).into((ImageView)viewHolder.itemView.findViewById(R.id.chat_blacklist_item_img));
        // The tests run in order: identity "0", identity "0,1", then authentication "0".
        // Authentication is therefore consulted only for other identities, and the last branch
        // takes everything left.
        if (item.getIdentity().equals("0")){
            userModel = new UserModel();
            // The username keys every lookup here; this user lookup is the only one sent without
            // the token.
            AppConstantContract.appInterfaceService.getUserInfoByPhone(item.getUsername()).enqueue(new Callback<UserModel>() {
                @Override
                public void onResponse(Call<UserModel> call, Response<UserModel> response) {
                    if (!item.getUsername().equals(viewHolder.itemView.getTag())){
                        return;
                    }
                    // A non-2xx reply has a null body in Retrofit, so after the toast the name
                    // stays empty.
                    if (!response.isSuccessful()){
                        Toast.makeText(context,"网络不顺畅，请稍后再试！",Toast.LENGTH_SHORT).show();
                    }
                    userModel = response.body();
                    if (userModel != null && userModel.getCode() == 200){
                        viewHolder.setText(R.id.chat_blacklist_name,userModel.getData().getNickname());
                    }
                }

                @Override
                public void onFailure(Call<UserModel> call, Throwable t) {

                }
            });
        }else if (item.getIdentity().equals("0,1")){
            governmentAndCompanyInfoModel = new GovernmentAndCompanyInfoModel();
            AppConstantContract.appInterfaceService.getCompanyNameByPhone(token,item.getUsername()).enqueue(new Callback<GovernmentAndCompanyInfoModel>() {
                @Override
                public void onResponse(Call<GovernmentAndCompanyInfoModel> call, Response<GovernmentAndCompanyInfoModel> response) {
                    if (!item.getUsername().equals(viewHolder.itemView.getTag())){
                        return;
                    }
                    if (!response.isSuccessful()){
                        Toast.makeText(context,"网络不顺畅，请稍后再试！",Toast.LENGTH_SHORT).show();
                    }
                    governmentAndCompanyInfoModel = response.body();
                    if (governmentAndCompanyInfoModel != null && governmentAndCompanyInfoModel.getCode() == 200){
                        viewHolder.setText(R.id.chat_blacklist_name,governmentAndCompanyInfoModel.getData().getName());

                    }
                }

                @Override
                public void onFailure(Call<GovernmentAndCompanyInfoModel> call, Throwable t) {

                }
            });
        }else if (item.getAuthentication().equals("0")){
            userModel = new UserModel();
            AppConstantContract.appInterfaceService.getUserInfoByPhone(item.getUsername()).enqueue(new Callback<UserModel>() {
                @Override
                public void onResponse(Call<UserModel> call, Response<UserModel> response) {
                    if (!item.getUsername().equals(viewHolder.itemView.getTag())){
                        return;
                    }
                    if (!response.isSuccessful()){
                        Toast.makeText(context,"网络不顺畅，请稍后再试！",Toast.LENGTH_SHORT).show();
                    }
                    userModel = response.body();
                    if (userModel != null && userModel.getCode() == 200){
                        // Street is shown for "0,2" and government for "0,3"; any other identity
                        // leaves the name empty even when the reply succeeds.
                        if (item.getIdentity().equals("0,2")){
                            viewHolder.setText(R.id.chat_blacklist_name,userModel.getData().getStreet());
                        }else if (item.getIdentity().equals("0,3")){
                            viewHolder.setText(R.id.chat_blacklist_name,userModel.getData().getGovernment());
                        }
                    }
                }

                @Override
                public void onFailure(Call<UserModel> call, Throwable t) {

                }
            });
        }else {
            // The remaining members, with authentication other than "0" and identity neither "0"
            // nor "0,1", get a government name lookup.
            governmentAndCompanyInfoModel = new GovernmentAndCompanyInfoModel();
            AppConstantContract.appInterfaceService.getGovernmentNameByPhone(token,item.getUsername()).enqueue(new Callback<GovernmentAndCompanyInfoModel>() {
                @Override
                public void onResponse(Call<GovernmentAndCompanyInfoModel> call, Response<GovernmentAndCompanyInfoModel> response) {
                    if (!item.getUsername().equals(viewHolder.itemView.getTag())){
                        return;
                    }
                    if (!response.isSuccessful()){
                        Toast.makeText(context,"网络不顺畅，请稍后再试！",Toast.LENGTH_SHORT).show();
                    }
                    governmentAndCompanyInfoModel = response.body();
                    if (governmentAndCompanyInfoModel != null && governmentAndCompanyInfoModel.getCode() == 200){
                        viewHolder.setText(R.id.chat_blacklist_name,governmentAndCompanyInfoModel.getData().getName());

                    }
                }

                @Override
                public void onFailure(Call<GovernmentAndCompanyInfoModel> call, Throwable t) {

                }
            });
        }
        // This runs on every bind, so a recycled row shows the check state of the member it now
        // holds, not the previous one.
        if (checkMemberList.contains(item.getUsername())){
            Picasso.get().load(android.R.drawable.checkbox_on_background).into((ImageView) viewHolder.itemView.findViewById(R.id.chat_blacklist_check_img));
        }else {
            Picasso.get().load(android.R.drawable.checkbox_off_background).into((ImageView) viewHolder.itemView.findViewById(R.id.chat_blacklist_check_img));
        }
        // The listener is replaced on each bind and captures this item and holder, so a click acts
        // on the member the row shows.
        viewHolder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The local state and the image flip before the unban request is sent. They flip
                // back when the request fails on the network.
                if (checkMemberList.contains(item.getUsername())){
                    checkMemberList.remove(item.getUsername());
                    Picasso.get().load(android.R.drawable.checkbox_off_background).into((ImageView) viewHolder.itemView.findViewById(R.id.chat_blacklist_check_img));
                    // The unban endpoint takes a list; a one-element list unbans just this member.
                    List<String> memebrList = new ArrayList<>();
                    memebrList.add(item.getUsername());
                    AppConstantContract.appInterfaceService.unbannedGroupMember(token,groupId,memebrList).enqueue(new Callback<JsonObject>() {
                        @Override
                        public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                            // A non-2xx reply or a code other than 200 only shows a toast; the row
                            // stays unchecked and the list no longer has the username.
                            if (!response.isSuccessful()){
                                Toast.makeText(context,"网络不顺畅，请稍后再试！",Toast.LENGTH_SHORT).show();
                            }
                            if (response.body() != null && response.body().get("code").getAsInt() == 200){
                                Toast.makeText(context,"解禁成功！",Toast.LENGTH_SHORT).show();
                            }
                        }

                        @Override
                        public void onFailure(Call<JsonObject> call, Throwable t) {
                            Toast.makeText(context,"网络不顺畅，请稍后再试！",Toast.LENGTH_SHORT).show();
                            // Re-adding and redrawing restores the check. notifyDataSetChanged
                            // rebinds the visible rows, which also resends their name lookups.
                            checkMemberList.add(item.getUsername());
                            notifyDataSetChanged();
                        }
                    });
                }else {
                    // The username is added and the image switched before the host check returns.
                    // They switch back when the host is chosen or a request fails on the network.
                    checkMemberList.add(item.getUsername());
                    Picasso.get().load(android.R.drawable.checkbox_on_background).into((ImageView) viewHolder.itemView.findViewById(R.id.chat_blacklist_check_img));
                    // Asks whether this member is the group host before any mute is sent.
                    AppConstantContract.appInterfaceService.checkGroupHost(token,groupId,item.getUsername()).enqueue(new Callback<JsonObject>() {
                        @Override
                        public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                            if (!response.isSuccessful()){
                                Toast.makeText(context,"网络不顺畅，请稍后再试！",Toast.LENGTH_SHORT).show();
                            }
                            // With a null body, as for any non-2xx reply, no mute request goes out
                            // and the row stays checked.
                            if (response.body() != null){
                                int stateNumber = response.body().get("code").getAsInt();
                                // Logged at error level for every reply that has a body, whatever
                                // its code.
                                Log.e("code host","" + stateNumber);
                                if (stateNumber == 200){
                                    // A true "data" means the chosen member is the group host, and
                                    // no mute request is sent in that case; the row is unchecked.
                                    if (response.body().get("data").getAsBoolean()){
                                        Toast.makeText(context,"当前你是群主，无法禁言自己",Toast.LENGTH_SHORT).show();
                                        checkMemberList.remove(item.getUsername());
                                        notifyDataSetChanged();
                                    }else {
                                        List<String> memberList = new ArrayList<>();
                                        memberList.add(item.getUsername());
                                        // The mute takes a one-element list and the value 30.
                                        AppConstantContract.appInterfaceService.addGroupMemberMuted(token,groupId,memberList,30).enqueue(new Callback<JsonObject>() {
                                            @Override
                                            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                                                if (!response.isSuccessful()){
                                                    Toast.makeText(context,"网络不顺畅，请稍后再试！",Toast.LENGTH_SHORT).show();
                                                }
                                                if (response.body() != null && response.body().get("code").getAsInt() == 200){
                                                    Toast.makeText(context," 禁言成功！",Toast.LENGTH_SHORT).show();
                                                }
                                            }

                                            @Override
                                            public void onFailure(Call<JsonObject> call, Throwable t) {
                                                Toast.makeText(context,"网络不顺畅，请稍后再试！",Toast.LENGTH_SHORT).show();
                                                // Only a transport failure undoes the check; a
                                                // non-2xx or non-200 mute reply leaves the row
                                                // checked.
                                                checkMemberList.remove(item.getUsername());
                                                notifyDataSetChanged();
                                            }
                                        });
                                    }
                                }else {
                                    // A host-check code other than 200 does not stop the mute; it
                                    // goes out exactly as for a non-host.
                                    List<String> memberList = new ArrayList<>();
                                    memberList.add(item.getUsername());
                                    AppConstantContract.appInterfaceService.addGroupMemberMuted(token,groupId,memberList,30).enqueue(new Callback<JsonObject>() {
                                        @Override
                                        public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                                            if (!response.isSuccessful()){
                                                Toast.makeText(context,"网络不顺畅，请稍后再试！",Toast.LENGTH_SHORT).show();
                                            }
                                            if (response.body() != null && response.body().get("code").getAsInt() == 200){
                                                Toast.makeText(context," 禁言成功！",Toast.LENGTH_SHORT).show();
                                            }
                                        }

                                        @Override
                                        public void onFailure(Call<JsonObject> call, Throwable t) {
                                            Toast.makeText(context,"网络不顺畅，请稍后再试！",Toast.LENGTH_SHORT).show();
                                            checkMemberList.remove(item.getUsername());
                                            notifyDataSetChanged();
                                        }
                                    });
                                }


                            }
                        }

                        @Override
                        public void onFailure(Call<JsonObject> call, Throwable t) {
                            // A transport failure on the host check removes the mark and redraws,
                            // and no mute is sent.
                            Toast.makeText(context,"网络不顺畅，请稍后再试！",Toast.LENGTH_SHORT).show();
                            checkMemberList.remove(item.getUsername());
                            notifyDataSetChanged();
                        }
                    });
                }
            }
        });


    }


    /**
     * Seeds the checked state with members already muted and redraws the rows bound so far.
     * Entries are appended without clearing or de-duplicating.
     */
    public void setBannedMemberList(List<BannedGroupModel.Data> userList){
        // Each username is appended as given, so a member the user already checked by clicking
        // gets a second copy.
        for (BannedGroupModel.Data data:userList) {
            checkMemberList.add(data.getUsername());
        }
        // Rebinds all visible rows so rows already on screen show the seeded state; this also
        // resends their name lookups.
        notifyDataSetChanged();
    }
}
