/*
 * Shows a list of phone numbers as rows of a name and a portrait, fetched through the app's
 * Retrofit service in AppConstantContract. Each bind resets the row, tags it with its phone and
 * asks for that phone's user record. The identity string in the reply decides where the name comes
 * from: either the user record itself, or a second lookup by phone for a company or government
 * name, which also sends the stored token. Every callback first checks the row's tag, so a late
 * reply cannot land on a row that now shows another phone. The two model fields are shared by all
 * rows and overwritten by each reply.
 */
package com.telsarel.shiyu.ShiYuAdapter;

import android.content.Context;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.annotation.NonNull;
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

/**
 * Each item is a phone number. Each bind clears the row's name and portrait, requests the user by
 * that phone and fills them only when a reply arrives.
 */
public class MessageUnreadAdapter2 extends HelperRecyclerViewAdapter<String>{

    /**
     * Shared by every row. Each bind and each user reply overwrite it, so it only holds the latest
     * value, and it is read only within the callback that just set it.
     */
    private UserModel userModel;
    private Context context;
    /**
     * Also shared by all rows. Each company or government lookup replaces it, once when the
     * request starts and again when its reply arrives.
     */
    private GovernmentAndCompanyInfoModel governmentAndCompanyInfoModel;
    /**
     * Read once at construction from the default SharedPreferences key "token", or empty if that
     * key is absent. A token saved later is not seen by this adapter. It is sent only with the
     * company and government lookups.
     */
    private String token;

    public MessageUnreadAdapter2(Context context, int... layoutResIds) {
        super(context, layoutResIds);
        this.context = context;
        token = PreferenceManager.getDefaultSharedPreferences(context).getString("token","");
    }

