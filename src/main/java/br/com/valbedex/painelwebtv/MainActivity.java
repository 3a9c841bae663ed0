/*
 * Shows the saved web panel full screen, or a configuration screen when no valid panel is saved or
 * when the activity is opened through the configuration alias. The configuration screen has a
 * local form and also starts a ConfigHttpServer. Its setup URL appears as text and as a QR code so
 * a phone on the same network can send the settings. Both the form and the phone end in
 * saveAndOpen, which persists the settings, applies the auto-start components and opens the panel.
 * Each show method first stops the server and releases the previous WebView.
 */
package br.com.valbedex.painelwebtv;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.InputType;
import android.util.Log;
import android.view.View;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import br.com.valbedex.painelwebtv.ConfigStore.AppConfig;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.io.IOException;

/** Mostra o painel configurado em tela cheia, ou a configuração quando não há painel salvo. */
public class MainActivity extends Activity implements ConfigHttpServer.Listener {
    /** activity-alias do atalho config_shortcut_name, que abre a configuração mesmo com painel salvo. */
    static final String CONFIG_SHORTCUT = "br.com.valbedex.painelwebtv.ConfigShortcut";
    /**
     * Posts the delayed panel load on the main thread. releasePanel clears every callback on it,
     * so a pending loadUrl never reaches a destroyed WebView.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private ConfigStore store;
    /**
     * webView and bridge are set and cleared together, and only while the panel is shown.
     */
    private WebView webView;
    private NativeApiBridge bridge;
    /**
     * Exists only once the configuration form has been built; saveAndOpen writes save errors into
     * it.
     */
    private TextView message;
    /**
     * Non-null only while the configuration screen is up, because showPanel and onDestroy both
     * stop it.
     */
    private ConfigHttpServer server;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        store = new ConfigStore(this);
        AppConfig config = store.read();
        requestOrientation(config.orientation);
        // A launch through the CONFIG_SHORTCUT alias shows the form prefilled with the saved
        // values, even when a panel is configured.
        if (config.isConfigured() && !isConfigShortcut(getIntent())) showPanel(config, getIntent());
        else showConfiguration(config);
    }

    /** O alarme da inicialização atrasada traz a atividade de volta com ACTION_DELAYED_BOOT. */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replaces the stored intent, so later getIntent calls see the alarm intent instead of the
        // launch intent.
        setIntent(intent);
        AppConfig config = store.read();
        // Any other intent, or a cleared configuration, leaves the current screen as it is.
        if (AutoStartManager.ACTION_DELAYED_BOOT.equals(intent.getAction()) && config.isConfigured()) {
            showPanel(config, intent);
        }
    }

    @Override
    protected void onDestroy() {
        // Closes the phone setup socket before the WebView is torn down, so nothing outlives the
        // activity.
        stopServer();
        releasePanel();
        super.onDestroy();
    }

    private static boolean isConfigShortcut(Intent intent) {
        // Compares the launched component's class name with the alias. A null intent or a null
        // component gives false, so the normal entry point shows the panel.
        return intent != null && intent.getComponent() != null
                && CONFIG_SHORTCUT.equals(intent.getComponent().getClassName());
    }

    /** Chamado na thread do servidor: a configuração recebida segue para a thread da interface. */
    @Override
    public void onConfigurationReceived(final AppConfig config) {
        // saveAndOpen touches views, so it must run on the UI thread and not on the server thread.
        runOnUiThread(() -> saveAndOpen(config));
    }

    private void requestOrientation(String orientation) {
        // Any value other than the two vertical ones, including null or an unknown string, falls
        // through to landscape.
        if (ConfigStore.ORIENTATION_VERTICAL.equals(orientation)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        } else if (ConfigStore.ORIENTATION_VERTICAL_LEFT.equals(orientation)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }
    }

    /** Aberto como HOME, o painel espera o que resta do atraso de inicialização desde o boot. */
    private void showPanel(final AppConfig config, Intent intent) {
        stopServer();
        releasePanel();
        // Requested again because the configuration just saved may differ from the one read in
        // onCreate.
        requestOrientation(config.orientation);
        webView = new WebView(this);
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        // A single interceptor serves both the WebViewClient and the JavaScript bridge, so any
        // state it keeps, such as the resolved access token, is shared by both paths.
        final ApiRequestInterceptor interceptor = new ApiRequestInterceptor(this, config.url);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
                // A null result from the interceptor lets the WebView load the request itself, for
                // example the panel's own assets or requests from a foreign origin.
                return interceptor.intercept(request);
            }
        });
        bridge = new NativeApiBridge(webView, interceptor);
        // Page scripts reach the bridge under the name PainelNativeApi.
        webView.addJavascriptInterface(bridge, "PainelNativeApi");
        setContentView(webView);
        // The lambda captures this local WebView rather than the field, which may already point to
        // a newer panel or be null when the delay ends.
        final WebView panel = webView;
        // Only a launch with CATEGORY_HOME waits. saveAndOpen passes a null intent, so a panel
        // opened from the form loads at once. With a delay of 30 s, the load happens exactly
        // remainingInitialBootDelay(30) ms after setup.
        long wait = intent != null && intent.hasCategory(Intent.CATEGORY_HOME)
                ? AutoStartManager.remainingInitialBootDelay(config.startupDelaySeconds) : 0;
        handler.postDelayed(() -> panel.loadUrl(config.url), wait);
        if (config.autoStart && AutoStartManager.shouldPrompt(this)) showAutoStartPrompt();
    }

    private void showAutoStartPrompt() {
        new AlertDialog.Builder(this)
                .setTitle("Inicialização automática")
                .setMessage("A TV pode abrir o painel sozinha quando for ligada. Para isso, "
                        + "defina este app como aplicativo inicial e libere-o da otimização de bateria.")
                .setCancelable(false)
                .setPositiveButton("Configurar", (dialog, which) -> {
                    // Marked first, so the dialog does not come back on the next launch whichever
                    // settings screens follow.
                    AutoStartManager.markPrompted(this);
                    // The home settings screen opens only when another launcher is still the
                    // default. The battery request is started after it, so it is the most recent
                    // activity.
                    if (!AutoStartManager.isDefaultHome(this)) AutoStartManager.openHomeSettings(this);
                    AutoStartManager.requestBatteryOptimizationBypassIfNeeded(this);
                })
                .setNegativeButton("Agora não", (dialog, which) -> AutoStartManager.markPrompted(this))
                .show();
    }

    private void releasePanel() {
        if (webView == null) return;
        // Clears the pending loadUrl before shutting down the bridge and destroying the WebView.
        handler.removeCallbacksAndMessages(null);
        bridge.shutdown();
        bridge = null;
        webView.destroy();
        webView = null;
    }

    private void showConfiguration(AppConfig config) {
        releasePanel();
        LinearLayout form = new LinearLayout(this);
        form.setOrientation(LinearLayout.VERTICAL);
        form.setPadding(48, 32, 48, 32);

        TextView title = new TextView(this);
        title.setText(R.string.app_name);
        title.setTextSize(24);
        form.addView(title);

        final EditText url = new EditText(this);
        url.setSingleLine(true);
        url.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI);
        url.setHint("https://exemplo.com/painel");
        url.setText(config.url);
        form.addView(url);

        final RadioGroup orientations = new RadioGroup(this);
        orientations.setOrientation(RadioGroup.HORIZONTAL);
        // Each option stores its ConfigStore value as the button tag and is checked when it
        // matches the saved orientation.
        addOrientation(orientations, "Horizontal", ConfigStore.ORIENTATION_HORIZONTAL, config);
        addOrientation(orientations, "Vertical", ConfigStore.ORIENTATION_VERTICAL, config);
        addOrientation(orientations, "Vertical invertida", ConfigStore.ORIENTATION_VERTICAL_LEFT, config);
        form.addView(orientations);

        final CheckBox autoStart = new CheckBox(this);
        autoStart.setText(R.string.auto_start_label);
        autoStart.setChecked(config.autoStart);
        form.addView(autoStart);

        TextView delayLabel = new TextView(this);
        delayLabel.setText("Aguardar segundos antes de iniciar");
        form.addView(delayLabel);
        final EditText delay = new EditText(this);
        delay.setSingleLine(true);
        delay.setInputType(InputType.TYPE_CLASS_NUMBER);
        delay.setText(String.valueOf(config.startupDelaySeconds));
        form.addView(delay);

        message = new TextView(this);
        form.addView(message);

        Button save = new Button(this);
        save.setText(R.string.save_and_open);
        save.setOnClickListener(view -> {
            // Reads the ConfigStore value from the checked button's tag, not its visible label.
            String orientation = (String) orientations
                    .findViewById(orientations.getCheckedRadioButtonId()).getTag();
            AppConfig newConfig = new AppConfig(url.getText().toString(), orientation,
                    autoStart.isChecked(), parseDelay(delay.getText().toString()));
            // AppConfig decides what counts as valid; a bare host such as "painel.example" typed
            // here is accepted and saved.
            if (!newConfig.isConfigured()) {
                message.setText("URL inválida. Informe um endereço iniciado por http:// ou https://.");
                return;
            }
            saveAndOpen(newConfig);
        });
        form.addView(save);

        LinearLayout phone = new LinearLayout(this);
        phone.setOrientation(LinearLayout.VERTICAL);
        phone.setPadding(32, 32, 48, 32);
        TextView setup = new TextView(this);
        phone.addView(setup);
        // Stops any earlier server before creating a new one, so rebuilding the form never leaves
        // two listening sockets.
        stopServer();
        // The server gets the current settings to prefill its page and reports back through
        // onConfigurationReceived.
        server = new ConfigHttpServer(config, this);
        String setupUrl = "";
        try {
            server.start();
            setupUrl = server.getSetupUrl();
        } catch (IOException error) {
            Log.e("PainelWebTV", "Falha ao iniciar a configuração pelo celular", error);
        }
        // A failed start and an empty setup URL both end here with the unavailable message and no
        // QR code.
        if (setupUrl.isEmpty()) {
            setup.setText(R.string.local_configuration_unavailable);
        } else {
            setup.setText(getString(R.string.connect_same_network) + "\n" + setupUrl);
            ImageView qrCode = new ImageView(this);
            qrCode.setImageBitmap(qrCode(setupUrl));
            phone.addView(qrCode, new LinearLayout.LayoutParams(280, 280));
        }

        LinearLayout screen = new LinearLayout(this);
        // Width 0 with weights 3 and 2 splits the row so the form takes three fifths and the phone
        // column two fifths.
        screen.addView(form, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 3));
        screen.addView(phone, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 2));
        setContentView(screen);
        // Focus starts on the URL field so a remote control can type at once.
        url.requestFocus();
    }

    private void stopServer() {
        if (server == null) return;
        server.stop();
        server = null;
    }

    private static Bitmap qrCode(String text) {
        try {
            // Asks for a 280 x 280 matrix, the same size as the ImageView it fills, and returns
            // null if encoding fails.
            BitMatrix matrix = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 280, 280);
            int width = matrix.getWidth();
            int height = matrix.getHeight();
            int[] pixels = new int[width * height];
            for (int y = 0; y < height; y++) {
                for (int x = 0; x < width; x++) {
                    // Row-major order: with width 280, cell (x 5, y 2) lands at index 2 * 280 + 5
                    // = 565. Set cells become black and all others white.
                    pixels[y * width + x] = matrix.get(x, y) ? Color.BLACK : Color.WHITE;
                }
            }
            return Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888);
        } catch (WriterException error) {
            return null;
        }
    }

    private void addOrientation(RadioGroup group, String label, String orientation, AppConfig config) {
        RadioButton button = new RadioButton(this);
        button.setId(View.generateViewId());
        button.setText(label);
        button.setTag(orientation);
        group.addView(button);
        if (orientation.equals(config.orientation)) group.check(button.getId());
    }

    /** Um atraso que não é número volta ao padrão de 60 s, como na configuração pelo celular. */
    private static int parseDelay(String value) {
        try {
            // Trims first, so " 15 " gives 15. NumberFormatException, the RuntimeException
            // Integer.parseInt throws here, sends text such as "abc" to the default.
            return Integer.parseInt(value.trim());
        } catch (RuntimeException ignored) {
            return ConfigStore.DEFAULT_STARTUP_DELAY_SECONDS;
        }
    }

    private void saveAndOpen(AppConfig config) {
        // On a failed save the current screen stays and only the message changes.
        if (!store.save(config)) {
            message.setText("Não foi possível salvar a configuração.");
            return;
        }
        // Enables or disables the boot receiver and HOME entries before the panel opens.
        AutoStartManager.apply(this, config.autoStart, config.orientation);
        // Opens what was actually persisted, not the argument, so the panel and later launches see
        // the same settings.
        showPanel(store.read(), null);
    }
}
