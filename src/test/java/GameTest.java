/*
 * Runs each feature of the game end to end in one MicroEmulator instance, booted once before any
 * test, acting only through Harness: key presses, waits on the static fields of DefenderCanvas,
 * and edits made with onGame between frames. That game state lives on from test to test, so the
 * tests that play first go back to the title through a soft key, select or newGame. States are
 * checked by number: 1 title, 3 play, 4 name entry, 5 help pages, 8 mission result, 9 briefing, 12
 * loading bar.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.net.URISyntaxException;
import java.nio.file.Files;
import java.nio.file.Paths;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/** One test for each thing the game does, run in MicroEmulator as a phone runs it. */
public class GameTest {
    @BeforeClass
    public static void start() throws Exception {
        Harness.boot();
    }

    @Test
    public void startShowsSplashThenLoadsSpritesAndOpensTitle() {
        // splashMillis runs from emulator start until state 12, so the splash must have stayed up
        // for at least 2000 ms before loading began.
        assertTrue("splash for 2 s, was " + Harness.splashMillis, Harness.splashMillis >= 2000);
        for (int i = 0; i < 13; i++) {
            // Loading must have filled these slots before the title appeared: 13 peep sprites and
            // 11 alien sprites.
            assertNotNull("peep sprite " + i, DefenderCanvas.peepSprites[i]);
        }
        for (int i = 0; i < 11; i++) {
            assertNotNull("alien sprite " + i, DefenderCanvas.alienSprites[i]);
        }
        assertNotNull(DefenderCanvas.worldSprites[7]);
        assertNotNull(DefenderCanvas.worldSprites[8]);
        assertNotNull(DefenderCanvas.fontImage);
        // The canvas takes its size from the emulated display, 176 by 220 here.
        assertEquals(176, DefenderCanvas.screenWidth);
        assertEquals(220, DefenderCanvas.screenHeight);
    }

    @Test
    public void titleMenuStepsOnePerPressWithinItsItems() throws Exception {
        // LEFT_SOFT opens the title from wherever the last test left off; minMenuItem is the first
        // item that can be chosen, 0 when there is saved progress to continue.
        Harness.press(Harness.LEFT_SOFT);
        int first = DefenderCanvas.minMenuItem;
        Harness.press(Harness.UP);
        assertEquals(first, DefenderCanvas.menuSelection);
        // A six-frame hold moves only one item, so a held key does not repeat.
        Harness.hold(Harness.DOWN, 6);
        assertEquals(first + 1, DefenderCanvas.menuSelection);
        for (int i = 0; i < 4; i++) {
            Harness.press(Harness.DOWN);
        }
        // The menu stops at item 3: from first + 1, four presses end there whether first was 0 (2,
        // 3, 3, 3) or 1 (3, 3, 3, 3).
        assertEquals(3, DefenderCanvas.menuSelection);
    }

    @Test
    public void instructionsShowTwoPagesThenTheTitle() throws Exception {
        // Item 2 opens the help screen, where menuSelection holds the page number.
        Harness.select(2);
        Harness.waitFor("help page 0", () -> DefenderCanvas.state == 5 && DefenderCanvas.menuSelection == 0);
        Harness.press(Harness.FIRE);
        assertEquals(5, DefenderCanvas.state);
        assertEquals(1, DefenderCanvas.menuSelection);
        Harness.press(Harness.FIRE);
        assertEquals(1, DefenderCanvas.state);
    }

    @Test
    public void newGameBriefsMissionOneThenPlays() throws Exception {
        Harness.select(1);
        // Mission 1 brings six peeps, a target of 50, and six objects in aliens, which at mission
        // 1 are all type 1, the peeps.
        Harness.waitFor("the briefing", () -> DefenderCanvas.state == 9);
        assertEquals(1, DefenderCanvas.mission);
        assertEquals(6, DefenderCanvas.peepsLeft);
        assertEquals(50, DefenderCanvas.safeTarget);
        assertEquals(6, DefenderCanvas.aliens.count);
        Harness.press(Harness.FIRE);
        assertEquals(3, DefenderCanvas.state);
    }

