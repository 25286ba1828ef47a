/*
 * Base fragment for the theme pages: it inflates a grid with a hidden failure panel and registers
 * itself as the grid's click and long-click listener, leaving the handlers to subclasses.
 * isExistTheme checks whether a package named after a skin id is present in the theme download
 * directory.
 */
package com.telnono.flashlight.ui.theme;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.LinearLayout;

import com.telnono.flashlight.R;
import com.telnono.flashlight.util.StorageUtils;

import java.io.File;

public abstract class BaseThemeFragment extends Fragment implements AdapterView.OnItemClickListener,
        AdapterView.OnItemLongClickListener {

    protected GridView mGridView;

    protected LinearLayout ivThemeFailure;

    public BaseThemeFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // With no container, no view is created, and mGridView and ivThemeFailure stay null.
        if (container == null) {
            return null;
        }

        View rootView = inflater.inflate(R.layout.fragment_theme, container, false);
        mGridView = (GridView) rootView.findViewById(R.id.gridview_theme);
        ivThemeFailure = (LinearLayout) rootView.findViewById(R.id.theme_failure);
        ivThemeFailure.setVisibility(View.GONE);
        mGridView.setOnItemClickListener(this);
        mGridView.setOnItemLongClickListener(this);
        return rootView;
    }

    protected boolean isExistTheme(String id) {
        // Uses the same path rule that changeDownloaded installs from: the download directory plus
        // the id as the file name.
        File themeFile = new File(StorageUtils.getThemeDownloadDirectory(getActivity()), id + "");
        return themeFile.exists();
    }
}
