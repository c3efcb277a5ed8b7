/*
 * Collects a network printer entry by hand and hands it back to the caller as a PrinterItem. Views
 * are looked up through lazy holders that resolve on first use, because findViewById can only find
 * them after onCreate sets the content view. The three field watchers and all six protocol click
 * handlers lead into updateSubmitButton, which enables submit only when the form is complete. Each
 * protocol click checks its own button, unchecks the other five, enables or disables the port and
 * queue fields and fills in defaults. Submit reads the fields, builds an endpoint only for the
 * checked protocol and finishes with a bundle that NetworkPrinterCreatorContract.parseResult reads
 * back.
 */
package com.torrofen.printhand;

import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.text.StringsKt;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.activity.result.contract.ActivityResultContract;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.ViewCompat;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.shape.ShapeAppearanceModel;
import com.google.android.material.textfield.TextInputLayout;

import bjnp.Bjnp.BjnpEndpoint;
import discovery.PrinterLoader.PrinterItem;
import ipp.Ipp.IppEndpoint;
import lpd.Lpd.LpdEndpoint;
import raw.Raw.RawEndpoint;
import wprt.Wprt.WprtEndpoint;

/**
 * Form for adding a network printer by hand: name, address and one of six protocol buttons that
 * exclude each other. The entry goes back as a PrinterItem through
 * NetworkPrinterCreatorContract.
 */
public final class NetworkPrinterCreatorActivity extends BaseActivity {
    /**
     * Each holder runs its find method on the first getValue and then caches the view for the
     * activity's lifetime, so none may be read before setContentView in onCreate.
     */
    private final Lazy<TextInputLayout> primaryInputLayout;
    private final Lazy<TextInputLayout> addressInputLayout;
    private final Lazy<MaterialButton> jetDirectButton;
    private final Lazy<MaterialButton> lpdButton;
    private final Lazy<MaterialButton> ippButton;
    private final Lazy<MaterialButton> port8611Button;
    private final Lazy<MaterialButton> httpButton;
    private final Lazy<Button> submitButton;
    private final Lazy<TextInputLayout> portInputLayout;
    private final Lazy<TextInputLayout> queueInputLayout;
    private final Lazy<MaterialButton> starMicronicsButton;

    public NetworkPrinterCreatorActivity() {
        super();

        // Only the lookups are wrapped here; no view is touched, since the activity has no content
        // view until onCreate runs.
        this.primaryInputLayout = LazyKt.lazy(() -> this.findPrimaryInputLayout());
        this.addressInputLayout = LazyKt.lazy(() -> this.findAddressInputLayout());
        this.jetDirectButton = LazyKt.lazy(() -> this.findJetDirectButton());
        this.lpdButton = LazyKt.lazy(() -> this.findLpdButton());
        this.ippButton = LazyKt.lazy(() -> this.findIppButton());
        this.port8611Button = LazyKt.lazy(() -> this.findPort8611Button());
        this.httpButton = LazyKt.lazy(() -> this.findHttpButton());
        this.starMicronicsButton = LazyKt.lazy(() -> this.findStarMicronicsButton());
        this.portInputLayout = LazyKt.lazy(() -> this.findPortInputLayout());
        this.queueInputLayout = LazyKt.lazy(() -> this.findQueueInputLayout());
        this.submitButton = LazyKt.lazy(() -> this.findSubmitButton());
    }

    // Called by the field watchers whenever one of the inputs changes.
    public static final void onInputChanged(NetworkPrinterCreatorActivity activity) {
        // Gives the watcher classes, which live outside this class, a public route to the private
        // updateSubmitButton.
        activity.updateSubmitButton();
    }

    private TextInputLayout getPrimaryInputLayout() {
        // Each getter resolves its lazy holder: the first call performs findViewById, and later
        // calls return the same cached view.
        return this.primaryInputLayout.getValue();
    }

    private TextInputLayout getAddressInputLayout() {
        return this.addressInputLayout.getValue();
    }

    private MaterialButton getJetDirectButton() {
        return this.jetDirectButton.getValue();
    }

    private MaterialButton getLpdButton() {
        return this.lpdButton.getValue();
    }

