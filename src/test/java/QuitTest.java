/*
 * Checks in a JVM of its own that choosing the title's last item, 3, saves progress and ends the
 * MIDlet: the mission 3 set just before quitting must come back in savedMission when the saved
 * record is read again.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** QUIT ends the MIDlet, so it has a JVM of its own. */
public class QuitTest {
    @Test
    public void quitSavesThenDestroysTheMidlet() throws Exception {
        Harness.boot();
        Harness.onGame(() -> DefenderCanvas.mission = 3);
        while (DefenderCanvas.menuSelection < 3) {
            Harness.press(Harness.DOWN);
        }
        // Only the press is sent; press() would go on waiting for frames after the MIDlet is gone.
        Harness.onGame(() -> DefenderCanvas.midlet.game.keyPressed(Harness.FIRE));
        Harness.waitFor("notifyDestroyed", () -> MIDletBridge.getCurrentMIDlet() != DefenderCanvas.midlet);
        assertFalse(DefenderCanvas.running);
        DefenderCanvas.savedMission = 0;
        DefenderCanvas.loadHighScores();
        assertEquals(3, DefenderCanvas.savedMission);
    }
}
