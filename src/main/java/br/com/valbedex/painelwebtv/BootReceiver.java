package br.com.valbedex.painelwebtv;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/** Ao ligar a TV, agenda a abertura do painel salvo quando a inicialização automática está ativa. */
public class BootReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        ConfigStore.AppConfig config = new ConfigStore(context).read();
        if (config.autoStart && config.isConfigured()) {
            AutoStartManager.scheduleDelayedLaunch(context, config.startupDelaySeconds);
        }
    }
}
