/*
 * Drives MainActivity under Robolectric through both ways the game gets installed: importing a
 * folder chosen in the document-tree picker, served over temporary folders by
 * LocalDocumentsProvider, and copying a game packed in the app's assets, here read from a zip.
 * Each test first clears ShadowNativeBridge, whose gameDir is set when the activity starts the
 * game. The tests use await for results that arrive later, so callbacks posted to the main thread
 * get a chance to run.
 */
package io.github.obleno.smbrecomp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.res.AssetManager;
import android.os.Looper;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/** The start: installing the game (imported from a folder, or embedded) and starting it. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Before
    public void resetGame() {
        // Clears gameDir and the other recorded values, so a game started by an earlier test can't
        // satisfy this test's checks.
        ShadowNativeBridge.reset();
    }

    static void await(BooleanSupplier done) throws InterruptedException {
        // Polls up to 500 times at 10 ms, about five seconds in all, and idles the main looper on
        // each pass so work posted to it runs.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Fails the test if the condition still doesn't hold after the last poll.
        assertTrue(done.getAsBoolean());
    }

    static void write(File f, String text) throws Exception {
        // Creates any missing parent folders, so a nested path such as a/b/c/d/default.xex can be
        // written in one call.
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    private static TextView status(Activity a) {
        // Takes the status text to be the first child of the activity's content view; the cast
        // fails if that child is not a TextView.
        return (TextView) a.<android.view.ViewGroup>findViewById(android.R.id.content).getChildAt(0);
    }

    @Test
    public void importsThePickedFolderThenStartsTheGame() throws Exception {
        Robolectric.setupContentProvider(LocalDocumentsProvider.class, LocalDocumentsProvider.AUTHORITY);
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Setup already launched the folder picker; its intent is kept so results can be delivered
        // to that same request.
        Intent pick = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, pick.getAction());

        // A folder without default.xex, but four wrappers down, is refused with its message and the picker opens again.
        File empty = Files.createTempDirectory("empty").toFile();
        write(new File(empty, "readme.txt"), "no game");
        write(new File(empty, "a/b/c/d/default.xex"), "too deep");
        shadowOf(a).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(LocalDocumentsProvider.treeOf(empty)));
        // The picker opening again is the sign that the refusal has been handled.
        await(() -> shadowOf(a).peekNextStartedActivityForResult() != null);
        assertEquals("default.xex not found in the chosen folder", status(a).getText().toString());
        pick = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, pick.getAction());

        // The game sits in a wrapper folder beside a stray file; only the game's folder is copied.
        File picked = Files.createTempDirectory("picked").toFile();
        write(new File(picked, "stray.txt"), "x");
        write(new File(picked, "Game/default.xex"), "xex!");
        write(new File(picked, "Game/data/level.bin"), "level");
        shadowOf(a).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(LocalDocumentsProvider.treeOf(picked)));
        File game = new File(a.getFilesDir(), "game");
        // The import is finished once the game was started with files/game as its directory.
        await(() -> game.getPath().equals(ShadowNativeBridge.gameDir));
        assertEquals("xex!", Files.readString(new File(game, "default.xex").toPath()));
        assertEquals("level", Files.readString(new File(game, "data/level.bin").toPath()));
        assertFalse(new File(game, "stray.txt").exists());
        assertNotNull(a.ux);
    }

    @Test
    public void cancellingThePickerCloses() {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Delivers a cancel, with no data intent, to the pending picker request.
        shadowOf(a).receiveResult(shadowOf(a).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        assertTrue(a.isFinishing());
    }

    /** MainActivity over assets of the app's own build, here a zip. */
    public static class Embedded extends MainActivity {
        /**
         * Static, because Robolectric creates the activity itself; the test sets it before
         * building one.
         */
        static AssetManager assets;

        @Override
        public AssetManager getAssets() {
            return assets;
        }
    }

    @Test
    public void copiesTheEmbeddedGameOnceThenWhenASizeDiffers() throws Exception {
        File zip = File.createTempFile("assets", ".zip");
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            // Each manifest line gives a file's byte size and then its path under game: 4 matches
            // "xex!" and 6 matches "saved!". The space in "save one.bin" checks that a path with a
            // space is read whole.
            String[][] entries = {{"game/manifest.txt", "4 default.xex\n6 sub/save one.bin\n"},
                    {"game/default.xex", "xex!"}, {"game/sub/save one.bin", "saved!"}};
            for (String[] e : entries) {
                // Entries go under assets/ because the zip is added as an asset path, where assets
                // are read from that folder.
                out.putNextEntry(new ZipEntry("assets/" + e[0]));
                out.write(e[1].getBytes(StandardCharsets.UTF_8));
            }
        }
        // Builds an AssetManager over the zip by reflection, since addAssetPath is not public API.
        Embedded.assets = AssetManager.class.getConstructor().newInstance();
        AssetManager.class.getMethod("addAssetPath", String.class).invoke(Embedded.assets, zip.getPath());

        ActivityController<Embedded> run = Robolectric.buildActivity(Embedded.class).setup();
        File game = new File(run.get().getFilesDir(), "game"), save = new File(game, "sub/save one.bin");
        await(() -> ShadowNativeBridge.gameDir != null);
        // After the copy, the status shows 100% with the last manifest entry copied.
        assertEquals("100% sub/save one.bin", status(run.get()).getText().toString());
        assertEquals("saved!", Files.readString(save.toPath()));
        assertTrue(new File(game, ".embedded-manifest").isFile());

        // Marker and sizes match: the next start starts the game at once, with no copy.
        ShadowNativeBridge.reset();
        Embedded again = Robolectric.buildActivity(Embedded.class).setup().get();
        // No await is needed: the game started during setup, without a copy.
        assertEquals(game.getPath(), ShadowNativeBridge.gameDir);
        assertEquals("", status(again).getText().toString());

        // A size that differs is copied again.
        write(save, "short");
        ShadowNativeBridge.reset();
        Robolectric.buildActivity(Embedded.class).setup();
        await(() -> ShadowNativeBridge.gameDir != null);
        // The copy restored the embedded contents over the changed file.
        assertEquals("saved!", Files.readString(save.toPath()));
    }
}
