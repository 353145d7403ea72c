/*
 * Lists group members with a checkbox each, for choosing members, and reports the checked
 * usernames through SelectedGroup. Each bind tags the row with the member's username, clears it,
 * then picks one of four lookups from identity and authentication. The lookups get a nickname, a
 * company name, a street or government field from user info, or a government name. The reply fills
 * the row only if the tag still matches. checkMemberList holds the checked state across binds.
 * setBannedMemberList pre-fills it, and each tap toggles one entry and hands the list to the
 * listener.
 */
package com.telsarel.shiyu.ShiYuAdapter;

import android.content.Context;
import android.util.Log;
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

public class InvitedGroupAdapter extends RecyclerView.Adapter<InvitedGroupAdapter.ItemView> {
    private Context context;
    private List<GroupMemberModel.UserMsg> memberList;
    /**
     * Checked entries, matched against each row's username. The listener receives this same list
     * object, not a copy.
     */
    private ArrayList<String> checkMemberList;
    private List<BannedGroupMemberModel.BannedMemberData> bannedMemberList;
    private SelectedGroup selectedGroup;
    private List<BannedGroupMemberModel.BannedMemberData> selectedGroupList;
    /**
     * Read once in the constructor, so a token stored after the adapter is built is not picked up.
     * An empty string is used when none is stored.
     */
    private String token;
    private GroupMemberModel groupMemberModel;
    /**
     * Shared by all rows. Each reply overwrites it, so it holds only the last reply's body.
     */
    private UserModel userModel;
    private GovernmentAndCompanyInfoModel governmentAndCompanyInfoModel;

    public InvitedGroupAdapter(SelectedGroup selectedGroup, Context context){
        this.context=context;
        this.selectedGroup=selectedGroup;
        token= PreferenceManager.getDefaultSharedPreferences(context).getString("token","");
        memberList=new ArrayList<>();
        checkMemberList=new ArrayList<>();
        selectedGroupList=new ArrayList<>();
    }

    @NonNull
    @Override
    public ItemView onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {

        return new ItemView(LayoutInflater.from(context).inflate(R.layout.invite_video_member,parent,false));
    }