    @Test
    public void flyingTurnsClimbsDivesAndWraps() throws Exception {
        Harness.newGame();
        // '7' is passed as its character code; held for four frames it turns the ship left and
        // gives it a positive speedY.
        Harness.hold('7', 4);
        assertEquals(-1, DefenderCanvas.ship.dirX);
        assertTrue(DefenderCanvas.ship.speedY > 0);
        Harness.hold(Harness.RIGHT, 4);
        assertEquals(1, DefenderCanvas.ship.dirX);
        int y = DefenderCanvas.ship.y;
        // Smaller y is higher, so UP must lower it.
        Harness.hold(Harness.UP, 4);
        assertTrue(DefenderCanvas.ship.y < y);
        // The world is 512 wide, so one frame from x 511 must carry the ship back near 0 while its
        // screenX stays inside the 176-pixel screen.
        Harness.onGame(() -> DefenderCanvas.ship.x = 511);
        Harness.frames(1);
        assertTrue("wrapped to " + DefenderCanvas.ship.x, DefenderCanvas.ship.x < 20);
        assertTrue("on screen at " + DefenderCanvas.ship.screenX, DefenderCanvas.ship.screenX > 0 && DefenderCanvas.ship.screenX < 176);
    }

    @Test
    public void shotEnemyExplodesTurnsToDiamondAndComesBack() throws Exception {
        Harness.newGame();
        Harness.waitFor("the ship to fire", () -> DefenderCanvas.shots.count > 0);
        Enemy enemy = Harness.enemyAtShip((byte) 2);
        // Set 48 units along the world from the ship, wrapped at 512, so the ship's shots can
        // reach it.
        Harness.onGame(() -> enemy.x = (DefenderCanvas.ship.x + 48) % 512);
        // A shot enemy becomes type 5 and adds an effect of kind 0, the explosion.
        Harness.waitFor("the enemy to be shot", () -> enemy.type == 5);
        boolean exploded = false;
        for (int i = DefenderCanvas.effects.count; --i >= 0;) {
            exploded |= ((Effect) DefenderCanvas.effects.get(i)).kind == 0;
        }
        assertTrue(exploded);
        // Zeroing the timer cuts the wait before it returns as type 2.
        Harness.onGame(() -> enemy.timer = 0);
        Harness.waitFor("the enemy to come back", () -> enemy.type == 2);
        // score is only recomputed from the digits by updateScore, so it is called before checking
        // that the kill paid at least 25.
        DefenderCanvas.ship.updateScore();
        assertTrue(DefenderCanvas.ship.score >= 25);
    }

    @Test
    public void abductorCarriesAPeepAway() throws Exception {
        Harness.newGame();
        // One-element arrays carry values out of the lambdas, which can only capture effectively
        // final locals.
        Enemy[] peep = new Enemy[1];
        Harness.onGame(() -> {
            // The ship is moved far up and the peep's timer shortened; the test then waits for
            // whichever alien takes that peep as its target.
            DefenderCanvas.ship.y = -90;
            peep[0] = (Enemy) DefenderCanvas.aliens.get(0);
            peep[0].timer = 2;
        });
        Enemy[] found = new Enemy[1];
        Harness.waitFor("an abductor", () -> {
            for (int i = DefenderCanvas.aliens.count; --i >= 0;) {
                if (((Enemy) DefenderCanvas.aliens.get(i)).target == peep[0]) {
                    found[0] = (Enemy) DefenderCanvas.aliens.get(i);
                }
            }
            return found[0] != null;
        });
        Enemy abductor = found[0];
        assertEquals(0, abductor.type);
        // Dropping the type-0 abductor to y 90, just above the peep's ground line at 104, brings
        // on the grab, which stuns the peep and lifts it.
        Harness.onGame(() -> abductor.y = 90);
        Harness.waitFor("the grab", () -> peep[0].stunned && peep[0].y < 104);
        // Above the top both are removed and the peep counts as lost, taking peepsLeft from 6 to
        // 5.
        Harness.onGame(() -> abductor.y = -24);
        Harness.waitFor("the peep to be lost", () -> DefenderCanvas.peepsLeft == 5);
        assertTrue(peep[0].dead && abductor.dead);
    }

    @Test
    public void diamondsOpenTheDoorAndPeepsTeleport() throws Exception {
        Harness.newGame();
        Harness.onGame(() -> {
            DefenderCanvas.ship.energy = 990;
            // The other peeps are put far from the door, so none teleports in the same frame.
            for (int i = 1; i < 6; i++) {
                ((Enemy) DefenderCanvas.aliens.get(i)).x = 100;
            }
            ((Enemy) DefenderCanvas.aliens.get(0)).x = 240;
        });
        // die() on a type-3 enemy turns it into a diamond; one placed on the ship is caught there.
        Enemy diamond = new Enemy(0, 0, (byte) 3, null);
        Harness.onGame(() -> {
            diamond.x = DefenderCanvas.ship.x;
            diamond.y = DefenderCanvas.ship.y;
            diamond.die();
            DefenderCanvas.aliens.add(diamond);
        });
        Harness.waitFor("the diamond to be caught", () -> diamond.dead);
        Harness.waitFor("the door", () -> DefenderCanvas.ship.flashing);
        // A caught diamond gives 25 energy, and the assertion expects 1000 rather than 1015, so
        // energy is held at 1000 when the door opens.
        assertEquals(1000, DefenderCanvas.ship.energy);
        assertTrue(DefenderCanvas.ship.flashTimer > 0);
        // diamonds counts peeps that have teleported, and each one takes one from peepsLeft.
        Harness.waitFor("a peep to teleport", () -> DefenderCanvas.diamonds == 1 && DefenderCanvas.peepsLeft == 5);
    }

