/*
 * Shared adapter for the theme grids, and the IChangeThemeListener for their item views. It builds
 * one set of image-loading options: the default drawable while loading, for an empty URI and on
 * failure, memory and disk caching, and RGB_565. changeItem redraws one visible cell in place,
 * while changeTheme rewrites statuses across the whole list and refreshes the grid. setGridview
 * must be called before changeItem.
 */
package com.telnono.flashlight.ui.theme;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.GridView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.telnono.flashlight.R;
import com.telnono.flashlight.model.Skin;
import com.telnono.flashlight.util.L;

import java.util.List;

public abstract class BaseThemeAdapter<T, H> extends BaseArrayAdapter<T, H>
        implements IChangeThemeListener {
    protected GridView mGridView;

    protected DisplayImageOptions options;

    public BaseThemeAdapter(Context context, int resource, List<T> objects) {
        super(context, resource, objects);
        options = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.drawable.ic_theme_default)
                .showImageForEmptyUri(R.drawable.ic_theme_default)
                .showImageOnFail(R.drawable.ic_theme_default)
                .cacheInMemory(true)
                .cacheOnDisc(true)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .build();
    }

    public void setGridview(GridView gridView) {
        mGridView = gridView;
    }

    /**
     * Maps an adapter position to its on-screen child. For example, with first visible position 6
     * and 4 children the range is 6–9, so position 8 returns child 2 and position 10 returns null.
     */
    protected View getGridviewItem(int position) {
        int firstListItemPosition = mGridView.getFirstVisiblePosition();
        int lastListItemPosition = firstListItemPosition + mGridView.getChildCount() - 1;
        if (position < firstListItemPosition || position > lastListItemPosition) {
            return null;
        } else {
            final int childIndex = position - firstListItemPosition;
            return mGridView.getChildAt(childIndex);
        }
    }

    @Override
    public void changeItem(Skin skin) {
        L.e("lishm", "changeItem");
        BaseItemThemeView themeThumbView = (BaseItemThemeView) getGridviewItem(skin.itemPoistionId);
        // Cells that are not visible are skipped; they show the new status when the adapter next
        // binds them.
        if (themeThumbView != null) {
            themeThumbView.updateBind(skin);
        }
    }

    @Override
    public void changeTheme(Skin skinModel) {
        // Requires the adapter's items to be Skin objects.
        List<Skin> list = (List<Skin>) getObjects();
        // The chosen id becomes THEME_USED and any other skin marked used drops to THEME_NOUSED;
        // other statuses, such as downloading, are left unchanged.
        for (Skin skin : list) {
            if (skinModel.id == skin.id) {
                skin.status = BaseItemThemeView.THEME_USED;
            } else {
                if (skin.status == BaseItemThemeView.THEME_USED) {
                    skin.status = BaseItemThemeView.THEME_NOUSED;
                }
            }
        }
       notifyDataSetChanged();
    }

    @Override
    public void downloadProgressItem(Skin skin) {
    }
}
