/*
 * Entry screen with three choices. Login opens LoginActivity, and Register opens RegisterActivity
 * with the reg action. Both are started through the hosting activity with request code 1000, so
 * that activity's onActivityResult sees the outcome. Later goes straight to MainTabActivity.
 */
package com.brivitor.earthquakewarning.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;
import com.brivitor.earthquakewarning.R;
import com.brivitor.earthquakewarning.activity.LoginActivity;
import com.brivitor.earthquakewarning.activity.MainTabActivity;
import com.brivitor.earthquakewarning.activity.RegisterActivity;

public class LoginLaunchFragment extends SherlockFragment {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		return inflater
				.inflate(R.layout.fragment_login_launch, container, false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		Button login = (Button) getView().findViewById(R.id.button_login);
		login.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// No extras are added, so LoginActivity receives no flag from this screen.
				getActivity().startActivityForResult(
						new Intent(getActivity(), LoginActivity.class), 1000);
			}
		});

		Button regsiter = (Button) getView().findViewById(
				R.id.button_register);
		regsiter.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				getActivity().startActivityForResult(
						new Intent(getActivity(), RegisterActivity.class)
						.putExtra("com.brivitor.earthquakewarning.RegisterActivity.action", "reg"), 1000);
			}
		});

		TextView later = (TextView) getView().findViewById(
				R.id.later);
		later.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				getActivity().startActivity(
						new Intent(getActivity(), MainTabActivity.class));
				// Finishing removes this screen, so Back from the main tabs does not return to it.
				getActivity().finish();
			}
		});
	}
}
