/*
 * Checks the game's rules on the plain JVM, calling update, move, advance, fire and checkHit by
 * hand, one call per frame. Before each test, freshWorld puts a new Player, empty entity lists, a
 * Random seeded with 7, mission 1 and the cheat off into the static fields of DefenderCanvas,
 * which the entity methods read and add to, as the checks on its shots, effects and ship show.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

import org.junit.Before;
import org.junit.Test;

/** The rules that play rests on, without the emulator. */
public class RulesTest {
    private Player ship;

    @Before
    public void freshWorld() {
        // A fixed seed makes random choices in setupLevel and the entities repeat from run to run.
        DefenderCanvas.random = new Random(7);
        DefenderCanvas.ship = ship = new Player();
        DefenderCanvas.aliens = new EntityList();
        DefenderCanvas.shots = new EntityList();
        DefenderCanvas.effects = new EntityList();
        DefenderCanvas.mission = 1;
        DefenderCanvas.cheatEnabled = false;
    }

    @Test
    public void scoreDigitsCarryIntoHigherDigits() {
        // Carry from the right: 5 + 15 = 20 leaves 0, carries 2; 9 + 2 = 11 leaves 1, carries 1; 9
        // + 1 = 10 leaves 0, carries 1; the digits read 0 1 0 1 0.
        ship.addScore(0, 0, 9, 9, 5);
        ship.addScore(0, 0, 0, 0, 15);
        assertArrayEquals(new int[] {0, 1, 0, 1, 0}, ship.scoreDigits);
        ship.updateScore();
        assertEquals(1010, ship.score);
        // Thousands 1 + 9 = 10 carries into the top place, and 0 + 9 + 1 = 10 carries out of it,
        // which still counts as 100000: 100010.
        ship.addScore(9, 9, 0, 0, 0);
        ship.updateScore();
        assertEquals(100010, ship.score);
    }

    @Test
    public void loseLifeSkipsAHiddenOrPausedShipSparesItWithTheCheatAndEndsTheGameAtZero() {
        // A freshly spawned ship is hidden, so the first loseLife changes nothing.
        ship.spawn(16, 3);
        ship.loseLife();
        assertEquals(3, ship.lives);
        ship.hidden = false;
        // With the cheat on, a hit costs no life and starts no hit pause.
        DefenderCanvas.cheatEnabled = true;
        ship.loseLife();
        assertEquals(3, ship.lives);
        assertEquals(0, ship.hitPause);
        DefenderCanvas.cheatEnabled = false;
        ship.loseLife();
        assertEquals(2, ship.lives);
        // A normal hit starts a 20-frame hit pause and a 40-frame respawn wait; a second hit while
        // paused is ignored.
        assertEquals(20, ship.hitPause);
        assertEquals(40, ship.respawnTimer);
        ship.loseLife();
        assertEquals(2, ship.lives);
        ship.hitPause = 0;
        ship.lives = 1;
        // These 25 points are never passed through updateScore by the test, yet score reads 25
        // after the last life goes, so the game-over path updates it.
        ship.addScore(0, 0, 0, 2, 5);
        ship.loseLife();
        assertEquals(0, ship.lives);
        assertEquals(64, ship.hitPause);
        assertEquals(25, ship.score);
    }

    @Test
    public void fireWaitsForTheCooldownAndTheHitPause() {
        ship.spawn(16, 3);
        EntityList shots = new EntityList();
        // Two fires in one frame make one player-owned shot moving 16 per move.
        ship.fire(shots);
        ship.fire(shots);
        assertEquals(1, shots.count);
        Shot shot = (Shot) shots.get(0);
        assertEquals(0, shot.owner);
        assertEquals(16, shot.dx);
        // Three updates do not end the cooldown; after a fourth, only the hit pause holds fire
        // back.
        for (int i = 0; i < 3; i++) {
            ship.update();
        }
        ship.fire(shots);
        assertEquals(1, shots.count);
        ship.update();
        ship.hitPause = 5;
        ship.fire(shots);
        assertEquals(1, shots.count);
        ship.hitPause = 0;
        ship.fire(shots);
        assertEquals(2, shots.count);
    }

    /**
     * collide tests hitX rather than x, so it is set directly on an enemy-owned shot.
     */
    private static Shot enemyShotAt(int hitX) {
        Shot shot = new Shot(1, (byte) 1, 0, 0, 0, 0);
        shot.hitX = hitX;
        return shot;
    }

    @Test
    public void collideTakesOnlyItsTargetOwnerAndCountsTouchingEdges() {
        // With hitX 100 and third and fourth arguments 10 and 6, a first argument from 90 to 106
        // hits and 89 or 107 misses, so both edges count; a second argument of 22 hits and 23
        // misses. A fifth argument of 0 misses this owner-1 shot even where they overlap.
        assertFalse(enemyShotAt(100).collide(100, 16, 10, 6, 0));
        assertTrue(enemyShotAt(100).collide(106, 22, 10, 6, 1));
        assertTrue(enemyShotAt(100).collide(90, 10, 10, 6, 1));
        assertFalse(enemyShotAt(100).collide(107, 16, 10, 6, 1));
        assertFalse(enemyShotAt(100).collide(89, 16, 10, 6, 1));
        assertFalse(enemyShotAt(100).collide(100, 23, 10, 6, 1));
        Shot shot = enemyShotAt(100);
        shot.collide(100, 16, 10, 6, 1);
        assertTrue(shot.dead);
    }

