/*
 * Stands in for a details screen until the listed runtime permissions are held, showing a
 * rationale and one button. The button requests the permissions with code 34556 when
 * PermissionUtils says they can still be requested, and otherwise opens this app's system settings
 * page. Both onResume and the request result check the permissions and call
 * proceedAfterPermission, which either relaunches the stored intent and finishes the host, or
 * swaps in the source's details fragment. showPermissionRequired packs the arguments that onCreate
 * reads back.
 */
package com.torrofen.printhand.ui;

import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import com.torrofen.printhand.ui.phone.ActivityDetails;
import com.torrofen.printhand.ui.phone.ActivityPrinterDetails;

import com.happy2print.premium.R;

import util.PermissionUtils;

public class FragmentDetailsPermissionRequired extends Fragment {

    private String[] permissions;
    private int rationale;
    /**
     * Holds whether the permissions can be requested, not whether they are held; it picks the
     * button's label and action.
     */
    private boolean permissionsGranted = true;
    private Bundle oldBundle = null;
    private Intent oldIntent = null;
    private String sourceType;
    private Button actionButton;
    private TextView rationaleView;
    /**
     * Set before moving on, so whichever of onResume and the request callback comes second does
     * nothing.
     */
    private boolean proceeded = false;

    private void updatePermissionState() {
        this.permissionsGranted = PermissionUtils.canRequestPermissions(this, permissions);
        if (this.actionButton != null) {
            this.actionButton.setText(this.permissionsGranted ? R.string.grant_permission : R.string.open_settings);
        }
    }

    private void proceedAfterPermission() {
        if (this.proceeded) {
            return;
        }
        if (this.oldIntent != null) {
            this.proceeded = true;
            // The stored intent is relaunched only when it resolves to an activity of this
            // package; the host finishes either way.
            if (resolvesToOwnActivity(this.oldIntent)) {
                Intent next = new Intent(this.oldIntent);
                // The copy drops all four URI grant flags, so the relaunch grants no URI
                // permissions through them.
                next.setFlags(next.getFlags() & ~(Intent.FLAG_GRANT_READ_URI_PERMISSION
                        | Intent.FLAG_GRANT_WRITE_URI_PERMISSION
                        | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION
                        | Intent.FLAG_GRANT_PREFIX_URI_PERMISSION));
                startActivity(next);
            }
            getActivity().finish();
        } else if (isAdded()) {
            this.proceeded = true;
            FragmentTransaction ft = getFragmentManager().beginTransaction();
            // The replacement depends on the host class; for any other host the transaction
            // commits with no change.
            if (getActivity() instanceof ActivityDetails) {
                ft.replace(R.id.details_content, fromOldBundle(this.oldBundle, this.sourceType));
            } else if (getActivity() instanceof ActivityPrinterDetails) {
                ft.replace(R.id.details_content, PrinterDetailsFragment.newInstance2(this.sourceType, false));
            }
            // Allows committing after the host's state has been saved instead of throwing.
            ft.commitAllowingStateLoss();
        }
    }

    /**
     * The source's details fragment, with the arguments it had before, when there were any.
     */
    private static Fragment fromOldBundle(Bundle oldBundle, String sourceType) {
        SourceFragment fragment = SourceFragment.newInstance(sourceType, false);
        if (oldBundle != null) {
            // Old arguments are copied over the new instance's, so keys present in both take the
            // old values.
            fragment.getArguments().putAll(oldBundle);
        }
        return fragment;
    }

    private boolean resolvesToOwnActivity(Intent intent) {
        ComponentName component = intent.resolveActivity(getActivity().getPackageManager());
        // False when no activity resolves the intent.
        return component != null && getActivity().getPackageName().equals(component.getPackageName());
    }

    public static void showPermissionRequired(FragmentManager fragmentManager, int containerId, String[] permissions, int rationale, String sourceType, Bundle oldBundle, Intent oldIntent) {
        Bundle arguments = new Bundle();
        arguments.putString("type", "permission_denied");
        arguments.putStringArray("permissions", permissions);
        arguments.putInt("rationale", rationale);
        arguments.putParcelable("old_bundle", oldBundle);
        // These keys must match those read back in onCreate.
        arguments.putParcelable("old_intent", oldIntent);
        arguments.putString("source_type", sourceType);

        FragmentDetailsPermissionRequired fragmentDetailsPermissionRequired = new FragmentDetailsPermissionRequired();
        fragmentDetailsPermissionRequired.setArguments(arguments);

        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.replace(containerId, fragmentDetailsPermissionRequired);
        fragmentTransaction.commitAllowingStateLoss();
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        if (getArguments() != null) {
            this.permissions = getArguments().getStringArray("permissions");
            // Missing values fall back to -1 for the rationale and an empty string for the source
            // type.
            this.rationale = getArguments().getInt("rationale", -1);
            this.oldBundle = (Bundle) getArguments().getParcelable("old_bundle");
            this.oldIntent = (Intent) getArguments().getParcelable("old_intent");
            this.sourceType = getArguments().getString("source_type", "");
        }
    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        View inflate = layoutInflater.inflate(R.layout.fragment_permission_required, viewGroup, false);
        this.actionButton = (Button) inflate.findViewById(R.id.permission_button);
        this.rationaleView = (TextView) inflate.findViewById(R.id.permission_rationale);

        return inflate;
    }

    @Override
    public void onRequestPermissionsResult(int i, String[] strings, int[] iArr) {
        // Results for other request codes are ignored; a refusal refreshes the button, which may
        // now lead to settings.
        if (i == 34556) {
            if (PermissionUtils.hasPermissions(requireContext(), strings)) {
                proceedAfterPermission();
            } else {
                updatePermissionState();
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Also catches permissions granted on the settings page while this fragment was paused.
        if (PermissionUtils.hasPermissions(requireContext(), this.permissions)) {
            proceedAfterPermission();
        }
    }

    @Override
    public void onViewCreated(View view, Bundle bundle) {
        super.onViewCreated(view, bundle);
        // The rationale is used as a string resource id.
        this.rationaleView.setText(this.rationale);
        this.actionButton.setOnClickListener(new View.OnClickListener() {  
            @Override
            public void onClick(View view) {
                if (FragmentDetailsPermissionRequired.this.permissionsGranted) {
                    FragmentDetailsPermissionRequired fragmentDetailsPermissionRequired = FragmentDetailsPermissionRequired.this;
                    fragmentDetailsPermissionRequired.requestPermissions(fragmentDetailsPermissionRequired.permissions, 34556);
                    return;
                }
                FragmentDetailsPermissionRequired.this.startActivity(new Intent("android.settings.APPLICATION_DETAILS_SETTINGS", Uri.fromParts("package", FragmentDetailsPermissionRequired.this.getActivity().getPackageName(),null)));

            }
        });
        // Runs after the button is found, so its label is set on first display.
        updatePermissionState();
    }
}
