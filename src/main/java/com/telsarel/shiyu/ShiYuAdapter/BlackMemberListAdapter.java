/*
 * Binds each group-blacklist record to a row. It resets the row, wires a button that asks the
 * server to delete the member from the group blacklist, and fills in the name and portrait through
 * chained lookups. A user lookup by the record's user id runs first. Its identity field decides
 * whether the reply's own fields are shown or whether a second company or government lookup
 * supplies the name and portrait. The row's tag holds the bound user id, and every lookup reply
 * checks it so a recycled row keeps only its current member's data; the token is read once from
 * default shared preferences at construction.
 */
package com.telsarel.shiyu.ShiYuAdapter;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.preference.PreferenceManager;

import com.google.gson.JsonObject;
import com.telsarel.shiyu.AppConstantContract;
import com.telsarel.shiyu.R;
import com.telsarel.shiyu.ShiYuModel.GovernmentAndCompanyInfoModel;
import com.telsarel.shiyu.ShiYuModel.GroupBlacklistModeByPage;
import com.telsarel.shiyu.ShiYuModel.UserModel;
import com.squareup.picasso.Picasso;
import com.zhouyou.recyclerview.adapter.HelperRecyclerViewAdapter;
import com.zhouyou.recyclerview.adapter.HelperRecyclerViewHolder;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class BlackMemberListAdapter extends HelperRecyclerViewAdapter<GroupBlacklistModeByPage.Record> {

    private Context context;
    /**
     * One instance per adapter, not per row: every user lookup reply, from any row, overwrites it
     * before it is read, so it only ever holds the latest reply.
     */
    private UserModel userModel;
    /**
     * Read once at construction, so a token saved to preferences later is not seen by this
     * adapter; an absent key gives an empty string. It goes with the delete, company and
     * government requests but not with the user lookup.
     */
    private String token;
    /**
     * Shared across rows the same way as userModel; each company or government reply replaces it.
     */
    private GovernmentAndCompanyInfoModel governmentAndCompanyInfoModel;

    /**
     * Reassigned to the current row's view on each bind, so after several binds it points at the
     * last row bound; the click handler works on its own clicked view instead.
     */
    private TextView removeBlacklistText;

    public BlackMemberListAdapter(Context context, int... layoutIds) {
        super(context, layoutIds);
        this.context = context;
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        token = sharedPreferences.getString("token","");
    }

    @Override
    protected void HelperBindData(HelperRecyclerViewHolder viewHolder, int position, GroupBlacklistModeByPage.Record item) {
        removeBlacklistText = viewHolder.itemView.findViewById(R.id.black_name_member_text);
        // A reused row may still show an earlier member's removal, name and portrait; a lookup's
        // reply for a member the row no longer shows is dropped.
        removeBlacklistText.setText("移除");
        removeBlacklistText.setEnabled(true);
        // The tag holds the user id this row currently shows, and every lookup reply below
        // compares against it. For example, a row bound to user A and then rebound to B drops A's
        // late reply, because the tag is now B.
        viewHolder.itemView.setTag(item.getUserId());
        viewHolder.setText(R.id.chat_blacklist_name,"");
        ((ImageView) viewHolder.itemView.findViewById(R.id.chat_blacklist_item_img)).setImageResource(R.drawable.default_avatar);
        removeBlacklistText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // One tap sends the delete with the token, the record's group id and its user id;
                // the record itself stays in the adapter's data, so the row remains listed.
                AppConstantContract.appInterfaceService.deleteGroupBlacklist(token,item.getGroupId(),item.getUserId()).enqueue(new Callback<JsonObject>() {
                    @Override
                    public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                        // For a non-2xx reply Retrofit's body() is null, so only this toast shows
                        // and the success branch below is skipped.
                        if (!response.isSuccessful()){
                            Toast.makeText(context,"网络不顺畅，请稍后再试！",Toast.LENGTH_SHORT).show();
                        }
                        // Success is judged by the JSON "code" field being 200, not only by the
                        // HTTP status.
                        if (response.body() != null && response.body().get("code").getAsInt() == 200){
                            Toast.makeText(context,"移除成功！",Toast.LENGTH_SHORT).show();
                            // The label changes and the clicked view is disabled so the same row
                            // cannot send the delete again; the next bind of this holder resets
                            // both.
                            viewHolder.setText(R.id.black_name_member_text,"移除成功");
                            v.setEnabled(false);
                        }
                    }

                    // A transport failure shows nothing and leaves the button enabled, so the tap
                    // can be repeated.
                    @Override
                    public void onFailure(Call<JsonObject> call, Throwable t) {

                    }
                });
            }
        });
        userModel = new UserModel();
        // The name stays blank and the avatar default until this reply arrives, and they stay that
        // way if the request fails or the code is not 200.
        AppConstantContract.appInterfaceService.getUserInfoByPhone(item.getUserId()).enqueue(new Callback<UserModel>() {
            @Override
            public void onResponse(Call<UserModel> call, Response<UserModel> response) {
                if (!item.getUserId().equals(viewHolder.itemView.getTag())){
                    return;
                }
                if (!response.isSuccessful()){
                    Toast.makeText(context,"网络不顺畅，请稍后再试！",Toast.LENGTH_SHORT).show();
                }
                userModel = response.body();
                if (userModel != null && userModel.getCode() == 200){
                    // The reply's identity string picks the display; exactly "0" shows the user's
                    // own nickname and portrait with no further request.
                    if (userModel.getData().getIdentity().equals("0")){
                        viewHolder.setText(R.id.chat_blacklist_name,userModel.getData().getNickname());
                        Picasso.get().load(userModel.getData().getPortrait()).into((ImageView) viewHolder.itemView.findViewById(R.id.chat_blacklist_item_img));
                    }else if (userModel.getData().getIdentity().equals("0,1")){
                        governmentAndCompanyInfoModel = new GovernmentAndCompanyInfoModel();
                        // This needs a second round trip, so the row is filled only after both
                        // replies arrive.
                        AppConstantContract.appInterfaceService.getCompanyNameByPhone(token,item.getUserId()).enqueue(new Callback<GovernmentAndCompanyInfoModel>() {
                            @Override
                            public void onResponse(Call<GovernmentAndCompanyInfoModel> call, Response<GovernmentAndCompanyInfoModel> response) {
                                // The row may be rebound during either request, so the tag is
                                // checked again before writing.
                                if (!item.getUserId().equals(viewHolder.itemView.getTag())){
                                    return;
                                }
                                if (!response.isSuccessful()){
                                    Toast.makeText(context,"网络不顺畅，请稍后再试！",Toast.LENGTH_SHORT).show();
                                }
                                governmentAndCompanyInfoModel = response.body();
                                if (governmentAndCompanyInfoModel != null && governmentAndCompanyInfoModel.getCode() == 200){
                                    viewHolder.setText(R.id.chat_blacklist_name,governmentAndCompanyInfoModel.getData().getName());
                                    Picasso.get().load(governmentAndCompanyInfoModel.getData().getPortrait()).into((ImageView) viewHolder.itemView.findViewById(R.id.chat_blacklist_item_img));
                                }
                            }

                            @Override
                            public void onFailure(Call<GovernmentAndCompanyInfoModel> call, Throwable t) {

                            }
                        });
                    }else {
                        // For identities other than "0" and "0,1", aliveIdentity decides: "1"
                        // builds the label from the user reply's own fields, and anything else
                        // asks for a government name.
                        if (userModel.getData().getAliveIdentity().equals("1")){
                            if (userModel.getData().getIdentity().equals("0,2")){
                                // The parts are joined with no separator; for example, area "A",
                                // street "B" and nickname "C" give "ABC".
                                viewHolder.setText(R.id.chat_blacklist_name,userModel.getData().getArea() + userModel.getData().getStreet() + userModel.getData().getNickname());
                                Picasso.get().load(userModel.getData().getPortrait()).into((ImageView) viewHolder.itemView.findViewById(R.id.chat_blacklist_item_img));
                            }else if (userModel.getData().getIdentity().equals("0,3")){
                                viewHolder.setText(R.id.chat_blacklist_name,userModel.getData().getGovernment() + userModel.getData().getSpecificGovernment() + userModel.getData().getDepartment() + userModel.getData().getProfession() + userModel.getData().getNickname() );
                                Picasso.get().load(userModel.getData().getPortrait()).into((ImageView) viewHolder.itemView.findViewById(R.id.chat_blacklist_item_img));
                            }

                        }else {
                            governmentAndCompanyInfoModel = new GovernmentAndCompanyInfoModel();
                            // The tag check, toast and code test work as in the company lookup;
                            // only the endpoint differs.
                            AppConstantContract.appInterfaceService.getGovernmentNameByPhone(token,item.getUserId()).enqueue(new Callback<GovernmentAndCompanyInfoModel>() {
                                @Override
                                public void onResponse(Call<GovernmentAndCompanyInfoModel> call, Response<GovernmentAndCompanyInfoModel> response) {
                                    if (!item.getUserId().equals(viewHolder.itemView.getTag())){
                                        return;
                                    }
                                    if (!response.isSuccessful()){
                                        Toast.makeText(context,"网络不顺畅，请稍后再试！",Toast.LENGTH_SHORT).show();
                                    }
                                    governmentAndCompanyInfoModel = response.body();
                                    if (governmentAndCompanyInfoModel != null && governmentAndCompanyInfoModel.getCode() == 200){
                                        viewHolder.setText(R.id.chat_blacklist_name,governmentAndCompanyInfoModel.getData().getName());
                                        Picasso.get().load(governmentAndCompanyInfoModel.getData().getPortrait()).into((ImageView) viewHolder.itemView.findViewById(R.id.chat_blacklist_item_img));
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

            // As with the nested lookups, a failed request leaves the reset name and default
            // avatar in place.
            @Override
            public void onFailure(Call<UserModel> call, Throwable t) {

            }
        });
    }
}