    private MaterialButton getIppButton() {
        return this.ippButton.getValue();
    }

    private MaterialButton getPort8611Button() {
        return this.port8611Button.getValue();
    }

    private MaterialButton getHttpButton() {
        return this.httpButton.getValue();
    }

    private MaterialButton getStarMicronicsButton() {
        return this.starMicronicsButton.getValue();
    }

    private TextInputLayout getQueueInputLayout() {
        return this.queueInputLayout.getValue();
    }

    private TextInputLayout getPortInputLayout() {
        return this.portInputLayout.getValue();
    }

    private Button getSubmitButton() {
        return this.submitButton.getValue();
    }

    private TextInputLayout findPrimaryInputLayout() {
        // Each find casts the result of findViewById to the expected widget type; a view of
        // another type under this id fails with ClassCastException on first use.
        return (TextInputLayout)this.findViewById(R.id.primary_input);
    }

    private TextInputLayout findAddressInputLayout() {
        return (TextInputLayout)this.findViewById(R.id.address_input);
    }

    private MaterialButton findJetDirectButton() {
        return (MaterialButton)this.findViewById(R.id.jetdirect_button);
    }

    private MaterialButton findLpdButton() {
        return (MaterialButton)this.findViewById(R.id.lpd_button);
    }

    private MaterialButton findIppButton() {
        return (MaterialButton)this.findViewById(R.id.ipp_button);
    }

    private MaterialButton findPort8611Button() {
        return (MaterialButton)this.findViewById(R.id.port_8611_button);
    }

    private MaterialButton findHttpButton() {
        return (MaterialButton)this.findViewById(R.id.http_button);
    }

    private MaterialButton findStarMicronicsButton() {
        return (MaterialButton)this.findViewById(R.id.star_micronics_button);
    }

    private TextInputLayout findPortInputLayout() {
        return (TextInputLayout)this.findViewById(R.id.port_input);
    }

    private TextInputLayout findQueueInputLayout() {
        return (TextInputLayout)this.findViewById(R.id.queue_input);
    }

    private Button findSubmitButton() {
        return (Button)this.findViewById(R.id.submit_button);
    }

