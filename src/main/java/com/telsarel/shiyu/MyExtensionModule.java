/*
 * Rebuilds the chat input's plugin list. It drops the audio call, video call and short-video
 * entries the parent module supplies, then appends this app's own video and voice plugins, which
 * open a member picker in group chats.
 */
package com.telsarel.shiyu;

import android.content.Context;

import io.rong.callkit.AudioPlugin;
import io.rong.callkit.VideoPlugin;
import io.rong.imkit.DefaultExtensionModule;
import io.rong.imkit.plugin.IPluginModule;
import io.rong.imlib.model.Conversation;
import io.rong.sight.SightExtensionModule;

import java.util.List;
import java.util.ListIterator;

public class MyExtensionModule extends DefaultExtensionModule {

    private Context context;

    public MyExtensionModule(Context context) {
        super(context);
        this.context = context;
    }

    @Override
    public List<IPluginModule> getPluginModules(Conversation.ConversationType conversationType) {
        List<IPluginModule> pluginModuleList = super.getPluginModules(conversationType);
        ListIterator<IPluginModule> iterator = pluginModuleList.listIterator();
        // Removal goes through the iterator, so the list can shrink while it is being walked.
        while (iterator.hasNext()) {
            Object obj = iterator.next();
            if (obj instanceof AudioPlugin) {
                iterator.remove();
            }

            if (obj instanceof VideoPlugin) {
                iterator.remove();
            }

            if (obj instanceof SightExtensionModule) {
                iterator.remove();
            }
        }

        //自定义插件放在自定义位置
        pluginModuleList.add(new MyVideoPlugin(context));
        // Both plugins are appended after the loop, because the instanceof checks would match
        // these subclasses and remove them. Video ends up just before voice at the end of the
        // list.
        pluginModuleList.add(new MyVoicePlugin(context));
        return pluginModuleList;
    }
}
