package com.telsarel.shiyu.ShiYuAdapter;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import com.telsarel.shiyu.ShiYuFragment.MessageReadFragment;
import com.telsarel.shiyu.ShiYuFragment.MessageUnreadFragment;

import java.util.ArrayList;

public class MessageReadUnReadViewPageAdapter extends FragmentStatePagerAdapter {
    private MessageReadFragment messageReadFragment;
    private MessageUnreadFragment messageUnreadFragment;

    public MessageReadUnReadViewPageAdapter(@NonNull FragmentManager fm, int behavior, ArrayList<String> readMessageList, ArrayList<String> unreadMessageList, String messageID) {
        super(fm, behavior);
        messageReadFragment = MessageReadFragment.newInstance(readMessageList);
        messageUnreadFragment = MessageUnreadFragment.newInstance(messageID, unreadMessageList);
    }

    @NonNull
    @Override
    public Fragment getItem(int position) {
        if (position == 0) {
            return messageReadFragment;
        } else if (position == 1) {
            return messageUnreadFragment;
        }
        return messageReadFragment;
    }

    @Override
    public int getCount() {
        return 2;
    }

    @Nullable
    @Override
    public CharSequence getPageTitle(int position) {
        if (position == 0) {
            return "已读";
        } else if (position == 1) {
            return "未读";
        }
        return "已读";
    }
}