    private boolean isRtl(View view) {
        // Used below to mirror which corner of an edge button stays rounded, so the button shapes
        // follow the reading direction.
        return view.getLayoutDirection() == View.LAYOUT_DIRECTION_RTL;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must come before any getter is called, since every find searches this content view.
        setContentView(R.layout.activity_network_printer_creator);

        Toolbar toolbar = (Toolbar)findViewById(R.id.toolbar);
        ViewCompat.setOnApplyWindowInsetsListener(toolbar, new ToolbarInsetsListener());

        setSupportActionBar(toolbar);
        initActionBar();

        TextInputLayout primaryInputLayout = this.getPrimaryInputLayout();
        TextView primaryEditText = primaryInputLayout.getEditText();
        // The watcher is attached only when the layout wraps an EditText.
        if(primaryEditText != null) {
            primaryEditText.addTextChangedListener(new PrimaryFieldWatcher(primaryInputLayout, this));
        }
        EditText primaryEditText2 = primaryInputLayout.getEditText();
        // Sets the starting error state directly, because the watcher reacts only to later edits.
        // An empty field gets the blank error.
        primaryInputLayout.setError(primaryEditText2 != null && !TextUtils.isEmpty(primaryEditText2.getText()) ? "" : " ");

        TextInputLayout addressInputLayout = this.getAddressInputLayout();
        TextView addressEditText = addressInputLayout.getEditText();
        if(addressEditText != null) {
            addressEditText.addTextChangedListener(new AddressFieldWatcher(addressInputLayout, this));
        }
        EditText addressEditText2 = addressInputLayout.getEditText();
        addressInputLayout.setError(addressEditText2 != null && !TextUtils.isEmpty(addressEditText2.getText()) ? "" : " ");

        MaterialButton jetDirectButton = this.getJetDirectButton();
        ShapeAppearanceModel.Builder jetDirectShapeBuilder = jetDirectButton.getShapeAppearanceModel().toBuilder();
        jetDirectShapeBuilder.setBottomLeftCornerSize(0.0f);
        jetDirectShapeBuilder.setBottomRightCornerSize(0.0f);
        // The button keeps only its top-start corner rounded: in left-to-right, top-right is
        // squared so top-left stays round; in right-to-left, top-left is squared so top-right
        // stays round.
        if(this.isRtl(jetDirectButton)) {
            jetDirectShapeBuilder.setTopLeftCornerSize(0.0f);
        } else {
            jetDirectShapeBuilder.setTopRightCornerSize(0.0f);
        }
        jetDirectButton.setShapeAppearanceModel(jetDirectShapeBuilder.build());
        // Checks this button and unchecks the other five by hand, so after any click exactly one
        // protocol is checked. Raw mode takes only a port at submit, so the queue is disabled and
        // emptied.
        jetDirectButton.setOnClickListener((view) -> {
            this.getJetDirectButton().setChecked(true);
            this.getLpdButton().setChecked(false);
            this.getIppButton().setChecked(false);
            this.getPort8611Button().setChecked(false);
            this.getHttpButton().setChecked(false);
            this.getStarMicronicsButton().setChecked(false);

            this.getPortInputLayout().setEnabled(true);
            this.getQueueInputLayout().setEnabled(false);
            EditText portEditText = this.getPortInputLayout().getEditText();
            if(portEditText != null) {
                // This default is written into the field. Submit reads whatever text is there
                // then, so the user may overwrite it.
                portEditText.setText("9100");
            }
            EditText queueEditText = this.getQueueInputLayout().getEditText();
            if(queueEditText != null) {
                queueEditText.setText("");
            }

            // Recomputes the submit state after the check change. The port watcher also fires
            // during setText, but only when the port layout has an EditText.
            this.updateSubmitButton();
        });

        MaterialButton lpdButton = this.getLpdButton();
        ShapeAppearanceModel.Builder lpdShapeBuilder = lpdButton.getShapeAppearanceModel().toBuilder();
        // The middle buttons have all four corners squared.
        lpdShapeBuilder.setAllCornerSizes(0.0f);
        lpdButton.setShapeAppearanceModel(lpdShapeBuilder.build());
        // LpdEndpoint carries both a port and a queue, so both fields are enabled, defaulting to
        // 515 and lp.
        lpdButton.setOnClickListener((view) -> {
            this.getJetDirectButton().setChecked(false);
            this.getLpdButton().setChecked(true);
            this.getIppButton().setChecked(false);
            this.getPort8611Button().setChecked(false);
            this.getHttpButton().setChecked(false);
            this.getStarMicronicsButton().setChecked(false);

            this.getPortInputLayout().setEnabled(true);
            this.getQueueInputLayout().setEnabled(true);
            EditText portEditText = this.getPortInputLayout().getEditText();
            if(portEditText != null) {
                portEditText.setText("515");
            }
            EditText queueEditText = this.getQueueInputLayout().getEditText();
            if(queueEditText != null) {
                queueEditText.setText("lp");
            }

            this.updateSubmitButton();
        });

        MaterialButton ippButton = this.getIppButton();
        ShapeAppearanceModel.Builder ippShapeBuilder = ippButton.getShapeAppearanceModel().toBuilder();
        ippShapeBuilder.setAllCornerSizes(0.0f);
        ippButton.setShapeAppearanceModel(ippShapeBuilder.build());
        // IPP enables both fields with 631 and ipp. At submit, leading slashes are trimmed from
        // the queue, so a typed /ipp/print becomes ipp/print.
        ippButton.setOnClickListener((view) -> {
            this.getJetDirectButton().setChecked(false);
            this.getLpdButton().setChecked(false);
            this.getIppButton().setChecked(true);
            this.getPort8611Button().setChecked(false);
            this.getHttpButton().setChecked(false);
            this.getStarMicronicsButton().setChecked(false);

            this.getPortInputLayout().setEnabled(true);
            this.getQueueInputLayout().setEnabled(true);
            EditText portEditText = this.getPortInputLayout().getEditText();
            if(portEditText != null) {
                portEditText.setText("631");
            }
            EditText queueEditText = this.getQueueInputLayout().getEditText();
            if(queueEditText != null) {
                queueEditText.setText("ipp");
            }

            this.updateSubmitButton();
        });

        MaterialButton port8611Button = this.getPort8611Button();
        ShapeAppearanceModel.Builder port8611ShapeBuilder = port8611Button.getShapeAppearanceModel().toBuilder();
        port8611ShapeBuilder.setBottomLeftCornerSize(0.0f);
        port8611ShapeBuilder.setBottomRightCornerSize(0.0f);
        // Mirror of the first button: it keeps only its top-end corner rounded, so top-left is
        // squared in left-to-right and top-right in right-to-left.
        if(this.isRtl(port8611Button)) {
            port8611ShapeBuilder.setTopRightCornerSize(0.0f);
        } else {
            port8611ShapeBuilder.setTopLeftCornerSize(0.0f);
        }
        port8611Button.setShapeAppearanceModel(port8611ShapeBuilder.build());
        // BjnpEndpoint takes only a port, so the queue is disabled and emptied, and the port
        // defaults to 8611.
        port8611Button.setOnClickListener((view) -> {
            this.getJetDirectButton().setChecked(false);
            this.getLpdButton().setChecked(false);
            this.getIppButton().setChecked(false);
            this.getPort8611Button().setChecked(true);
            this.getHttpButton().setChecked(false);
            this.getStarMicronicsButton().setChecked(false);

            this.getPortInputLayout().setEnabled(true);
            this.getQueueInputLayout().setEnabled(false);
            EditText portEditText = this.getPortInputLayout().getEditText();
            if(portEditText != null) {
                portEditText.setText("8611");
            }
            EditText queueEditText = this.getQueueInputLayout().getEditText();
            if(queueEditText != null) {
                queueEditText.setText("");
            }

            this.updateSubmitButton();
        });

        MaterialButton httpButton = this.getHttpButton();
        ShapeAppearanceModel.Builder httpShapeBuilder = httpButton.getShapeAppearanceModel().toBuilder();
        httpShapeBuilder.setTopLeftCornerSize(0.0f);
        httpShapeBuilder.setTopRightCornerSize(0.0f);
        // Keeps only the bottom-start corner rounded: left-to-right squares bottom-right, leaving
        // bottom-left round; right-to-left squares bottom-left, leaving bottom-right round.
        if(this.isRtl(httpButton)) {
            httpShapeBuilder.setBottomLeftCornerSize(0.0f);
        } else {
            httpShapeBuilder.setBottomRightCornerSize(0.0f);
        }
        httpButton.setShapeAppearanceModel(httpShapeBuilder.build());
        // WprtEndpoint takes a port and a queue, with defaults 80 and PrinterService.
        httpButton.setOnClickListener((view) -> {
            this.getJetDirectButton().setChecked(false);
            this.getLpdButton().setChecked(false);
            this.getIppButton().setChecked(false);
            this.getPort8611Button().setChecked(false);
            this.getHttpButton().setChecked(true);
            this.getStarMicronicsButton().setChecked(false);

            this.getPortInputLayout().setEnabled(true);
            this.getQueueInputLayout().setEnabled(true);
            EditText portEditText = this.getPortInputLayout().getEditText();
            if(portEditText != null) {
                portEditText.setText("80");
            }
            EditText queueEditText = this.getQueueInputLayout().getEditText();
            if(queueEditText != null) {
                queueEditText.setText("PrinterService");
            }

            this.updateSubmitButton();
        });

        MaterialButton starMicronicsButton = this.getStarMicronicsButton();
        ShapeAppearanceModel.Builder starMicronicsShapeBuilder = starMicronicsButton.getShapeAppearanceModel().toBuilder();
        starMicronicsShapeBuilder.setTopLeftCornerSize(0.0f);
        starMicronicsShapeBuilder.setTopRightCornerSize(0.0f);
        // Keeps only the bottom-end corner rounded, the mirror image of the HTTP button's shape.
        if(this.isRtl(starMicronicsButton)) {
            starMicronicsShapeBuilder.setBottomRightCornerSize(0.0f);
        } else {
            starMicronicsShapeBuilder.setBottomLeftCornerSize(0.0f);
        }
        starMicronicsButton.setShapeAppearanceModel(starMicronicsShapeBuilder.build());
        // No endpoint is built for this choice; submit marks the item with the StarMicronics tag
        // instead. Both fields are disabled and emptied. Emptying the port fires its watcher,
        // which sets the blank error on the disabled port layout.
        starMicronicsButton.setOnClickListener((view) -> {
            this.getJetDirectButton().setChecked(false);
            this.getLpdButton().setChecked(false);
            this.getIppButton().setChecked(false);
            this.getPort8611Button().setChecked(false);
            this.getHttpButton().setChecked(false);
            this.getStarMicronicsButton().setChecked(true);

            this.getPortInputLayout().setEnabled(false);
            this.getQueueInputLayout().setEnabled(false);
            EditText portEditText = this.getPortInputLayout().getEditText();
            if(portEditText != null) {
                portEditText.setText("");
            }
            EditText queueEditText = this.getQueueInputLayout().getEditText();
            if(queueEditText != null) {
                queueEditText.setText("");
            }

            this.updateSubmitButton();
        });

        TextInputLayout portInputLayout = this.getPortInputLayout();
        TextView portEditText = portInputLayout.getEditText();
        if(portEditText != null) {
            // Attached after the click handlers are registered, but no click has run yet, so the
            // handlers' setText calls always reach this watcher.
            portEditText.addTextChangedListener(new PortFieldWatcher(portInputLayout, this));
        }
        EditText portEditText2 = portInputLayout.getEditText();
        portInputLayout.setError(portEditText2 != null && !TextUtils.isEmpty(portEditText2.getText()) ? "" : " ");
        // The starting enablement matches the click handlers. Port is enabled for any of the five
        // port-based protocols, and queue only for LPD, IPP and HTTP. With no button checked, both
        // stay disabled.
        this.getPortInputLayout().setEnabled(this.getIppButton().isChecked() || this.getLpdButton().isChecked() || this.getJetDirectButton().isChecked() || this.getPort8611Button().isChecked() || this.getHttpButton().isChecked());
        this.getQueueInputLayout().setEnabled(this.getLpdButton().isChecked() || this.getIppButton().isChecked() || this.getHttpButton().isChecked());

        this.getSubmitButton().setOnClickListener((view) -> {
            // Port stays 0 when the field is missing or its text is not an Int. For example, abc,
            // and 99999999999 (too large for an Int), both make toIntOrNull return null, while
            // 9100 gives 9100.
            int port = 0;
            EditText portField = this.getPortInputLayout().getEditText();
            String queue = "";
            if(portField != null && portField.getText() != null) {
                Integer portInt = StringsKt.toIntOrNull(portField.getText().toString());
                if(portInt != null) {
                    port = portInt.intValue();
                }
            }

            EditText queueEditText = this.getQueueInputLayout().getEditText();
            if(queueEditText != null && queueEditText.getText() != null) {
                // trimStart removes every leading slash, so //ipp/print becomes ipp/print. Slashes
                // inside or at the end are kept.
                queue = StringsKt.trimStart(queueEditText.getText().toString(), '/');
            }

            Intent resultIntent = new Intent();

            EditText hostField = this.getAddressInputLayout().getEditText();
            String host = "";
            if(hostField != null && hostField.getText() != null) {
                host = hostField.getText().toString();
            }

            // Because each click handler unchecks the other buttons, at most one of these five
            // endpoints is built after any click. When Star Micronics is checked, all five are
            // null.
            LpdEndpoint lpdSettings = this.getLpdButton().isChecked() ? new LpdEndpoint(port, queue) : null;
            RawEndpoint jetDirectSettings = this.getJetDirectButton().isChecked() ? new RawEndpoint(port) : null;
            IppEndpoint ippSettings = this.getIppButton().isChecked() ? new IppEndpoint(port, queue) : null;
            BjnpEndpoint port8611Settings = this.getPort8611Button().isChecked() ? new BjnpEndpoint(port) : null;
            WprtEndpoint httpSettings = this.getHttpButton().isChecked() ? new WprtEndpoint(port, queue) : null;

            EditText primaryNameEditText = this.getPrimaryInputLayout().getEditText();
            String primaryName = "";
            if(primaryNameEditText != null && primaryNameEditText.getText() != null) {
                primaryName = primaryNameEditText.getText().toString();
            }

            // Reads the same address field as host above, so the host and address slots of the
            // PrinterItem receive identical text.
            EditText addressField = this.getAddressInputLayout().getEditText();
            String address = "";
            if(addressField != null && addressField.getText() != null) {
                address = addressField.getText().toString();
            }

            // Arguments are positional. Host is sixth, the five endpoints follow in order, then
            // the name, the address and the tag, which is empty for every protocol except Star
            // Micronics.
            PrinterItem result = new PrinterItem(
                    null,
                    null,
                    null,
                    null,
                    null,
                    host,
                    lpdSettings,
                    jetDirectSettings,
                    ippSettings,
                    port8611Settings,
                    httpSettings,
                    null,
                    primaryName,
                    address,
                    this.getStarMicronicsButton().isChecked() ? "StarMicronics" : "",
                    null,
                    null,
                    null,
                    null);

            // The bundle is built by NetworkPrinterPickerActivity.Companion.toBundle, and parseResult
            // reads it back with the matching fromBundle.
            this.setResult(RESULT_OK, resultIntent.putExtras(NetworkPrinterPickerActivity.Companion.toBundle(result)));
            // Finishing right after setResult delivers RESULT_OK and these extras to the launcher
            // that started this screen.
            this.finish();
        });

        // A first evaluation so the button matches the starting field contents. The setError calls
        // above do not trigger any watcher.
        this.updateSubmitButton();
    }

