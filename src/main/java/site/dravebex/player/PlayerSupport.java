/*
 * Shows the player's help dialogs: a menu leading to account help, device diagnostics and release
 * notes. Account help is offered only when official() reports true, which it learns by loading
 * ResellerSupport through reflection and calling its static official(Context); any failure counts
 * as false. The diagnostic collects the app label and version, Android release, maker, model and
 * network state into text the user can copy.
 */
package site.dravebex.player;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.widget.Toast;

/** Help, diagnostic and about dialogs for the player. */
public final class PlayerSupport {
    private PlayerSupport(){}

    public static void show(final Activity activity) {
        // Worked out once so the menu items and the click mapping always agree.
        final boolean official = official(activity);
        new AlertDialog.Builder(activity).setTitle("Ajuda e informações")
                .setItems(official
                                ? new String[]{"Minha conta e renovação", "Diagnóstico do aparelho", "Sobre o aplicativo"}
                                : new String[]{"Diagnóstico do aparelho", "Sobre o aplicativo"},
                        new DialogInterface.OnClickListener() {
                    // With account help, items 0, 1 and 2 are account, diagnostic and release;
                    // without it, item 0 is diagnostic and item 1 is release.
                    @Override public void onClick(DialogInterface dialog, int option) {
                        if (official && option == 0) account(activity);
                        else if (option == (official ? 1 : 0)) diagnostic(activity);
                        else release(activity);
                    }
                }).setNegativeButton("Voltar", null).show();
    }

    public static void release(final Activity activity) {
        new AlertDialog.Builder(activity).setTitle(label(activity))
                .setMessage("Versão " + version(activity) + "\n\nPerfis independentes, carregamento de episódios aprimorado e recuperação da reprodução."
                        + "\n\nEste aplicativo é instalado separadamente dos aplicativos anteriores.")
                .setPositiveButton("Entendi", null).show();
    }

    private static void account(Activity activity) {
        // Checked again so a direct call cannot show account help when official() is false.
        if (!official(activity)) return;
        new AlertDialog.Builder(activity).setTitle("Ajuda")
                .setMessage("Para ajuda com seu acesso, fale com o revendedor que forneceu sua conta.")
                .setNegativeButton("Voltar", null).show();
    }

    private static void diagnostic(final Activity activity) {
        String network = "Não identificada";
        // If querying connectivity fails, the network stays "Não identificada".
        try {
            ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
            network = info != null && info.isConnected() ? info.getTypeName() + " conectada" : "Sem rede conectada";
        } catch (Exception ignored) {}
        final String report = label(activity) + " " + version(activity)
                + "\nAndroid " + Build.VERSION.RELEASE
                + "\nAparelho: " + Build.MANUFACTURER + " " + Build.MODEL
                + "\nRede: " + network
                + "\n\nA conexão de rede não confirma disponibilidade do servidor. Se houver falha, tente outro conteúdo antes de reiniciar o aplicativo.";
        new AlertDialog.Builder(activity).setTitle("Diagnóstico do aparelho").setMessage(report)
                .setPositiveButton("Copiar diagnóstico", new DialogInterface.OnClickListener() {
                    @Override public void onClick(DialogInterface dialog, int which) {
                        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
                        // The toast is shown even when no clipboard service is returned.
                        if (clipboard != null) clipboard.setPrimaryClip(ClipData.newPlainText("Diagnóstico DAL IBOX", report));
                        Toast.makeText(activity, "Diagnóstico copiado", Toast.LENGTH_SHORT).show();
                    }
                }).setNegativeButton("Voltar", null).show();
    }

    private static String label(Activity activity) {
        return activity.getApplicationInfo().loadLabel(activity.getPackageManager()).toString();
    }
    private static boolean official(Context context) {
        // A missing class or method, or any other reflection failure, returns false.
        try { return Boolean.TRUE.equals(Class.forName("site.dravebex.player.ResellerSupport")
                .getMethod("official", Context.class).invoke(null, context)); }
        catch (Exception ignored) { return false; }
    }
    private static String version(Activity activity) {
        // If the package lookup fails, "1.0.0" is shown.
        try { return activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionName; }
        catch (Exception e) { return "1.0.0"; }
    }
    private static int dp(Context context, int value) {
        // Turns density-independent units into pixels: 10 at density 1.5 gives 15.
        return Math.round(value * context.getResources().getDisplayMetrics().density);
    }
}
