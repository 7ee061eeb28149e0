package io.github.obleno.smbrecomp;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;

/**
 * The start: makes sure the game's files are installed (embedded in the app, or imported from a
 * folder the user picks), then starts the native game on them with the {@link UxController}
 * overlay on top.
 */
public class MainActivity extends Activity {
    private static final int PICK_FOLDER = 1;

    private interface Install {
        void run() throws IOException;
    }

    private UxSettings settings;
    UxController ux;
    private File game;
    private TextView status;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        settings = UxSettings.load(getFilesDir());
        game = new File(getFilesDir(), "game");
        status = new TextView(this);
        status.setGravity(Gravity.CENTER);
        setContentView(status);
        EmbeddedGame embedded = new EmbeddedGame(getAssets());
        if (embedded.needsCopy(game)) install(() -> embedded.copy(game, this::progress), false);
        else if (!new File(game, "default.xex").isFile()) pickFolder();
        else startGame();
    }

    private void pickFolder() {
        startActivityForResult(new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE), PICK_FOLDER);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode != RESULT_OK) {
            finish();
            return;
        }
        install(() -> new FolderImporter(getContentResolver(), data.getData(), this::progress).run(game), true);
    }

    /** Runs the copy off the UI thread, then starts the game; a failure shows its message. */
    private void install(Install copy, boolean pickAgain) {
        new Thread(() -> {
            try {
                copy.run();
                runOnUiThread(this::startGame);
            } catch (IOException e) {
                runOnUiThread(() -> {
                    status.setText(e.getMessage());
                    if (pickAgain) pickFolder();
                });
            }
        }).start();
    }

    private void progress(long done, long total, String name) {
        long percent = total > 0 ? done * 100 / total : 0;
        runOnUiThread(() -> status.setText(percent + "% " + name));
    }

    private void startGame() {
        status.setVisibility(View.GONE);
        NativeBridge.start(game.getPath());
        ux = new UxController(this, settings);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        return (ux != null && ux.onKey(event)) || super.dispatchKeyEvent(event);
    }

    @Override
    public void onBackPressed() {
        if (ux == null || !ux.onBack()) super.onBackPressed();
    }
}
