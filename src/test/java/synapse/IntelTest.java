/*
 * Unit-tests Intel without a battle by feeding it hand-built events. The Geomancy gets a proxy
 * peer that answers every call with 0.0, so it stands at 0,0 facing north, and its targets table
 * and a far-off placeholder target are set by hand. scan builds a ScannedRobotEvent straight ahead
 * with the given time, passes it to Intel and returns the Enemy Intel keeps under that name.
 */
package synapse;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import java.lang.reflect.Proxy;
import java.util.Hashtable;

import org.junit.Test;

import robocode.Bullet;
import robocode.BulletHitEvent;
import robocode.HitByBulletEvent;
import robocode.HitRobotEvent;
import robocode.HitWallEvent;
import robocode.RobotDeathEvent;
import robocode.ScannedRobotEvent;
import robocode.SkippedTurnEvent;
import robocode.robotinterfaces.peer.IAdvancedRobotPeer;

/**
 * Intel's records, fed the events that Robocode would send to a robot standing at 0,0 facing
 * north.
 */
public class IntelTest {
	private final Geomancy bot = new Geomancy();
	private final Intel intel = new Intel(bot);

	public IntelTest() {
		bot.setPeer((IAdvancedRobotPeer) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[] { IAdvancedRobotPeer.class }, (proxy, method, args) -> 0.0));
		bot.targets = new Hashtable<>();
		bot.target = new Enemy();
		// The placeholder sits 100000 away, so the first enemy scanned counts as much closer and
		// becomes the target.
		bot.target.distance = 100000;
	}

	private Enemy scan(long time, String name, double energy, double distance, double velocity) {
		// Bearing 0 and heading 0, so the enemy lies due north at the given distance.
		ScannedRobotEvent e = new ScannedRobotEvent(name, energy, 0, distance, 0, velocity, false);
		e.setTime(time);
		intel.useEvent(e);
		return bot.targets.get(name);
	}

	@Test
	public void marksTheScanThatFindsAnEnemyStoppedOrReversed() {
		scan(10, "a", 100, 300, 8);
		Enemy a = scan(11, "a", 100, 300, 8);
		// The first scan's time stands until a scan finds the enemy stopped (12) or moving the
		// other way, 6 then -2 (21).
		assertEquals(10, a.lastStopped);
		scan(12, "a", 100, 300, 0);
		assertEquals(12, a.lastStopped);
		scan(20, "a", 100, 300, 6);
		scan(21, "a", 100, 300, -2);
		assertEquals(21, a.lastStopped);
	}

	@Test
	public void booksHitsRamsAndWallsSoTheyAreNotTakenForShots() {
		Enemy a = scan(10, "a", 100, 300, 8);
		assertEquals(0, a.energyDrop, 0);
		scan(11, "a", 98, 300, 8);
		// Dropping from 100 to 98 between scans books a drop of 2.
		assertEquals(2, a.energyDrop, 1e-9);
		// our bullet of power 2 takes 10, theirs of power 1 gives them 3, a ram takes 0.6
		intel.useEvent(new BulletHitEvent("a", 88, new Bullet(0, 0, 0, 2, "me", "a", false, 1)));
		intel.useEvent(new HitByBulletEvent(0, new Bullet(0, 0, 0, 1, "a", "me", false, 1)));
		intel.useEvent(new HitRobotEvent("a", 0, 90.4, false));
		// 98 minus our hit's 10 is the 88 the hit event reports; plus 3 and minus 0.6 gives 90.4,
		// so the scan leaves no unexplained drop.
		scan(12, "a", 90.4, 300, 8);
		assertEquals(0, a.energyDrop, 1e-9);
		// stopped from 8 against a wall since the last scan: the 3 lost is no shot
		scan(13, "a", 87.4, 300, 0);
		assertEquals(0, a.energyDrop, 1e-9);
	}

	@Test
	public void targetsAMuchCloserEnemyAndDropsTheDead() {
		Enemy a = scan(10, "a", 100, 400, 8);
		assertSame(a, bot.target);
		scan(11, "b", 100, 300, 8);
		// b, 300 away, is 100 closer than a but does not take over; c at 270, 130 closer, does.
		assertSame(a, bot.target);
		Enemy c = scan(12, "c", 100, 270, 8);
		assertSame(c, bot.target);
		intel.useEvent(new RobotDeathEvent("c"));
		assertFalse(bot.targets.containsKey("c"));
		// The dead enemy is removed from targets and its ctime set to Long.MAX_VALUE, and the next
		// scan of b replaces it as target.
		assertEquals(Long.MAX_VALUE, c.ctime);
		Enemy b = scan(13, "b", 100, 300, 8);
		assertSame(b, bot.target);
	}

	@Test
	public void printsWallHitsAndSkippedTurns() {
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		// System.out is swapped for a buffer and restored in finally, so a failing call cannot
		// leave later tests printing into it.
		System.setOut(new PrintStream(printed, true));
		try {
			bot.oldVelocity = 8;
			intel.useEvent(new HitWallEvent(0));
			intel.useEvent(new SkippedTurnEvent(7));
		} finally {
			System.setOut(out);
		}
		assertTrue(printed.toString(), printed.toString().startsWith("Hit wall and took damage.\nSkipped turn"));
	}
}
