// Stand-in for PermissionHelper: with(activity).permissions(...).listener(...).request() checks
// each permission with ContextCompat.checkSelfPermission. If all are held, onGranted is called at
// once; otherwise a headless fragment is added to the activity (which must be a FragmentActivity)
// and asks for the missing ones (the fragment library passes this to
// ActivityCompat.requestPermissions); its onRequestPermissionsResult calls onGranted or onFailed
// and removes the fragment.
package com.leeiidesu.permission;

import android.app.Activity;
import android.content.pm.PackageManager;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.leeiidesu.permission.callback.OnPermissionResultListener;

import java.util.ArrayList;

public class PermissionHelper {
    private final Activity activity;
    private String[] permissions = new String[0];
    private OnPermissionResultListener listener;

    private PermissionHelper(Activity activity) {
        this.activity = activity;
    }

    public static PermissionHelper with(Activity activity) {
        return new PermissionHelper(activity);
    }

    public PermissionHelper permissions(String... permissions) {
        this.permissions = permissions;
        return this;
    }

    public PermissionHelper listener(OnPermissionResultListener listener) {
        this.listener = listener;
        return this;
    }

    public void request() {
        ArrayList<String> missing = new ArrayList<>();
        for (String p : permissions) {
            if (ContextCompat.checkSelfPermission(activity, p) != PackageManager.PERMISSION_GRANTED) {
                missing.add(p);
            }
        }
        if (missing.isEmpty()) {
            if (listener != null) {
                listener.onGranted();
            }
            return;
        }
        RequestFragment fragment = new RequestFragment();
        fragment.listener = listener;
        fragment.asked = missing;
        ((FragmentActivity) activity).getSupportFragmentManager().beginTransaction()
                .add(fragment, "PermissionHelper").commitNow();
        fragment.requestPermissions(missing.toArray(new String[0]), 1);
    }

    /** Headless fragment that receives the result of one request. */
    public static class RequestFragment extends Fragment {
        OnPermissionResultListener listener;
        ArrayList<String> asked = new ArrayList<>();

        /** A cancelled request gives empty arrays: then every asked permission counts as denied. */
        @Override
        public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
            ArrayList<String> denied = new ArrayList<>();
            if (grantResults.length == 0) {
                denied.addAll(asked);
            }
            for (int i = 0; i < grantResults.length; i++) {
                if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                    denied.add(permissions[i]);
                }
            }
            FragmentManager fm = getFragmentManager();
            if (fm != null) {
                fm.beginTransaction().remove(this).commitAllowingStateLoss();
            }
            if (listener == null) {
                return;
            }
            if (denied.isEmpty()) {
                listener.onGranted();
            } else {
                listener.onFailed(denied);
            }
        }
    }
}
