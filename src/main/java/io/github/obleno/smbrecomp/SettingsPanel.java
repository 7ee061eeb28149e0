package io.github.obleno.smbrecomp;

import android.app.Activity;
import android.util.DisplayMetrics;

/** The settings panel: a {@link GameMenu} whose rows edit {@link UxSettings} in place. */
final class SettingsPanel {

    interface Host {
        /** A value changed: save and apply it. */
        void onChanged();
        void onEditControls();
        void onResetControls();
        void onClose();
    }

    /** The fps limit steps through these; 0 is unlimited. */
    private static final int[] FPS = {30, 60, 120, 0};
    private static final String[] OVERLAY = {"desligado", "auto", "ligado"};

    static GameMenu build(Activity activity, UxSettings s, Host host) {
        DisplayMetrics dm = activity.getResources().getDisplayMetrics();
        // Sized as UxController sizes its edit bar.
        int w = Math.round(Math.min(dm.widthPixels * 0.4f, dm.density * 460));
        GameMenu menu = new GameMenu(activity, "AJUSTES", w, Math.round(dm.heightPixels * 0.94f));
        menu.header("Desempenho", GameUi.ICON_GAUGE);
        menu.cycle("Limite de FPS", () -> s.fpsLimit == 0 ? "sem limite" : String.valueOf(s.fpsLimit),
                dir -> s.fpsLimit = FPS[(indexOf(s.fpsLimit) + dir + FPS.length) % FPS.length]);
        menu.cycle("Mostrar FPS", () -> s.showFps ? "sim" : "nao", dir -> s.showFps = !s.showFps);
        menu.header("Tela", GameUi.ICON_SCREEN);
        menu.cycle("Widescreen", () -> s.widescreen,
                dir -> s.widescreen = s.widescreen.equals("auto") ? "16:9" : "auto");
        menu.header("Controles", GameUi.ICON_PAD);
        menu.cycle("Controles na tela", () -> OVERLAY[s.overlay],
                dir -> s.overlay = (s.overlay + dir + OVERLAY.length) % OVERLAY.length);
        // Maps opacity 0.2..1 onto the slider's 0..1, the range UxSettings clamps to.
        menu.slider("Opacidade", () -> (s.opacity - 0.2f) / (1f - 0.2f),
                v -> s.opacity = 0.2f + (1f - 0.2f) * v,
                () -> Math.round(s.opacity * 100) + "%");
        menu.action("Editar controles", host::onEditControls);
        menu.action("Resetar controles", host::onResetControls);
        menu.action("Fechar", host::onClose);
        menu.onChange = host::onChanged;
        menu.onClose = host::onClose;
        return menu;
    }

    /** Index of fps in FPS; an unlisted value counts as 60. */
    private static int indexOf(int fps) {
        for (int i = 0; i < FPS.length; i++) if (FPS[i] == fps) return i;
        return 1;
    }
}
