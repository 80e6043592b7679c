/*
 * Shows the app's name and installed version name on the info layout. The version is read from the
 * package manager, and an empty string is used when the package lookup fails.
 */
package com.cardinalblue.android.info.ui;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import lab.prada.collage.R;
import lab.prada.collage.util.AppInfo;

/**
 * The info screen: the app's name and version. The host adds it to its back stack, so back closes
 * it.
 */
public class InfoFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View view = inflater.inflate(R.layout.fragment_info, container, false);
        ((TextView) view.findViewById(R.id.info_app_name)).setText(AppInfo.getName());
        // Stays empty if NameNotFoundException is thrown, so the version line is still formatted,
        // with an empty value, and nothing fails.
        String version = "";
        try {
            version = getActivity().getPackageManager()
                    .getPackageInfo(getActivity().getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException ignore) {
        }
        ((TextView) view.findViewById(R.id.info_version)).setText(getString(R.string.info_version, version));
        return view;
    }
}
