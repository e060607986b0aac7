/*
 * Callbacks a sprint screen offers for permission alerts and its activity.
 */
package com.braridex.sprint;

import androidx.fragment.app.FragmentActivity;

public interface SprintHost {
    void showPermissionsAlert(FragmentActivity activity, String message);
    FragmentActivity getFragmentActivity();
}
