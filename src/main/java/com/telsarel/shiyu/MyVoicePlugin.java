/*
 * Voice call plugin that mirrors the video one. One-to-one chats fall through to the library's
 * audio call, while group chats open the member picker tagged for an audio group. All other
 * overrides pass through unchanged to the parent.
 */
package com.telsarel.shiyu;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;

import androidx.fragment.app.Fragment;

import com.telsarel.shiyu.ShiYuPage.InvitedGroupPersonPage;

import io.rong.callkit.AudioPlugin;
import io.rong.imkit.RongExtension;

public class MyVoicePlugin extends AudioPlugin {

    /**
     * Starts the picker activity. The intent gets FLAG_ACTIVITY_NEW_TASK because this context is
     * not required to be an activity.
     */
    private Context context;

    public MyVoicePlugin(Context context) {
        this.context = context;
    }

    @Override
    public Drawable obtainDrawable(Context context) {
        return super.obtainDrawable(context);
    }

    @Override
    public String obtainTitle(Context context) {
        return super.obtainTitle(context);
    }

    @Override
    public void onClick(Fragment currentFragment, RongExtension extension) {
        // Types other than "private" and "group" leave the tap without effect.
        String conversationType = extension.getConversationType().getName();

        if (conversationType.equals("private")) {
            super.onClick(currentFragment, extension);
        } else if (conversationType.equals("group")) {

            // The intent is built with the fragment's context but launched through the stored
            // context.
            Intent groupMemberIntent = new Intent(currentFragment.getContext(), InvitedGroupPersonPage.class);
            groupMemberIntent.putExtra("tag", "create_new_audio_group");
            groupMemberIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(groupMemberIntent);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public boolean onRequestPermissionResult(Fragment fragment, RongExtension extension, int requestCode, String[] permissions, int[] grantResults) {
        return super.onRequestPermissionResult(fragment, extension, requestCode, permissions, grantResults);
    }
}
