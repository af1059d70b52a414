package com.milerix.ultra.utils;

import android.content.Context;
import android.os.Build;

/**
 * Consentimento específico do Turbo DNS.
 *
 * Explica ao usuário por que o Android exibe o aviso de VPN, que as consultas DNS
 * são enviadas com criptografia à Cloudflare no V1 ou ao Google no V2 —
 * e que os vídeos continuam usando a conexão normal.
 */
final class TurboDisclosure {
    /**
     * Consent counts only when the stored int equals VERSION. Raising VERSION makes every earlier
     * acceptance stop counting.
     */
    static final String KEY = "dravebex_turbo_dns_consent_version";
    static final int VERSION = 1;

    private TurboDisclosure() {}

    static boolean accepted(Context context) {
        // A missing key reads as 0, which never equals VERSION 1, so a fresh install starts
        // unaccepted.
        return context.getSharedPreferences("PREF", Context.MODE_PRIVATE).getInt(KEY, 0) == VERSION;
    }

    static void accept(Context context) {
        // apply() updates the in-memory preferences at once, so accepted() in the same process
        // sees true immediately, before the disk write finishes.
        context.getSharedPreferences("PREF", Context.MODE_PRIVATE).edit().putInt(KEY, VERSION).apply();
    }

    /* Antes da API 21, o aviso diz que consultas DNS de outros aplicativos também podem passar pelo Turbo. */
    static String message() {
        String scope = Build.VERSION.SDK_INT >= 21
                ? "O Turbo atende somente às consultas DNS do IBOX. "
                : "Neste Android antigo, consultas DNS de outros aplicativos também podem passar pelo Turbo. ";
        return "O Turbo usa a autorização de VPN do Android para resolver os nomes dos servidores. "
                + "As consultas DNS são enviadas com criptografia à Cloudflare no V1 ou ao Google no V2. "
                + "Esses provedores recebem os nomes consultados e o endereço IP da sua conexão. "
                + scope
                + "Os vídeos e a transmissão para a tela continuam pela conexão normal. "
                + "Você pode desligar o Turbo a qualquer momento. Se não concordar, continue sem Turbo.";
    }
}
