/*
 * Backs the online skin grid and tracks running downloads. futureMap holds one Future per
 * download, keyed by skin id, and ItemThemeOnlineView refuses new downloads once it has three.
 * Each download reports to a SkinHandler, which writes the total length or the progress into the
 * Skin and calls downloadProgressItem. That method finishes a completed download or resets a
 * failed one, then refreshes the grid.
 */
package com.telnono.flashlight.ui.theme;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Toast;

import com.telnono.flashlight.R;
import com.telnono.flashlight.model.MessageType;
import com.telnono.flashlight.model.Skin;
import com.telnono.flashlight.util.StorageUtils;
import com.telnono.flashlight.util.TorchDAO;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.Future;

public class OnlineThemeGridAdapter extends BaseThemeAdapter<Skin, ThemeItemHolder> {
    HashMap<Integer, Future> futureMap = new HashMap<Integer, Future>();

    public OnlineThemeGridAdapter(Context context, List<Skin> objects) {
        super(context, R.layout.item_theme_online, objects);
    }

    @Override
    protected ThemeItemHolder createHolder() {
        return new ThemeItemHolder();
    }

    @Override
    protected void initHolder(int position, View v, ThemeItemHolder holder) {
        holder.itemThemeView = (ItemThemeOnlineView) v;
    }

    @Override
    protected void initParamsHolder(int position, ThemeItemHolder holder, Skin item) {
        ItemThemeOnlineView t = (ItemThemeOnlineView) holder.itemThemeView;
        // The skin id tag lets ItemThemeOnlineView.showProgressBar tell whether this recycled bar
        // still belongs to the skin.
        t.barDownLoad.setTag(item.id);
    }

    @Override
    protected void bundleValue(int position, ThemeItemHolder holder, Skin item) {
        holder.itemThemeView.bind(options, this, item);
    }

    public void downloadProgressItem(Skin skin) {
        // Completion means progress equals total length, for example 204800 of 204800 bytes. The
        // skin then becomes unused, its url points to the local file, a database row is added and
        // ThemeLocalFragment gets message 1 with the skin.
        if (skin.skinSize == skin.progress) {
            skin.status = BaseItemThemeView.THEME_NOUSED;
            skin.isDownloading = false;
            futureMap.remove(skin.id);
            skin.url = new File(StorageUtils.getThemeDownloadDirectory(getContext()), "" + skin.id).toString();

            TorchDAO torchDAO = new TorchDAO(getContext().getApplicationContext());
            torchDAO.insertSkin(skin);
            Message msg = new Message();
            msg.what = 1;
            msg.obj = skin;
            ThemeLocalFragment.handler.sendMessage(msg);
        } else if (skin.progress == -1) {
            skin.status = BaseItemThemeView.THEME_DOWNLOD;
            skin.status = BaseItemThemeView.THEME_DOWNLOD;
            futureMap.remove(skin.id);
        }
        notifyDataSetChanged();
    }

    public class SkinHandler extends Handler {
        Skin skin;

        public SkinHandler(Skin skin) {
            this.skin = skin;
        }

        public void handleMessage(Message msg) {
            // Any message type other than total length or progress is treated as a network
            // failure.
            if (msg != null) {
                int pro = -1;
                switch (msg.what) {
                    case MessageType.MESSAGE_TYPE_DOWNLOAD_TOTAL_LENGTH:
                        pro = (Integer) msg.obj;
                        skin.skinSize = pro;

                        downloadProgressItem(skin);

                        break;
                    case MessageType.MESSAGE_TYPE_DOWNLOAD_PROGRESS:
                        pro = (Integer) msg.obj;
                        skin.progress = pro;

                        downloadProgressItem(skin);
                        break;
                    default:
                        Toast.makeText(getContext(), "网络不可用", Toast.LENGTH_SHORT).show();
                        pro = -1;
                        skin.status = BaseItemThemeView.THEME_NOUSED;
                        skin.isDownloading = false;
                        skin.progress = pro;

                        downloadProgressItem(skin);
                        break;
                }
            }
        }
    }
}