    @Test
    public void enemyShotsAndTouchesCostLivesUntilGameOver() throws Exception {
        Harness.newGame();
        Harness.waitFor("the ship to show", () -> !DefenderCanvas.ship.hidden);
        // An enemy-owned shot with no speed, set at an offset from the ship's position, so a
        // collision check finds it.
        Harness.onGame(() -> DefenderCanvas.shots.add(new Shot(1, (byte) 1, DefenderCanvas.ship.x + 6, DefenderCanvas.ship.y - 14, 0, 0)));
        Harness.waitFor("the hit", () -> DefenderCanvas.ship.lives == 2);
        Harness.waitFor("explosions", () -> DefenderCanvas.effects.count > 0);
        // After the hit pause runs out, respawnTimer counts down while GET READY shows.
        Harness.waitFor("GET READY", () -> DefenderCanvas.ship.hitPause == 0 && DefenderCanvas.ship.respawnTimer > 0);
        Harness.waitFor("the ship to come back", () -> !DefenderCanvas.ship.hidden);
        Harness.onGame(() -> DefenderCanvas.ship.lives = 1);
        Harness.enemyAtShip((byte) 3);
        // On the last life hitPause starts at 64 rather than 20, so a value above 50 marks GAME
        // OVER.
        Harness.waitFor("GAME OVER", () -> DefenderCanvas.ship.lives == 0 && DefenderCanvas.ship.hitPause > 50);
        Harness.waitFor("the title", () -> DefenderCanvas.state == 1);
    }

    @Test
    public void missionResultLeadsToNextMissionOrReplay() throws Exception {
        Harness.newGame();
        Harness.onGame(() -> {
            // With the door open and every alien moved to x 256, all six peeps teleport and the
            // mission ends with diamonds at 6.
            DefenderCanvas.ship.flashing = true;
            for (int i = 0; i < DefenderCanvas.aliens.count; i++) {
                ((Enemy) DefenderCanvas.aliens.get(i)).x = 256;
            }
        });
        Harness.waitFor("the result", () -> DefenderCanvas.state == 8);
        assertEquals(6, DefenderCanvas.diamonds);
        Harness.press(Harness.FIRE);
        Harness.waitFor("the next briefing", () -> DefenderCanvas.state == 9);
        // FIRE after a won mission moves to mission and level 2, which bring eight peeps.
        assertEquals(2, DefenderCanvas.mission);
        assertEquals(2, DefenderCanvas.level);
        assertEquals(8, DefenderCanvas.peepsLeft);
        Harness.press(Harness.FIRE);
        Harness.onGame(() -> {
            // Killing every alien loses the mission, and FIRE on that result replays mission 2.
            for (int i = 0; i < DefenderCanvas.aliens.count; i++) {
                ((Enemy) DefenderCanvas.aliens.get(i)).dead = true;
            }
        });
        Harness.waitFor("the result", () -> DefenderCanvas.state == 8);
        Harness.press(Harness.FIRE);
        Harness.waitFor("the same briefing", () -> DefenderCanvas.state == 9);
        assertEquals(2, DefenderCanvas.mission);
    }