    // Submit needs the primary and address fields plus either a port-based protocol with a port or Star Micronics.
    private final void updateSubmitButton() {
        Button submitButton = this.getSubmitButton();
        EditText primaryEditText = this.getPrimaryInputLayout().getEditText();
        CharSequence primaryText = primaryEditText != null ? primaryEditText.getText() : null;
        boolean enabled = false;
        // Each later check runs only when the earlier one passed, so an empty primary field keeps
        // submit disabled whatever else is filled.
        if(primaryText != null && primaryText.length() != 0) {
            EditText addressEditText = this.getAddressInputLayout().getEditText();
            CharSequence addressText = addressEditText != null ? addressEditText.getText() : null;
            if(addressText != null && addressText.length() != 0) {
                // Only emptiness of the port text is tested here. A non-numeric port still enables
                // submit and turns into 0 on submit. For example, with the name and address filled
                // and IPP checked but the port cleared, enabled stays false.
                if(this.getIppButton().isChecked() || this.getLpdButton().isChecked() || this.getJetDirectButton().isChecked() || this.getPort8611Button().isChecked() || this.getHttpButton().isChecked()) {
                    EditText portEditText = this.getPortInputLayout().getEditText();
                    CharSequence portText = portEditText != null ? portEditText.getText() : null;
                    if(portText != null && portText.length() != 0) {
                        enabled = true;
                    }
                }
                // Star Micronics needs no port, because its click handler empties and disables
                // that field.
                if(!enabled && this.getStarMicronicsButton().isChecked()) {
                    enabled = true;
                }
            }
        }
        // Runs on every watcher callback and every protocol click, so the button always reflects
        // the latest input.
        submitButton.setEnabled(enabled);
    }

    /**
     * Starts the creator with no input and yields the PrinterItem it returns, or null.
     */
    public static final class NetworkPrinterCreatorContract extends ActivityResultContract<Void, PrinterItem> {
        @Override
        public Intent createIntent(Context context, Void input) {
            // The Void input is not read; the intent only names this activity.
            return new Intent(context, NetworkPrinterCreatorActivity.class);
        }

        @Override
        public PrinterItem parseResult(int resultCode, Intent intent) {
            // Gives null when no intent or no extras come back. That is the case when the screen
            // closes without submitting, because no result was set.
            if(intent != null) {
                Bundle extras = intent.getExtras();
                if(extras != null) {
                    return NetworkPrinterPickerActivity.Companion.fromBundle(extras);
                }
            }
            return null;
        }
    }
}
