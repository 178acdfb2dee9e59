/*
 * Confirm opens the app's settings with startActivity, so, unlike EasyPermissions, the fragment
 * gets no onActivityResult on return.
 */
package pub.devrel.easypermissions;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;
import android.support.v4.app.Fragment;

/**
 * Small replacement for EasyPermissions' AppSettingsDialog (see EasyPermissions): a dialog whose
 * confirm opens this app's page in the system settings.
 */
public class AppSettingsDialog {

    private final Fragment host;

    private AppSettingsDialog(Fragment host) {
        this.host = host;
    }

    public void show() {
        new AlertDialog.Builder(host.getContext())
                .setTitle("需要权限")
                .setMessage("请在设置中打开应用所需的权限")
                .setNegativeButton(android.R.string.cancel, null)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        host.startActivity(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                                Uri.fromParts("package", host.getContext().getPackageName(), null)));
                    }
                })
                .show();
    }

    public static class Builder {
        private final Fragment host;

        public Builder(Fragment host) {
            this.host = host;
        }

        public AppSettingsDialog build() {
            return new AppSettingsDialog(host);
        }
    }
}