    @Test
    public void moveEndsShotsByLifeAndBoundsAndWrapsTheWorld() {
        Shot shot = new Shot(0, (byte) 0, 500, 0, 16, 0);
        // 500 + 16 = 516 wraps to 16 in the 512-wide world.
        shot.move();
        assertEquals(16, shot.x);
        for (int i = 1; i < 8; i++) {
            shot.move();
        }
        assertFalse(shot.dead);
        // Eight moves leave a player shot alive; the ninth ends it.
        shot.move();
        assertTrue(shot.dead);
        Shot back = new Shot(0, (byte) 0, 0, 0, -16, 0);
        // 0 - 16 wraps to 496.
        back.move();
        assertEquals(496, back.x);
        // An enemy shot ends when y goes from 88 to 89, or at the top from -144 to -145.
        Shot low = new Shot(1, (byte) 1, 0, 87, 0, 1);
        low.move();
        assertFalse(low.dead);
        low.move();
        assertTrue(low.dead);
        Shot high = new Shot(1, (byte) 1, 0, -143, 0, -1);
        high.move();
        assertFalse(high.dead);
        high.move();
        assertTrue(high.dead);
        // A type-2 shot ends on its first move.
        Shot other = new Shot(0, (byte) 2, 0, 0, 1, 0);
        other.move();
        assertTrue(other.dead);
    }

    @Test
    public void shootingAnAbductorFreesThePeepWhichBouncesToTheGround() {
        // The peep stands on the ground at 104; it is lifted to 58 and stunned as if carried
        // before the abductor is shot.
        Enemy peep = new Enemy(100, 104, (byte) 1, null);
        Enemy abductor = new Enemy(0, 50, (byte) 0, peep);
        peep.y = 58;
        peep.stun();
        abductor.release();
        assertEquals(5, abductor.type);
        assertEquals(7, abductor.phase);
        assertFalse(peep.stunned);
        List<Integer> bounces = new ArrayList<>();
        // Each time the peep passes y 103 going up, its speed is recorded: the bounces weaken by
        // one, -3, -2, -1, until it rests at 104.
        for (int i = 0; i < 300; i++) {
            peep.update(0);
            if (peep.y == 103 && peep.speedY < 0) {
                bounces.add(peep.speedY);
            }
        }
        assertEquals(Arrays.asList(-3, -2, -1), bounces);
        assertEquals(104, peep.y);
        assertEquals(0, peep.speedY);
    }

    @Test
    public void aDiamondShowsFrameSevenThenEightThenGoes() {
        Enemy diamond = new Enemy(0, 0, (byte) 3, null);
        diamond.die();
        // Frame 7 shows for the first 100 updates, frame 8 from the 101st through the 165th, and
        // the 166th removes the diamond.
        for (int i = 0; i < 100; i++) {
            diamond.update(0);
        }
        assertEquals(7, diamond.phase);
        diamond.update(0);
        assertEquals(8, diamond.phase);
        for (int i = 0; i < 64; i++) {
            diamond.update(0);
        }
        assertFalse(diamond.dead);
        diamond.update(0);
        assertTrue(diamond.dead);
    }

    private Enemy touching(byte type) {
        // Just touching the ship: 8 below it, with hitX 8 left of the ship's screenX, a screen
        // position rather than a world one.
        Enemy enemy = new Enemy(0, ship.y + 8, type, null);
        enemy.hitX = ship.screenX - 8;
        return enemy;
    }

    private int lastEffectKind() {
        return ((Effect) DefenderCanvas.effects.get(DefenderCanvas.effects.count - 1)).kind;
    }

    @Test
    public void checkHitPaysForDiamondsAndCostsALifeForEnemies() {
        ship.screenX = 50;
        ship.y = 40;
        Enemy big = touching((byte) 3);
        big.die();
        // A diamond on frame 7 gives 25 energy and an effect of kind 3; one on frame 8 gives 10
        // and kind 2; together they add 60 to the score.
        big.checkHit();
        assertTrue(big.dead);
        assertEquals(25, ship.energy);
        assertEquals(3, lastEffectKind());
        Enemy small = touching((byte) 3);
        small.die();
        small.phase = 8;
        small.checkHit();
        assertEquals(35, ship.energy);
        assertEquals(2, lastEffectKind());
        ship.updateScore();
        assertEquals(60, ship.score);
        ship.lives = 3;
        // A touching type-2 enemy costs no life, nor does a type-3 one a unit apart; only the
        // touching type-3 one takes a life.
        touching((byte) 2).checkHit();
        assertEquals(3, ship.lives);
        Enemy apart = touching((byte) 3);
        apart.hitX--;
        apart.checkHit();
        assertEquals(3, ship.lives);
        touching((byte) 3).checkHit();
        assertEquals(2, ship.lives);
    }

