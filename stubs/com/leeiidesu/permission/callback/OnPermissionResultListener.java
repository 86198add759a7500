// Stand-in for PermissionHelper: the outcome of one permission request.
package com.leeiidesu.permission.callback;

import java.util.ArrayList;

public interface OnPermissionResultListener {
    /** Every asked permission is held. */
    void onGranted();

    /** At least one was refused; deniedPermissions lists those. */
    void onFailed(ArrayList<String> deniedPermissions);
}