    /**
     * Binding only starts requests. The callbacks write into the captured viewHolder while it
     * still shows this phone, and any identity not handled below leaves the row blank.
     */
    @Override
    protected void HelperBindData(@NonNull HelperRecyclerViewHolder viewHolder, int position, String item) {
        // The tag records which phone this possibly recycled view shows now, and every callback
        // compares its own phone with it. Example: a view bound to A is rebound to B before A's
        // reply arrives, so the tag reads B and A's reply is dropped.
        viewHolder.itemView.setTag(item);
        // Resetting the name and avatar clears the previous phone's values. Without this they
        // would stay visible until the reply, or for good if the reply fails or the identity has
        // no branch below.
        viewHolder.setText(R.id.chat_blacklist_name,"");
        ((ImageView) viewHolder.itemView.findViewById(R.id.chat_blacklist_item_img)).setImageResource(R.drawable.default_avatar);
        userModel = new UserModel();
        AppConstantContract.appInterfaceService.getUserInfoByPhone(item).enqueue(new Callback<UserModel>() {
            @Override
            public void onResponse(Call<UserModel> call, Response<UserModel> response) {
                // Stale reply, because the view has moved on to another phone.
                if (!item.equals(viewHolder.itemView.getTag())) {
                    return;
                }
                // The toast alone does not stop the handler. Retrofit's body() is null for an
                // unsuccessful response, so the null check below ends it.
                if (!response.isSuccessful()) {
                    Toast.makeText(context,"网络不顺畅，请稍后再试！",Toast.LENGTH_SHORT).show();
                }
                userModel = response.body();
                if (userModel != null) {
                    // Only code 200 fills the row. getData() and its identity are then
                    // dereferenced without checks, so they must be non-null.
                    if (userModel.getCode() == 200) {
                        // Identity "0": the name is the nickname, and both name and portrait come
                        // straight from the user record.
                        if (userModel.getData().getIdentity().equals("0")) {
                            viewHolder.setText(R.id.chat_blacklist_name,userModel.getData().getNickname());
                            // Picasso loads the portrait URL asynchronously, so the default avatar
                            // set at bind stays until the image arrives.
                            Picasso.get()
                                    .load(userModel.getData().getPortrait())
                                    .into((ImageView) viewHolder.itemView.findViewById(R.id.chat_blacklist_item_img));
                        } else if (userModel.getData().getIdentity().equals("0,1")) {
                            // Identity "0,1": name and portrait come from a second request by the
                            // same phone. Its callback checks the tag again, because the view may
                            // be rebound between the two replies.
                            governmentAndCompanyInfoModel = new GovernmentAndCompanyInfoModel();
                            AppConstantContract.appInterfaceService.getCompanyNameByPhone(token,item)
                                    .enqueue(new Callback<GovernmentAndCompanyInfoModel>() {
                                        @Override
                                        public void onResponse(Call<GovernmentAndCompanyInfoModel> call, Response<GovernmentAndCompanyInfoModel> response) {
                                            if (!item.equals(viewHolder.itemView.getTag())) {
                                                return;
                                            }
                                            // As with the first reply, an unsuccessful response
                                            // only toasts; its null body then skips the update.
                                            if (!response.isSuccessful()) {
                                                Toast.makeText(context,"网络不顺畅，请稍后再试！",Toast.LENGTH_SHORT).show();
                                            }
                                            governmentAndCompanyInfoModel = response.body();
                                            if (governmentAndCompanyInfoModel != null) {
                                                if (governmentAndCompanyInfoModel.getCode() == 200) {
                                                    viewHolder.setText(R.id.chat_blacklist_name,governmentAndCompanyInfoModel.getData().getName());
                                                    Picasso.get()
                                                            .load(governmentAndCompanyInfoModel.getData().getPortrait())
                                                            .into((ImageView) viewHolder.itemView.findViewById(R.id.chat_blacklist_item_img));
                                                }
                                            }
                                        }

                                        // Failures of this second lookup are ignored as well,
                                        // leaving the cleared name and the default avatar.
                                        @Override
                                        public void onFailure(Call<GovernmentAndCompanyInfoModel> call, Throwable t) {

                                        }
                                    });
                        } else {
                            // For every other identity with aliveIdentity "1", the name comes from
                            // the user record: street for "0,2" and government for "0,3". Any
                            // other identity leaves the row blank. When aliveIdentity is not "1",
                            // a government lookup by phone supplies both name and portrait.
                            if (userModel.getData().getAliveIdentity().equals("1")) {
                                if (userModel.getData().getIdentity().equals("0,2")) {
                                    viewHolder.setText(R.id.chat_blacklist_name,userModel.getData().getStreet());
                                    Picasso.get()
                                            .load(userModel.getData().getPortrait())
                                            .into((ImageView) viewHolder.itemView.findViewById(R.id.chat_blacklist_item_img));
                                } else if (userModel.getData().getIdentity().equals("0,3")) {
                                    viewHolder.setText(R.id.chat_blacklist_name,userModel.getData().getGovernment());
                                    Picasso.get()
                                            .load(userModel.getData().getPortrait())
                                            .into((ImageView) viewHolder.itemView.findViewById(R.id.chat_blacklist_item_img));
                                }
                            } else {
                                // Same flow as the company lookup, but against the government
                                // endpoint, with the same stale-row and code-200 checks.
                                governmentAndCompanyInfoModel = new GovernmentAndCompanyInfoModel();
                                AppConstantContract.appInterfaceService.getGovernmentNameByPhone(token,item)
                                        .enqueue(new Callback<GovernmentAndCompanyInfoModel>() {
                                            @Override
                                            public void onResponse(Call<GovernmentAndCompanyInfoModel> call, Response<GovernmentAndCompanyInfoModel> response) {
                                                if (!item.equals(viewHolder.itemView.getTag())) {
                                                    return;
                                                }
                                                if (!response.isSuccessful()) {
                                                    Toast.makeText(context,"网络不顺畅，请稍后再试！",Toast.LENGTH_SHORT).show();
                                                }
                                                governmentAndCompanyInfoModel = response.body();
                                                if (governmentAndCompanyInfoModel != null) {
                                                    if (governmentAndCompanyInfoModel.getCode() == 200) {
                                                        viewHolder.setText(R.id.chat_blacklist_name,governmentAndCompanyInfoModel.getData().getName());
                                                        Picasso.get()
                                                                .load(governmentAndCompanyInfoModel.getData().getPortrait())
                                                                .into((ImageView) viewHolder.itemView.findViewById(R.id.chat_blacklist_item_img));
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

            // Network failures are ignored, so the row stays blank.
            @Override
            public void onFailure(Call<UserModel> call, Throwable t) {

            }
        });
    }
}