    @Test
    public void rankingScoreEntersANameAndSavesIt() throws Exception {
        Harness.newGame();
        Harness.waitFor("the ship to show", () -> !DefenderCanvas.ship.hidden);
        Harness.onGame(() -> {
            DefenderCanvas.ship.lives = 1;
            // The second place of addScore is thousands, so this adds 5000, enough for a row in
            // the table; the enemy put on the ship then ends the game.
            DefenderCanvas.ship.addScore(0, 5, 0, 0, 0);
        });
        Harness.enemyAtShip((byte) 3);
        Harness.waitFor("name entry", () -> DefenderCanvas.state == 4);
        // newScoreIndex is the row the new score took; it keeps that value after entry ends.
        int row = DefenderCanvas.newScoreIndex;
        assertEquals(5000, DefenderCanvas.highScores[row]);
        Harness.press(Harness.FIRE);
        Harness.hold(Harness.RIGHT, 6);
        assertEquals(30, DefenderCanvas.nameCursor);
        Harness.press(Harness.FIRE);
        assertEquals("AB", DefenderCanvas.highScoreNames[row]);
        for (int i = 0; i < 4; i++) {
            Harness.press(Harness.LEFT);
        }
        assertEquals(27, DefenderCanvas.nameCursor);
        Harness.press(Harness.FIRE);
        Harness.press(Harness.RIGHT);
        Harness.press(Harness.FIRE);
        assertEquals(1, DefenderCanvas.state);
        assertEquals(row, DefenderCanvas.newScoreIndex);
        // Reading the saved record back must give the same row its score and the final name.
        Harness.onGame(DefenderCanvas::loadHighScores);
        assertEquals(5000, DefenderCanvas.highScores[row]);
        assertEquals("a", DefenderCanvas.highScoreNames[row]);
    }

    @Test
    public void savedProgressIsReadBackAndContinued() throws Exception {
        Harness.newGame();
        Harness.waitFor("the ship to show", () -> !DefenderCanvas.ship.hidden);
        // Game over on mission 4 saves that mission and level.
        Harness.onGame(() -> {
            DefenderCanvas.mission = 4;
            DefenderCanvas.level = 4;
            DefenderCanvas.ship.lives = 1;
        });
        Harness.enemyAtShip((byte) 3);
        Harness.waitFor("the title", () -> DefenderCanvas.state == 1);
        Harness.onGame(() -> {
            // Clearing the fields first shows loadHighScores reads them from the saved record;
            // minMenuItem 0 after showTitle means item 0, continuing, can be chosen.
            DefenderCanvas.savedMission = 0;
            DefenderCanvas.savedLevel = 0;
            DefenderCanvas.loadHighScores();
            DefenderCanvas.showTitle();
        });
        assertEquals(4, DefenderCanvas.savedMission);
        assertEquals(0, DefenderCanvas.minMenuItem);
        // Mission is set to 1 so the briefing can only show 4 if it came from the save.
        Harness.onGame(() -> DefenderCanvas.mission = 1);
        Harness.press(Harness.FIRE);
        Harness.waitFor("the saved mission", () -> DefenderCanvas.state == 9);
        assertEquals(4, DefenderCanvas.mission);
        assertEquals(4, DefenderCanvas.level);
    }

    @Test
    public void pauseDropsToTitleAndUnpauseResumesPlay() throws Exception {
        Harness.newGame();
        // '*' in play drops to the title with item 0 selected; FIRE there resumes with the same
        // alien count, so the world is not rebuilt.
        Harness.press('*');
        assertEquals(1, DefenderCanvas.state);
        assertEquals(0, DefenderCanvas.menuSelection);
        int aliens = DefenderCanvas.aliens.count;
        Harness.press(Harness.FIRE);
        assertEquals(3, DefenderCanvas.state);
        assertEquals(aliens, DefenderCanvas.aliens.count);
        // pauseApp also shows the title and stops the loop; after startApp, FIRE resumes play.
        Harness.onGame(() -> DefenderCanvas.midlet.pauseApp());
        assertEquals(1, DefenderCanvas.state);
        assertFalse(DefenderCanvas.running);
        Harness.onGame(() -> DefenderCanvas.midlet.startApp());
        Harness.press(Harness.FIRE);
        assertEquals(3, DefenderCanvas.state);
    }

    @Test
    public void cheatCodeTogglesInvulnerabilityAndVibrates() throws Exception {
        Harness.press(Harness.LEFT_SOFT);
        boolean before = DefenderCanvas.cheatEnabled;
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        // Each vibration shows up as the text counted below on System.out, so output is redirected
        // while the keys are entered.
        System.setOut(new PrintStream(printed, true));
        try {
            for (char key : "*4631#".toCharArray()) {
                Harness.press(key);
            }
            assertEquals(!before, DefenderCanvas.cheatEnabled);
            // Another code, then the first again, which switches the cheat back.
            for (char key : "*7977#*4631#".toCharArray()) {
                Harness.press(key);
            }
        } finally {
            System.setOut(out);
        }
        assertEquals(before, DefenderCanvas.cheatEnabled);
        // Three codes entered, three vibrations expected; split with limit -1 keeps trailing empty
        // pieces, so the piece count minus one is the exact number of matches.
        assertEquals(3, printed.toString().split("vibra 100 100", -1).length - 1);
    }