    @Override
    public void onBindViewHolder(@NonNull ItemView holder, int position) {
        Log.e("bind view","true");
        GroupMemberModel.UserMsg userMsg = memberList.get(position);
        // A reply for a member this row no longer shows is dropped.
        holder.itemView.setTag(userMsg.getUsername());
        // Both views are reset before the lookup so a recycled row does not keep showing the
        // previous member's name or picture while the request runs.
        holder.userName.setText("");
        holder.userAvatarImg.setImageResource(R.drawable.default_avatar);
        // The identity strings are matched exactly. Example: identity "0" takes this branch and
        // "0,1" takes the next one. "0,2" with authentication "0" takes the third, and "0,2" with
        // any other authentication falls to the government lookup.
        if (memberList.get(holder.getAdapterPosition()).getIdentity().equals("0")){
            userModel=new UserModel();
            // The username is sent as the phone number, and this lookup takes no token.
            AppConstantContract.appInterfaceService.getUserInfoByPhone(memberList.get(holder.getAdapterPosition()).getUsername()).enqueue(new Callback<UserModel>() {
                @Override
                public void onResponse(Call<UserModel> call, Response<UserModel> response) {
                    // Drops a reply whose row has since been rebound to a different member. It
                    // compares the tag set above with the username captured when this bind ran.
                    if (!userMsg.getUsername().equals(holder.itemView.getTag())){
                        return;
                    }
                    // The flow continues after the toast. For a non-2xx reply the body is null, so
                    // the row stays at its reset name and default avatar.
                    if (!(response.isSuccessful())){
                        Toast.makeText(context,"网络不顺畅，请稍后再试！",Toast.LENGTH_SHORT).show();
                    }
                    userModel=response.body();
                    if (userModel!=null && userModel.getCode()==200){


                        holder.userName.setText(userModel.getData().getNickname());
                        Picasso.get().load(userModel.getData().getPortrait()).into(holder.userAvatarImg);
                    }
                }

                @Override
                public void onFailure(Call<UserModel> call, Throwable t) {

                }
            });
        }else if (memberList.get(position).getIdentity().equals("0,1")){
            governmentAndCompanyInfoModel=new GovernmentAndCompanyInfoModel();
            // Unlike the plain user lookup, the company and government lookups send the stored
            // token.
            AppConstantContract.appInterfaceService.getCompanyNameByPhone(token,memberList.get(holder.getAdapterPosition()).getUsername()).enqueue(new Callback<GovernmentAndCompanyInfoModel>() {
                @Override
                public void onResponse(Call<GovernmentAndCompanyInfoModel> call, Response<GovernmentAndCompanyInfoModel> response) {
                    if (!userMsg.getUsername().equals(holder.itemView.getTag())){
                        return;
                    }
                    if (!(response.isSuccessful())){
                        Toast.makeText(context,"网络不顺畅，请稍后再试！",Toast.LENGTH_SHORT).show();
                    }
                    governmentAndCompanyInfoModel=response.body();
                    if (governmentAndCompanyInfoModel!=null && governmentAndCompanyInfoModel.getCode()==200){


                        holder.userName.setText(governmentAndCompanyInfoModel.getData().getName());
                        Picasso.get().load(governmentAndCompanyInfoModel.getData().getPortrait()).into(holder.userAvatarImg);
                    }
                }

                @Override
                public void onFailure(Call<GovernmentAndCompanyInfoModel> call, Throwable t) {

                }
            });
        }else if (memberList.get(holder.getAdapterPosition()).getAuthentication().equals("0")){
            userModel=new UserModel();
            // Members whose identity is neither "0" nor "0,1" but whose authentication is "0" are
            // looked up as plain users. The row text then comes from a field chosen by identity
            // below.
            AppConstantContract.appInterfaceService.getUserInfoByPhone(memberList.get(holder.getAdapterPosition()).getUsername()).enqueue(new Callback<UserModel>() {
                @Override
                public void onResponse(Call<UserModel> call, Response<UserModel> response) {
                    if (!userMsg.getUsername().equals(holder.itemView.getTag())){
                        return;
                    }
                    if (!(response.isSuccessful())){
                        Toast.makeText(context,"网络不顺畅，请稍后再试！",Toast.LENGTH_SHORT).show();
                    }
                    userModel=response.body();
                    if (userModel!=null && userModel.getCode()==200){
                        // Identity is that of the member bound to the row. An identity other than
                        // "0,2" or "0,3" leaves the row unfilled.
                        if (userMsg.getIdentity().equals("0,2")){
                            holder.userName.setText(userModel.getData().getStreet());
                            Picasso.get().load(userModel.getData().getPortrait()).into(holder.userAvatarImg);
                        }else if (userMsg.getIdentity().equals("0,3")){
                            holder.userName.setText(userModel.getData().getGovernment());
                            Picasso.get().load(userModel.getData().getPortrait()).into(holder.userAvatarImg);
                        }
                    }
                }

                @Override
                public void onFailure(Call<UserModel> call, Throwable t) {

                }
            });
        }else {
            governmentAndCompanyInfoModel=new GovernmentAndCompanyInfoModel();
            // Every remaining member is looked up by government name with the token.
            AppConstantContract.appInterfaceService.getGovernmentNameByPhone(token,memberList.get(holder.getAdapterPosition()).getUsername()).enqueue(new Callback<GovernmentAndCompanyInfoModel>() {
                @Override
                public void onResponse(Call<GovernmentAndCompanyInfoModel> call, Response<GovernmentAndCompanyInfoModel> response) {
                    if (!userMsg.getUsername().equals(holder.itemView.getTag())){
                        return;
                    }
                    if (!(response.isSuccessful())){
                        Toast.makeText(context,"网络不顺畅，请稍后再试！",Toast.LENGTH_SHORT).show();
                    }
                    governmentAndCompanyInfoModel=response.body();
                    if (governmentAndCompanyInfoModel!=null && governmentAndCompanyInfoModel.getCode()==200){


                        holder.userName.setText(governmentAndCompanyInfoModel.getData().getName());
                        Picasso.get().load(governmentAndCompanyInfoModel.getData().getPortrait()).into(holder.userAvatarImg);
                    }
                }

                @Override
                public void onFailure(Call<GovernmentAndCompanyInfoModel> call, Throwable t) {

                }
            });
        }

        // The check state is redrawn from checkMemberList on every bind, so a recycled row shows
        // the state of its current member.
        if (checkMemberList.contains(memberList.get(holder.getAdapterPosition()).getUsername())){
            holder.checkStatusImg.setImageResource(android.R.drawable.checkbox_on_background);
        }else {
            holder.checkStatusImg.setImageResource(android.R.drawable.checkbox_off_background);

        }
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // A tap toggles the username and sets only this row's checkbox image directly. The
                // other rows are not redrawn because each row's state depends only on its own
                // entry.
                if (checkMemberList.contains(memberList.get(holder.getAdapterPosition()).getUsername())){
                    checkMemberList.remove(memberList.get(holder.getAdapterPosition()).getUsername());
                    holder.checkStatusImg.setImageResource(android.R.drawable.checkbox_off_background);
                    ArrayList<String> arrayList=new ArrayList<>();
                    arrayList.add(memberList.get(holder.getAdapterPosition()).getUsername());
                }else {
                    checkMemberList.add(memberList.get(holder.getAdapterPosition()).getUsername());
                    holder.checkStatusImg.setImageResource(android.R.drawable.checkbox_on_background);
                    ArrayList<String> arrayList=new ArrayList<>();
                    arrayList.add(memberList.get(holder.getAdapterPosition()).getUsername());
                }
                // Called after both checking and unchecking, so the listener always sees the
                // current contents.
                selectedGroup.setSelectedGroupList(checkMemberList);
            }
        });
    }

    @Override
    public int getItemCount() {
        // A null memberList would throw here. The constructor and setMemberList are the only
        // places that assign it.
        if (!memberList.isEmpty())
            return memberList.size();
        else
            return 0;
    }
    public void setMemberList(GroupMemberModel groupMemberModel, List<GroupMemberModel.UserMsg> memberList){
        // Stores the caller's list itself, so edits the caller makes later change the rows shown
        // here.
        this.memberList=memberList;
        this.groupMemberModel=groupMemberModel;
        notifyDataSetChanged();
    }
    public void setBannedMemberList(List<BannedGroupMemberModel.BannedMemberData> memberList){
        bannedMemberList=memberList;
        // Each banned member's id is appended, so a row shows checked only when its username
        // equals one of these ids. Calling this again appends the ids a second time, and one tap
        // then removes only one copy, so that row stays checked.
        for (BannedGroupMemberModel.BannedMemberData bannedMemberData:memberList){
            checkMemberList.add(bannedMemberData.getId());
        }
        notifyDataSetChanged();
    }
    static class ItemView extends RecyclerView.ViewHolder{
        private ImageView checkStatusImg;
        private ImageView userAvatarImg;
        private TextView userName;
        public ItemView(@NonNull View itemView) {
            super(itemView);
            userAvatarImg=itemView.findViewById(R.id.video_group_user_avatar);
            checkStatusImg=itemView.findViewById(R.id.video_group_check_image);
            userName=itemView.findViewById(R.id.video_group_user_name);
        }
    }

    public interface SelectedGroup{
        void setSelectedGroupList(List<String> selectedGroupList);
    }
}
