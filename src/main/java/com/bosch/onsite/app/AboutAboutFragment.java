/*
 * Builds the about tab from the shared about_page layout. Its text view gets the app name, the
 * installed version name read from the package manager, a blank line and the about text.
 */
package com.bosch.onsite.app;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.bosch.onsite.R;

/**
 * The about tab of AboutActivity: the app's name and version above a short description.
 */
public class AboutAboutFragment extends Fragment {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.about_page, container, false);
		// Stays empty if the lookup fails, so the first line is then the app name followed by a
		// space.
		String version = "";
		try {
			version = getActivity().getPackageManager()
					.getPackageInfo(getActivity().getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			// the running app always finds itself
		}
		((TextView) view.findViewById(R.id.about_text)).setText(getString(R.string.app_name) + " "
				+ version + "\n\n" + getString(R.string.about_about_text));
		return view;
	}
}
