/*
 * Shows a group's members in a RecyclerView list where each row's checkbox shows whether that
 * member is muted, and a tap toggles it. The constructor reads the token and group id from the
 * default shared preferences. The token goes with the company-name, government-name, mute and
 * unmute requests, and the group id goes with mute and unmute. setMemberList supplies the rows,
 * and setBannedMemberList seeds checkMemberList, the shared list that binding reads and clicks
 * edit. Binding loads the avatar with Picasso and fetches a display name through Retrofit calls on
 * AppConstantContract.appInterfaceService, choosing the call from the member's identity and
 * authentication strings.
 */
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
import com.telsarel.shiyu.ShiYuModel.BannedGroupMemberModel;
import com.telsarel.shiyu.ShiYuModel.GovernmentAndCompanyInfoModel;
import com.telsarel.shiyu.ShiYuModel.GroupMemberModel;
import com.telsarel.shiyu.ShiYuModel.UserModel;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class ChatBlacklistAdapter extends RecyclerView.Adapter<ChatBlacklistAdapter.ItemView>{
    private Context context;
    private List<GroupMemberModel.UserMsg> userDataList;
    private List<BannedGroupMemberModel.BannedMemberData> bannedMemberList;
    /**
     * Entries whose rows draw a checked box. It is kept outside the holders so the state survives
     * recycling. Binding reads it, while taps and failed requests add or remove entries.
     */
    private ArrayList<String> checkMemberList;
    /**
     * Read once in the constructor, so a token saved to preferences afterwards is not seen by this
     * adapter.
     */
    private String token;
    private GroupMemberModel groupMemberModel;
    private String groupId;
    /**
     * Shared by every row, as is governmentAndCompanyInfoModel below. Each bind resets it and each
     * name reply overwrites it, so it only holds whichever reply was handled last.
     */
    private UserModel userModel;
    private GovernmentAndCompanyInfoModel governmentAndCompanyInfoModel;

    public ChatBlacklistAdapter(Context context){
        this.context=context;
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        token=sharedPreferences.getString("token","");
        groupId=sharedPreferences.getString("group_id","");
        // Starts empty so getItemCount returns 0 until setMemberList supplies rows.
        userDataList=new ArrayList<>();
        checkMemberList = new ArrayList<>();
    }

    @NonNull
    @Override
    public ItemView onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView attaches the row itself; parent is passed
        // only so the layout's root parameters apply.
        View view= LayoutInflater.from(context).inflate(R.layout.chat_blacklist_item,parent,false);
        return new ItemView(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ItemView holder, int position) {
        // This username is captured for the callbacks below, which compare it with the row's tag
        // when the reply arrives.
        GroupMemberModel.UserMsg userMsg = userDataList.get(position);
        // A reply for a member this row no longer shows is dropped.
        holder.itemView.setTag(userMsg.getUsername());
        // A recycled holder still shows the previous member's name. Clearing it keeps that name
        // off this row until the lookup answers, and leaves the name blank if the lookup never
        // succeeds.
        holder.userName.setText("");
        Picasso.get().load(userDataList.get(holder.getAdapterPosition()).getPortrait()).into(holder.userAvatarImg);
        // Identity "0" is looked up as a user and shown by nickname, and "0,1" is looked up as a
        // company and shown by name. Every other identity is routed by its authentication value
        // below.
        if(userDataList.get(holder.getAdapterPosition()).getIdentity().equals("0")){//user
            userModel=new UserModel();
            AppConstantContract.appInterfaceService.getUserInfoByPhone(userDataList.get(holder.getAdapterPosition()).getUsername()).enqueue(new Callback<UserModel>() {
                @Override
                public void onResponse(Call<UserModel> call, Response<UserModel> response) {
                    if (!userMsg.getUsername().equals(holder.itemView.getTag())) {
                        return;
                    }
                    // The toast does not stop the method. Retrofit gives a null body for a non-2xx
                    // reply, so the null check below then leaves the name blank.
                    if (!response.isSuccessful()) {
                        Toast.makeText(context, "网络不顺畅，请稍后再试！", Toast.LENGTH_SHORT).show();
                    }
                    userModel = response.body();
                    // The body's own code must be 200 as well; a 2xx HTTP reply with any other
                    // code sets no name.
                    if(userModel!= null && userModel.getCode()==200) {
                        holder.userName.setText(userModel.getData().getNickname());
                    }
                }

                // A network failure shows no toast, and the row keeps its blank name.
                @Override
                public void onFailure(Call<UserModel> call, Throwable t) {

                }
            });
        }else if(userDataList.get(position).getIdentity().equals("0,1")){//company

            governmentAndCompanyInfoModel=new GovernmentAndCompanyInfoModel();
            // Unlike the user lookup, the company lookup sends the saved token with the phone
            // number.
            AppConstantContract.appInterfaceService.getCompanyNameByPhone(token,userDataList.get(holder.getAdapterPosition()).getUsername()).enqueue(new Callback<GovernmentAndCompanyInfoModel>() {
                @Override
                public void onResponse(Call<GovernmentAndCompanyInfoModel> call, Response<GovernmentAndCompanyInfoModel> response) {
                    if (!userMsg.getUsername().equals(holder.itemView.getTag())) {
                        return;
                    }
                    if (!response.isSuccessful()) {
                        Toast.makeText(context, "网络不顺畅，请稍后再试！", Toast.LENGTH_SHORT).show();
                    }
                    governmentAndCompanyInfoModel=response.body();
                    if(governmentAndCompanyInfoModel != null && governmentAndCompanyInfoModel.getCode()==200){
                        holder.userName.setText(governmentAndCompanyInfoModel.getData().getName());
                    }
                }

                @Override
                public void onFailure(Call<GovernmentAndCompanyInfoModel> call, Throwable t) {

                }
            });
        }else{
            // Authentication "0" uses the user-info lookup. Its reply sets the street for identity
            // "0,2" and the government for "0,3", while any other identity here stays blank. Every
            // other authentication value goes to the government-name lookup.
            if(userDataList.get(holder.getAdapterPosition()).getAuthentication().equals("0")){//普通用户
                userModel=new UserModel();
                AppConstantContract.appInterfaceService.getUserInfoByPhone(userDataList.get(holder.getAdapterPosition()).getUsername()).enqueue(new Callback<UserModel>() {
                    @Override
                    public void onResponse(Call<UserModel> call, Response<UserModel> response) {
                        if (!userMsg.getUsername().equals(holder.itemView.getTag())) {
                            return;
                        }
                        if (!response.isSuccessful()) {
                            Toast.makeText(context, "网络不顺畅，请稍后再试！", Toast.LENGTH_SHORT).show();
                        }
                        userModel = response.body();
                        if(userModel!= null && userModel.getCode()==200) {
                            if(userMsg.getIdentity().equals("0,2")){
                                holder.userName.setText(userModel.getData().getStreet());
                            }else if(userMsg.getIdentity().equals("0,3")){
                                holder.userName.setText(userModel.getData().getGovernment());
                            }
                        }
                    }

                    @Override
                    public void onFailure(Call<UserModel> call, Throwable t) {

                    }
                });
            }else{//政府人员
                governmentAndCompanyInfoModel=new GovernmentAndCompanyInfoModel();
                AppConstantContract.appInterfaceService.getGovernmentNameByPhone(token,userDataList.get(holder.getAdapterPosition()).getUsername()).enqueue(new Callback<GovernmentAndCompanyInfoModel>() {
                    @Override
                    public void onResponse(Call<GovernmentAndCompanyInfoModel> call, Response<GovernmentAndCompanyInfoModel> response) {
                        if (!userMsg.getUsername().equals(holder.itemView.getTag())) {
                            return;
                        }
                        if (!response.isSuccessful()) {
                            Toast.makeText(context, "网络不顺畅，请稍后再试！", Toast.LENGTH_SHORT).show();
                        }
                        governmentAndCompanyInfoModel=response.body();
                        if(governmentAndCompanyInfoModel != null && governmentAndCompanyInfoModel.getCode()==200){
                            holder.userName.setText(governmentAndCompanyInfoModel.getData().getName());
                        }
                    }

                    @Override
                    public void onFailure(Call<GovernmentAndCompanyInfoModel> call, Throwable t) {

                    }
                });
            }
        }

        // Set on every bind because a recycled holder keeps the checkbox image of the member it
        // showed before.
        if(checkMemberList.contains(userDataList.get(holder.getAdapterPosition()).getUsername())){
            holder.checkStatusImg.setImageResource(android.R.drawable.checkbox_on_background);
        }else{
            holder.checkStatusImg.setImageResource(android.R.drawable.checkbox_off_background);
        }

        // A new listener replaces the old one on each bind. It reads getAdapterPosition when
        // tapped, so it acts on the row's position at tap time, not the position given to this
        // bind.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The checkbox and checkMemberList change before the request is sent and are
                // changed back only when the request fails on the network. A checked row sends
                // unmute and an unchecked row sends mute.
                if(checkMemberList.contains(userDataList.get(holder.getAdapterPosition()).getUsername())){//若已选择，则取消单击
                    checkMemberList.remove(userDataList.get(holder.getAdapterPosition()).getUsername());
                    holder.checkStatusImg.setImageResource(android.R.drawable.checkbox_off_background);
                    //解除禁言
                    List<String> memberList=new ArrayList<>();
                    memberList.add(userDataList.get(holder.getAdapterPosition()).getUsername());
                    AppConstantContract.appInterfaceService.unbannedGroupMember(token,groupId,memberList).enqueue(new Callback<com.google.gson.JsonObject>() {
                        @Override
                        public void onResponse(Call<com.google.gson.JsonObject> call, Response<com.google.gson.JsonObject> response) {
                            if (!response.isSuccessful()) {
                                Toast.makeText(context, "网络不顺畅，请稍后再试！", Toast.LENGTH_SHORT).show();
                            }
                            if(response.body() != null && (response.body().get("code").getAsInt()==200)) {
                                Toast.makeText(context,"解禁成功！",Toast.LENGTH_SHORT).show();
                            }
                        }

                        @Override
                        public void onFailure(Call<com.google.gson.JsonObject> call, Throwable t) {
                            Toast.makeText(context, "网络不顺畅，请稍后再试！", Toast.LENGTH_SHORT).show();
                            // Worked example: member "A" is checked and tapped, so "A" is removed
                            // and an unmute is sent. If that call fails on the network, "A" is
                            // added back and every row rebinds, so whichever holder now shows "A"
                            // draws the box checked again.
                            checkMemberList.addAll(memberList);
                            // The whole set is rebound because the holder that was tapped may
                            // already show another member by the time the failure arrives.
                            notifyDataSetChanged();
                        }
                    });

                }else{
                    checkMemberList.add(userDataList.get(holder.getAdapterPosition()).getUsername());
                    holder.checkStatusImg.setImageResource(android.R.drawable.checkbox_on_background);
                    //添加禁言
                    List<String> memberList=new ArrayList<>();
                    memberList.add(userDataList.get(holder.getAdapterPosition()).getUsername());
                    // Sends the one-member list with the fixed argument 30.
                    AppConstantContract.appInterfaceService. addGroupMemberMuted(token,groupId,memberList,30).enqueue(new Callback<com.google.gson.JsonObject>() {
                        @Override
                        public void onResponse(Call<com.google.gson.JsonObject> call, Response<com.google.gson.JsonObject> response) {
                            if (!response.isSuccessful()) {
                                Toast.makeText(context, "网络不顺畅，请稍后再试！", Toast.LENGTH_SHORT).show();
                            }
                            if(response.body() != null && (response.body().get("code").getAsInt()==200)) {
                                Toast.makeText(context," 禁言成功！",Toast.LENGTH_SHORT).show();
                            }
                        }

                        @Override
                        public void onFailure(Call<com.google.gson.JsonObject> call, Throwable t) {
                            Toast.makeText(context, "网络不顺畅，请稍后再试！", Toast.LENGTH_SHORT).show();
                            // Undoes the add from the tap; the rebind then draws the box unchecked
                            // again wherever this member is shown.
                            checkMemberList.removeAll(memberList);
                            notifyDataSetChanged();
                        }
                    });
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        // Both branches give the same count as size(); an empty list yields 0.
        if(!userDataList.isEmpty()){
            return userDataList.size();
        }else{
            return 0;
        }
    }

    /**
     * Keeps the caller's list object itself, not a copy, so later edits to it must be followed by
     * a notify call. All rows are then rebound.
     */
    public void  setMemberList(GroupMemberModel groupMemberModelTemp,List<GroupMemberModel.UserMsg> userMsgList){
        userDataList=userMsgList;
        groupMemberModel=groupMemberModelTemp;
        notifyDataSetChanged();
    }

    /**
     * Appends each banned member's id to checkMemberList without clearing earlier entries. Rows
     * compare their username against the list, so a row comes up checked when its username equals
     * one of these ids.
     */
    public void setBannedMemberList(List<BannedGroupMemberModel.BannedMemberData> bannedMemberList){
        this.bannedMemberList=bannedMemberList;
        for(BannedGroupMemberModel.BannedMemberData bannedMemberData:bannedMemberList){
            checkMemberList.add(bannedMemberData.getId());
        }
        notifyDataSetChanged();
    }

    /**
     * Looks up the avatar, name and checkbox views once per inflated row, so binding does not
     * search the view tree again.
     */
    static class ItemView extends RecyclerView.ViewHolder{
        private ImageView userAvatarImg;
        private TextView userName;
        private ImageView checkStatusImg;

        public ItemView(@NonNull  View itemView) {
            super(itemView);

            userAvatarImg=itemView.findViewById(R.id.chat_blacklist_item_img);
            checkStatusImg=itemView.findViewById(R.id.chat_blacklist_check_img);
            userName=itemView.findViewById(R.id.chat_blacklist_name);
        }
    }
}