    @Test
    public void softKeysOpenTheTitleFromAnyScreen() throws Exception {
        Harness.select(2);
        // RIGHT_SOFT leaves the help pages for the title, and LEFT_SOFT leaves play for it.
        Harness.press(Harness.RIGHT_SOFT);
        assertEquals(1, DefenderCanvas.state);
        Harness.newGame();
        Harness.press(Harness.LEFT_SOFT);
        assertEquals(1, DefenderCanvas.state);
    }

    @Test
    public void everyPictureDecodesAtTheSizeTheCodeCuts() throws Exception {
        String[] names = {"/lg", "/titlea.png", "/titleb.png", "/cartoon.png", "/tit.png", "/ft.png", "/ship.png", "/fx.png"};
        // Width and height of each picture, in the order of names.
        int[][] sizes = {{72, 44}, {128, 64}, {128, 64}, {64, 64}, {128, 80}, {128, 48}, {64, 32}, {128, 48}};
        for (int i = 0; i < names.length; i++) {
            Image image = Image.createImage(names[i]);
            assertArrayEquals(names[i], sizes[i], new int[] {image.getWidth(), image.getHeight()});
        }
        ImageLoader loader = new ImageLoader("/pal");
        for (int i = 0; i < DefenderCanvas.spriteOffsets.length; i++) {
            Image image = loader.loadImage("/world1.dat", DefenderCanvas.spriteOffsets[i]);
            // Size of world record i: 8 by 8 from 26 on, 16 by 16 for 24, 25 and where i % 4 is 3,
            // 32 by 16 where i % 4 is 0, else 16 by 8; so record 5 is 16 by 8 and record 7 is 16
            // by 16.
            int[] size = i >= 26 ? new int[] {8, 8} : i >= 24 || i % 4 == 3 ? new int[] {16, 16} : i % 4 == 0 ? new int[] {32, 16} : new int[] {16, 8};
            assertArrayEquals("record " + i, size, new int[] {image.getWidth(), image.getHeight()});
        }
        // A resource stream may hand over fewer bytes than asked for in one read.
        ClassLoader shortReads = new ClassLoader(GameTest.class.getClassLoader()) {
            @Override
            protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
                // Only ImageLoader is defined here; every other class comes from the parent, so
                // ImageLoader still sees the game's classes.
                if (!name.equals("ImageLoader")) {
                    return super.loadClass(name, resolve);
                }
                try {
                    // The class file is read from the parent's class path, which must be a
                    // directory for Paths.get to resolve the URI.
                    byte[] code = Files.readAllBytes(Paths.get(getParent().getResource("ImageLoader.class").toURI()));
                    return defineClass(name, code, 0, code.length);
                } catch (IOException | URISyntaxException e) {
                    throw new ClassNotFoundException(name, e);
                }
            }

            @Override
            public InputStream getResourceAsStream(String name) {
                // Each read hands back at most 7 bytes, so a record decodes only if loadImage
                // keeps reading until it is complete.
                return new FilterInputStream(super.getResourceAsStream(name)) {
                    @Override
                    public int read(byte[] b, int off, int len) throws IOException {
                        return super.read(b, off, Math.min(len, 7));
                    }
                };
            }
        };
        // Resources asked for through this copy of the class come from this loader; reflection is
        // needed because it is a different type from the ImageLoader the test compiles against.
        Class<?> shortLoader = shortReads.loadClass("ImageLoader");
        Object loaderOfShortReads = shortLoader.getConstructor(String.class).newInstance("/pal");
        Image record = (Image) shortLoader.getMethod("loadImage", String.class, int.class)
                .invoke(loaderOfShortReads, "/world1.dat", DefenderCanvas.spriteOffsets[0]);
        assertNotNull("a record read in short pieces", record);
        assertEquals(32, record.getWidth());
    }

    @Test
    public void saveStoreStartsEmptyAndKeepsTheLastRecord() throws Exception {
        SaveStore first = new SaveStore("probe");
        // No other test uses this name and records live in memory, so the store starts empty.
        assertFalse(first.open());
        first.out.writeInt(1);
        first.close();
        SaveStore second = new SaveStore("probe");
        second.out.writeInt(2);
        // A second instance writes without opening first; its close replaces the record.
        second.close();
        SaveStore third = new SaveStore("probe");
        assertTrue(third.open());
        assertEquals(2, third.in.readInt());
        // The stream ends after the four bytes of the int, so the record holds only the last value
        // written.
        assertEquals(-1, third.in.read());
    }
}
