/*
 * Inflates the shared about_page layout and puts the privacy string resource into its text view,
 * the same way the imprint and license tabs fill it.
 */
package com.bosch.onsite.app;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.bosch.onsite.R;

/**
 * The privacy policy tab of AboutActivity: a scrolling text.
 */
public class AboutPrivacyPolicyFragment extends Fragment {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// attachToRoot is false because the fragment manager adds the returned view to container
		// itself.
		View view = inflater.inflate(R.layout.about_page, container, false);
		((TextView) view.findViewById(R.id.about_text)).setText(R.string.about_privacy_text);
		return view;
	}
}
