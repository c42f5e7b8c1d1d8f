package synapse;

import static org.junit.Assert.assertEquals;

import java.lang.reflect.Proxy;
import java.util.Hashtable;

import org.junit.Test;

import robocode.ScannedRobotEvent;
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
		bot.target.distance = 100000;
	}

	private Enemy scan(long time, String name, double energy, double distance, double velocity) {
		ScannedRobotEvent e = new ScannedRobotEvent(name, energy, 0, distance, 0, velocity, false);
		e.setTime(time);
		intel.useEvent(e);
		return bot.targets.get(name);
	}

	@Test
	public void marksTheScanThatFindsAnEnemyStoppedOrReversed() {
		scan(10, "a", 100, 300, 8);
		Enemy a = scan(11, "a", 100, 300, 8);
		assertEquals(10, a.lastStopped);
		scan(12, "a", 100, 300, 0);
		assertEquals(12, a.lastStopped);
		scan(20, "a", 100, 300, 6);
		scan(21, "a", 100, 300, -2);
		assertEquals(21, a.lastStopped);
	}
}