    @Test
    public void abductorLiftsItsPeepAndBothAreGoneAboveTheTop() {
        Enemy peep = new Enemy(100, 104, (byte) 1, null);
        Enemy abductor = new Enemy(0, 0, (byte) 0, peep);
        // From y 95 over the peep at 104, the abductor must at some point climb above 90 with the
        // peep stunned 8 below it, until both die past y -32.
        abductor.y = 95;
        boolean lifted = false;
        for (int i = 0; i < 400 && !abductor.dead; i++) {
            abductor.update(0);
            if (abductor.speedY < 0 && abductor.y < 90) {
                lifted = true;
                assertTrue(peep.stunned);
                assertEquals(abductor.y + 8, peep.y);
            }
        }
        assertTrue(lifted);
        assertTrue(abductor.dead && peep.dead);
        assertTrue(abductor.y < -32);
    }

    @Test
    public void onlyAbductorsShootAndOnlyFromMissionTwo() {
        // The ship is up and to the right of the abductor at (0, 50), so an aimed shot gets dx 1
        // and dy -1.
        ship.x = 200;
        ship.y = 20;
        Enemy abductor = new Enemy(0, 50, (byte) 0, new Enemy(100, 104, (byte) 1, null));
        // On mission 1 no shot is made, and on mission 2 a type-2 enemy makes none.
        abductor.fire();
        assertEquals(0, DefenderCanvas.shots.count);
        DefenderCanvas.mission = 2;
        new Enemy(100, 50, (byte) 2, null).fire();
        assertEquals(0, DefenderCanvas.shots.count);
        abductor.fire();
        Shot shot = (Shot) DefenderCanvas.shots.get(0);
        assertEquals(1, shot.owner);
        assertEquals(1, shot.dx);
        assertEquals(-1, shot.dy);
        // Firing sets fireTimer to at least 24 before the next shot.
        assertTrue(abductor.fireTimer >= 24);
    }

    private static int advancesUntilDone(Effect effect) {
        int calls = 0;
        // Capped at 100 calls, so an effect that never ends fails the count instead of hanging.
        while (!effect.done && calls < 100) {
            effect.advance();
            calls++;
        }
        return calls;
    }

    @Test
    public void explosionsEndOnTheThirteenthAdvanceAndPopupsRiseForTwelve() {
        // An explosion is done on its 13th advance, a popup and a kind-2 effect on their 12th, the
        // popup rising one unit each time from 50 to 38 and ending at stage 1.
        assertEquals(13, advancesUntilDone(new Effect(0, 0, (byte) 0)));
        Effect popup = new Effect(0, 50, (byte) 3);
        assertEquals(12, advancesUntilDone(popup));
        assertEquals(38, popup.y);
        assertEquals(1, popup.stage);
        assertEquals(12, advancesUntilDone(new Effect(0, 0, (byte) 2)));
    }

    @Test
    public void aWalkDownwardSeesEachObjectOnceWhileRemovingAndAdding() {
        EntityList list = new EntityList();
        for (int i = 0; i < 5; i++) {
            list.add(i);
        }
        List<Object> seen = new ArrayList<>();
        // From the top slot down: at 4 the 4 is removed, at 3 the 9 is appended above the walk,
        // then 2 and 0 are removed, leaving 1, 3, 9 with each original item seen once.
        for (int slot = list.count; --slot >= 0;) {
            Object item = list.get(slot);
            seen.add(item);
            if ((Integer) item % 2 == 0) {
                list.removeAt(slot);
            }
            if (item.equals(3)) {
                list.add(9);
            }
        }
        assertEquals(Arrays.asList(4, 3, 2, 1, 0), seen);
        assertEquals(3, list.count);
        assertEquals(Arrays.asList(1, 3, 9), Arrays.asList(list.get(0), list.get(1), list.get(2)));
        list.clear();
        assertEquals(0, list.count);
    }

    @Test
    public void laterMissionsBringMoreEnemiesAndAHigherTarget() {
        // Each row: mission, safeTarget, then the counts of type-1, type-2 and type-3 objects
        // setupLevel adds.
        int[][] expected = {{1, 50, 6, 0, 0}, {2, 85, 8, 0, 0}, {3, 50, 6, 6, 0}, {4, 50, 6, 6, 4}, {5, 85, 8, 6, 6}};
        for (int[] row : expected) {
            // setupLevel adds to aliens, so the list is emptied before each mission.
            DefenderCanvas.aliens.clear();
            DefenderCanvas.mission = (byte) row[0];
            DefenderCanvas.setupLevel();
            int[] types = new int[6];
            for (int i = 0; i < DefenderCanvas.aliens.count; i++) {
                types[((Enemy) DefenderCanvas.aliens.get(i)).type]++;
            }
            assertArrayEquals("mission " + row[0], new int[] {row[1], row[2], row[3], row[4]},
                    new int[] {DefenderCanvas.safeTarget, types[1], types[2], types[3]});
            // quota and peepsLeft start equal.
            assertEquals(DefenderCanvas.quota, DefenderCanvas.peepsLeft);
        }
    }
}
