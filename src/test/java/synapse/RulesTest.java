package synapse;

import static org.junit.Assert.assertEquals;

import java.awt.geom.Point2D;
import java.util.TreeSet;

import org.junit.Test;

/**
 * The rules that the jobs rest on.
 */
public class RulesTest {

	@Test
	public void wavesOrderByEtaAndKeepTies() {
		Point2D.Double origin = new Point2D.Double(100, 100);
		TreeSet<Wave> waves = new TreeSet<>();
		waves.add(new Wave(origin, new Point2D.Double(100, 500), 10, 2, 1, 0, new int[0], 0));
		waves.add(new Wave(origin, new Point2D.Double(100, 486), 11, 2, 1, 0, new int[0], 0));
		waves.add(new Wave(origin, new Point2D.Double(100, 200), 12, 2, 1, 0, new int[0], 0));
		assertEquals(3, waves.size());
		assertEquals(12, waves.first().ctime);
		assertEquals(waves.higher(waves.first()).eta, waves.last().eta);
	}
}
