/*
 * Builds a single-choice dialog for one alert setting, chosen by the arguments: trial times when
 * there are none, otherwise the magnitude, intensity or distance threshold, checked in that order.
 * Tapping a choice only records its index in currentLevelIndex. The positive button hands that
 * index to the host activity through ThresholdAware, while cancel or dismissal changes nothing.
 */
package com.brivitor.earthquakewarning.fragment;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import com.actionbarsherlock.app.SherlockDialogFragment;
import com.brivitor.earthquakewarning.R;
import com.brivitor.earthquakewarning.util.Util;

public class LevelFragment extends SherlockDialogFragment implements DialogInterface.OnClickListener{
	/**
	 * Starts from the stored preference and follows the last tapped item; it stays 0 in the trial
	 * branch until a tap.
	 */
	private int currentLevelIndex;
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		
		// The stored trial count is 1-based and is shifted to a 0-based index. The default 0 gives
		// -1, which checks no item, and pressing OK without a tap then reports 1.
		if (getArguments() == null) {
			builder.setTitle(R.string.trial_times)
			.setSingleChoiceItems(R.array.trial_times, Util.getPref(getActivity()).getInt("PREF_KEY_TRIAL_TIMES", 0) - 1, this)
			.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					((ThresholdAware) getActivity()).setTrialTimes(currentLevelIndex + 1);
				}
			}).setNegativeButton(R.string.cancel, null);
			
		} else if (getArguments().getBoolean("isForMagnitude")) {
			// Daytime and night thresholds live under separate keys with their own defaults:
			// magnitude index 0 by day and 2 at night.
			final boolean isDaytime = getArguments().getBoolean("isDaytime");
			if (isDaytime) {
				currentLevelIndex = Util.getPref(getActivity()).getInt("magnitudeLevel", 0);
			} else {
				currentLevelIndex = Util.getPref(getActivity()).getInt("darkMagnitudeLevel", 2);
			}
			
			builder.setTitle(R.string.magnitude_threshold)
			.setSingleChoiceItems(R.array.magnitude_levels, currentLevelIndex, this)
			.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					((ThresholdAware) getActivity()).setMagnitudeThreshold(currentLevelIndex, isDaytime);
				}
			}).setNegativeButton(R.string.cancel, null);
		} else if (getArguments().getBoolean("isForIntensity")) {
			// Intensity defaults are index 4 by day and 6 at night; isDaytime is passed back
			// together with the index.
			final boolean isDaytime = getArguments().getBoolean("isDaytime");
			if (isDaytime) {
				currentLevelIndex = Util.getPref(getActivity()).getInt("intensityLevel", 4);
			} else {
				currentLevelIndex = Util.getPref(getActivity()).getInt("DarkIntensityLevel", 6);
			}
			builder.setTitle(R.string.intensity_threshold)
			.setSingleChoiceItems(R.array.intensity_levels, currentLevelIndex, this)
			.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					((ThresholdAware) getActivity()).setIntensityThreshold(currentLevelIndex, isDaytime);
				}
			}).setNegativeButton(R.string.cancel, null);
		} else if (getArguments().getBoolean("isForDistance")) {
			// Distance has a single key with no day/night split.
			currentLevelIndex = Util.getPref(getActivity()).getInt("distanceLevel", 0);
			builder.setTitle(R.string.distance_threshold)
			.setSingleChoiceItems(R.array.distance_levels, currentLevelIndex, this)
			.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					((ThresholdAware) getActivity()).setDistanceThreshold(currentLevelIndex);
				}
			}).setNegativeButton(R.string.cancel, null);
		}
		
		// If arguments exist but set none of the flags, no branch runs and the dialog has no title
		// or items.
		return builder.create();
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		// Receives item taps because this object is passed to setSingleChoiceItems; which is the
		// index of the tapped item.
		currentLevelIndex = which;
	}
	
	/**
	 * The host activity must implement this, since every positive button casts getActivity() to
	 * it.
	 */
	public interface ThresholdAware {
		public void setMagnitudeThreshold(int levelIndex, boolean isDaytime);
		public void setIntensityThreshold(int levelIndex, boolean isDaytime);
		public void setDistanceThreshold(int levelIndex);
		public void setTrialTimes(int trialTimes);
	}

}
