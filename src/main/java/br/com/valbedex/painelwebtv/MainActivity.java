package br.com.valbedex.painelwebtv;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import br.com.valbedex.painelwebtv.ConfigStore.AppConfig;

/** Mostra o painel configurado em tela cheia, ou a configuração quando não há painel salvo. */
public class MainActivity extends Activity {
    private ConfigStore store;
    private WebView webView;
    private TextView message;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        store = new ConfigStore(this);
        AppConfig config = store.read();
        requestOrientation(config.orientation);
        if (config.isConfigured()) showPanel(config);
        else showConfiguration(config);
    }

    @Override
    protected void onDestroy() {
        releasePanel();
        super.onDestroy();
    }

    private void requestOrientation(String orientation) {
        if (ConfigStore.ORIENTATION_VERTICAL.equals(orientation)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        } else if (ConfigStore.ORIENTATION_VERTICAL_LEFT.equals(orientation)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }
    }

    private void showPanel(final AppConfig config) {
        releasePanel();
        requestOrientation(config.orientation);
        webView = new WebView(this);
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        webView.setWebViewClient(new WebViewClient());
        setContentView(webView);
        webView.loadUrl(config.url);
    }

    private void releasePanel() {
        if (webView == null) return;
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
            String orientation = (String) orientations
                    .findViewById(orientations.getCheckedRadioButtonId()).getTag();
            AppConfig newConfig = new AppConfig(url.getText().toString(), orientation,
                    autoStart.isChecked(), parseDelay(delay.getText().toString()));
            if (!newConfig.isConfigured()) {
                message.setText("URL inválida. Informe um endereço iniciado por http:// ou https://.");
                return;
            }
            saveAndOpen(newConfig);
        });
        form.addView(save);
        setContentView(form);
        url.requestFocus();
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
            return Integer.parseInt(value.trim());
        } catch (RuntimeException ignored) {
            return ConfigStore.DEFAULT_STARTUP_DELAY_SECONDS;
        }
    }

    private void saveAndOpen(AppConfig config) {
        if (!store.save(config)) {
            message.setText("Não foi possível salvar a configuração.");
            return;
        }
        showPanel(store.read());
    }
}
