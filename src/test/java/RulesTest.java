/*
 * Checks mission rules by driving a Game with key presses and timed sleeps, then reading its named
 * values through num and get. Each test first asserts the character and clip its mission gives, so
 * later counts have a known base. Firing checks rest on wall-clock sleeps, so they hold only while
 * the game keeps pace with real time. withItem hands the two item tests a game already in play.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The rules a mission rests on: each character's fire, reloads, the reserve and the items. */
public class RulesTest {

    @Test
    public void theAutomaticFiresWhileFireIsHeldAndStopsOnRelease() throws Exception {
        Game game = Game.cheatMissionList();
        game.startMission(21);
        // Mission 21 gives character 2 with a clip of 30, so holding fire for three seconds must
        // spend at least three rounds to reach 27 or fewer.
        assertEquals(2, game.num("characterIndex"));
        assertEquals(30, game.num("ammo"));
        game.aimAtUnit(20000);
        game.hold(Game.FIRE);
        Thread.sleep(3000);
        game.release(Game.FIRE);
        // The 300 ms pause lets a shot in progress finish before after is read, so the check a
        // second later fails only if firing went on after release.
        Thread.sleep(300);
        int after = game.num("ammo");
        assertTrue("several shots while held: " + after, after <= 27);
        Thread.sleep(1000);
        assertEquals("no shot after release", after, game.num("ammo"));
    }

    @Test
    public void theRifleChargesWhileFireIsHeldAndFiresOnRelease() throws Exception {
        Game game = Game.cheatMissionList();
        game.startMission(34);
        assertEquals(3, game.num("characterIndex"));
        assertEquals(12, game.num("ammo"));
        game.aimAtUnit(20000);
        game.hold(Game.FIRE);
        Thread.sleep(700);
        // A charge of 4 or more with the clip still at 12 shows that holding charges without
        // spending; release then spends one round and clears the charge.
        assertTrue("charging", game.num("shotCharge") >= 4);
        assertEquals("nothing fired yet", 12, game.num("ammo"));
        game.release(Game.FIRE);
        Thread.sleep(300);
        assertEquals(11, game.num("ammo"));
        assertEquals(0, game.num("shotCharge"));
    }

    @Test
    public void theShotgunReloadsFromTheReserve() throws Exception {
        // Mission 19 gives the shotgun (a clip of 2) and a reserve of 24 rounds.
        Game game = Game.cheatMissionList();
        game.startMission(19);
        assertEquals(1, game.num("characterIndex"));
        assertEquals(2, game.num("ammo"));
        assertEquals(22, game.num("ammoReserve"));
        // Aims again before each press because the last target may be dead; the cap of 20 presses
        // ends the loop even if the clip never empties.
        for (int shots = 0; shots < 20 && game.num("ammo") > 0; shots++) {
            game.aimAtUnit(20000);
            game.press(Game.FIRE);
        }
        assertEquals(0, game.num("ammo"));
        // DOWN refills the clip to 2, and the reserve pays the same 2, going from 22 to 20.
        game.press(Game.DOWN);
        Thread.sleep(1000);
        assertEquals(2, game.num("ammo"));
        assertEquals(20, game.num("ammoReserve"));
    }

    /**
     * Wins the mission whose reward is an item, then starts another mission with the item picked
     * in the picker's column; returns with play started.
     */
    private static Game withItem(int rewardMission, int column, int mission) throws Exception {
        Game game = Game.cheatMissionList();
        game.startMission(rewardMission);
        game.cheatWin();
        game.fireThrough();
        game.waitScreen(4, 3000);
        game.settle();
        while (game.num("currentMission") != mission) {
            game.press(game.num("currentMission") > mission ? Game.LEFT : Game.RIGHT);
        }
        for (int screen : new int[] {21, 37, 20}) {
            game.fireThrough();
            game.waitScreen(screen, 3000);
        }
        game.settle();
        // With a target past column 1, one step right reaches an item this run does not own, and
        // FIRE there must keep the picker on screen 20.
        if (column > 1) {
            game.press(Game.RIGHT);
            game.press(Game.FIRE);
            assertEquals("a column whose item is not owned is refused", 20, game.screen());
        }
        while (game.num("column") != column) {
            game.press(Game.RIGHT);
        }
        game.press(Game.FIRE);
        game.waitScreen(33, 3000);
        game.fireThrough();
        game.waitScreen(6, 3000);
        game.settle();
        return game;
    }

    @Test
    public void theExtendedClipDoublesTheClipWhenPickedBeforeTheMission() throws Exception {
        // Mission 36's reward is the item of the picker's last column.
        Game game = withItem(36, 4, 21);
        assertEquals(8, game.num("equippedItem"));
        assertEquals(60, game.num("ammo"));
    }

    @Test
    public void theBodyArmourTakesAThirdOffEachHit() throws Exception {
        // Mission 26's reward is the item of the picker's second column.
        Game game = withItem(26, 2, 2);
        assertEquals(2, game.num("equippedItem"));
        // Each frame of an attack by these units takes 16, less a third: 11.
        int last = game.num("health");
        assertEquals(500, last);
        // Polls every 10 ms and counts each change of health as one hit, which must be 11. Leaving
        // screen 6 also ends the loop, so the last check needs at least one hit.
        for (int hits = 0; hits < 3 && game.screen() == 6; ) {
            int now = game.num("health");
            if (now != last) {
                assertEquals(11, last - now);
                last = now;
                hits++;
            }
            Thread.sleep(10);
        }
        assertTrue(last < 500);
    }

    @Test
    public void killsDropHealthPacksThatTheAimCollectsAndThreeUses() throws Exception {
        // Mission 37: the shotgun, a health pack from every kill, and health draining away.
        Game game = Game.cheatMissionList();
        game.startMission(37);
        assertEquals(0, game.num("healthPacks"));
        long end = System.currentTimeMillis() + 20000;
        while (game.num("healthPacks") == 0 && System.currentTimeMillis() < end) {
            // A row whose second value is 7 is taken as a health pack, and the last one found is
            // chased. The order of choice is: move the aim to its slot, then FIRE to collect, then
            // reload an empty clip, else aim and fire for a kill.
            int[][] units = (int[][]) game.get("units");
            int pack = -1;
            for (int s = 0; s < units.length; s++) {
                if (units[s][1] == 7) {
                    pack = s;
                }
            }
            if (pack >= 0 && pack != game.num("currentSlot")) {
                game.press(pack < game.num("currentSlot") ? Game.LEFT : Game.RIGHT);
            } else if (pack >= 0) {
                game.press(Game.FIRE);
            } else if (game.num("ammo") == 0) {
                game.press(Game.DOWN);
            } else {
                game.aimAtUnit(5000);
                game.press(Game.FIRE);
            }
        }
        assertEquals(1, game.num("healthPacks"));
        while (game.num("health") > 300) {
            Thread.sleep(50);
        }
        int before = game.num("health");
        // Key 3 spends the pack; the bound allows 20 of its 190 to be lost to the drain before
        // health is read.
        game.press('3');
        assertEquals(0, game.num("healthPacks"));
        assertTrue("+190, less the drain meanwhile", game.num("health") >= before + 170);
    }
}
