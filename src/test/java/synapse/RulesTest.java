/*
 * Unit tests, with no battle, for Wave ordering and guess factors, the segmentation axes and
 * Segmentation bookkeeping, the Util helpers, BotState's one-turn physics and AutoSurfer's
 * weighing of two waves. Enemies are built by setting fields directly. The surfer test gives
 * Geomancy a proxy peer with an 800 by 800 field and reaches AutoSurfer's private waves, positions
 * and getDanger by reflection.
 */
package synapse;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.geom.Point2D;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import org.junit.Test;

import robocode.Rules;
import robocode.robotinterfaces.peer.IAdvancedRobotPeer;
import synapse.segmentation.Acceleration;
import synapse.segmentation.Axis;
import synapse.segmentation.LastStopped;
import synapse.segmentation.Velocity;

/**
 * The rules that the jobs rest on.
 */
public class RulesTest {

	@Test
	public void wavesOrderByEtaAndKeepTies() {
		Point2D.Double origin = new Point2D.Double(100, 100);
		TreeSet<Wave> waves = new TreeSet<>();
		// Power 2 bullets travel 14 a turn, so the first two waves arrive together, 10 + 400/14 =
		// 11 + 386/14; the set must keep both ties, and the third, only 100 away, comes first.
		waves.add(new Wave(origin, new Point2D.Double(100, 500), 10, 2, 1, 0, new int[0], 0));
		waves.add(new Wave(origin, new Point2D.Double(100, 486), 11, 2, 1, 0, new int[0], 0));
		waves.add(new Wave(origin, new Point2D.Double(100, 200), 12, 2, 1, 0, new int[0], 0));
		assertEquals(3, waves.size());
		assertEquals(12, waves.first().ctime);
		assertEquals(waves.higher(waves.first()).eta, waves.last().eta);
	}

	@Test
	public void wavesGiveTheGuessFactorOfABearing() {
		// Power 3 bullets travel 11 a turn, so the escape angle is asin(8/11): a point on the line
		// to the target gives 0, one at the full escape angle gives 1.
		Wave w = new Wave(new Point2D.Double(0, 0), new Point2D.Double(0, 100), 0, 3, 1, 0, new int[0], 0);
		double escape = Math.asin(8 / 11.0);
		assertEquals(0, Wave.getGuessFactor(w, 0, 50), 1e-9);
		assertEquals(1, Wave.getGuessFactor(w, 100 * Math.sin(escape), 100 * Math.cos(escape)), 1e-9);
		Wave counter = new Wave(new Point2D.Double(0, 0), new Point2D.Double(0, 100), 0, 3, -1, 0, new int[0], 0);
		// With direction -1, a point at half the escape angle on the negative side gives +0.5, so
		// direction sets the sign.
		assertEquals(0.5, Wave.getGuessFactor(counter, -100 * Math.sin(escape / 2), 100 * Math.cos(escape / 2)), 1e-9);
	}

	/**
	 * Fields not passed in keep their defaults.
	 */
	private static Enemy enemy(double velocity, double oldVelocity, long ctime, long oldCtime, long lastStopped, double distance) {
		Enemy e = new Enemy();
		e.velocity = velocity;
		e.oldVelocity = oldVelocity;
		e.ctime = ctime;
		e.oldCtime = oldCtime;
		e.lastStopped = lastStopped;
		e.distance = distance;
		return e;
	}

	@Test
	public void axesMapValuesOntoClampedSegments() {
		assertEquals(7, new Velocity(12).getSegmentationIndex(enemy(5, 0, 1, 0, 0, 100)));
		// A speed of 9, past the axis range, clamps to the top index 11.
		assertEquals(11, new Velocity(12).getSegmentationIndex(enemy(9, 0, 1, 0, 0, 100)));
		assertEquals(0, new Velocity(12).getSegmentationIndex(enemy(-8, 0, 1, 0, 0, 100)));
		// slowing from 8 to 6 over two turns is 1 a turn, the top of -2..1
		assertEquals(3, new Acceleration(4).getSegmentationIndex(enemy(6, 8, 12, 10, 0, 100)));
		assertEquals(1, new Acceleration(4).getSegmentationIndex(enemy(8, 7, 11, 10, 0, 100)));
		assertEquals(1, new LastStopped(10).getSegmentationIndex(enemy(8, 8, 130, 129, 100, 200)));
	}

	@Test
	public void segmentationsIndexBucketAndScore() {
		Segmentation s = new Segmentation(31, new Axis[] { new Velocity(12), new Acceleration(4) }, 4);
		int index = s.getIndex(enemy(5, 8, 12, 10, 0, 100));
		// The velocity axis gives 7 and the acceleration axis 3, combined as 7 * 4 + 3 = 31.
		assertEquals(7 * 4 + 3, index);
		assertEquals(0, s.getFitness(index), 0);

		// Two hits at guess factor -1 make bucket 0 the peak, falling off through buckets 1 and 2,
		// and raise fitness above 1; a later hit at 0 lifts the middle bucket 15 above 14.
		s.registerHit(-1, index, true);
		s.registerHit(-1, index, true);
		double[] buckets = s.getBuckets(index);
		assertEquals(buckets[0], s.getMaximum(index), 0);
		assertTrue(buckets[0] > buckets[1] && buckets[1] > buckets[2]);
		assertTrue(s.getFitness(index) > 1);
		s.registerHit(0, index, false);
		assertTrue(s.getBuckets(index)[15] > s.getBuckets(index)[14]);

		s.registerSuccess(index);
		// Two registered hits and one success give 2 shots and a ratio of 0.5.
		assertEquals(2, s.getShots(index));
		assertEquals(0.5, s.getHitRatio(index), 0);
		s.clearHits();
		// clearHits zeroes the ratio but keeps the shot count; an index never shot reports 0, not
		// NaN.
		assertEquals(0, s.getHitRatio(index), 0);
		assertEquals(2, s.getShots(index));
		assertEquals(0, s.getHitRatio(0), 0);
	}

	@Test
	public void utilTurnsBearingsAndLimits() {
		assertEquals(Math.PI / 2, Util.absoluteBearing(new Point2D.Double(0, 0), new Point2D.Double(10, 0)), 1e-9);
		assertEquals(Math.PI, Math.abs(Util.absoluteBearing(10, 10, 10, 0)), 1e-9);
		// limit takes the minimum, value and maximum in that order and clamps: 5 becomes 3 and -5
		// becomes 1.
		assertEquals(3, Util.limit(1, 5, 3), 0);
		assertEquals(1, Util.limit(1, -5, 3), 0);
		// A turn beyond a quarter circle is driven with the back: 2.5 becomes 2.5 - π, and
		// backAsFrontAhead then gives -1.
		assertEquals(2.5 - Math.PI, Util.backAsFrontTurn(2.5), 1e-9);
		assertEquals(-2.5 + Math.PI, Util.backAsFrontTurn(-2.5), 1e-9);
		assertEquals(1, Util.backAsFrontTurn(1), 0);
		assertEquals(-1, Util.backAsFrontAhead(2.5));
		assertEquals(1, Util.backAsFrontAhead(1));
		assertEquals(Math.asin(8 / 11.0), Util.maxEscapeAngle(11), 1e-9);
		assertEquals(1, Util.bestSegment(new double[][] { { 0, 0 }, { 5, 1 }, { 9, 9 } }, 4, 2));
	}

	@Test
	public void botStateDrivesOneTurnAsRobocodeWould() {
		Geomancy bot = new Geomancy();
		bot.location = new Point2D.Double(100, 100);
		bot.time = 5;
		BotState start = new BotState(bot);

		// From rest facing north, one turn speeds up by 1 and moves y from 100 to 101, while the
		// start state stays unchanged.
		BotState next = start.iterate(0);
		assertEquals(1, next.velocity, 1e-9);
		assertEquals(101, next.location.y, 1e-9);
		assertEquals(6, next.time);
		assertEquals(100, start.location.y, 0);
		assertEquals(0, start.velocity, 0);

		for (int i = 0; i < 9; i++)
			next = next.iterate(0);
		assertEquals(Rules.MAX_VELOCITY, next.velocity, 1e-9);
		// a turn at full speed is limited to 4 degrees
		assertEquals(Rules.getTurnRateRadians(8), next.iterate(Math.PI / 2).heading, 1e-9);
		// a heading behind is driven backwards: brake by 2, then past zero
		BotState back = next.iterate(Math.PI);
		// Braking from 8 gives 6, and the heading stays 0 because a target straight behind needs
		// no turn.
		assertEquals(6, back.velocity, 1e-9);
		assertEquals(0, back.heading, 1e-9);
		// Three more brakes go 6, 4, 2, 0, then speeding from 0 gives -1.
		for (int i = 0; i < 3; i++)
			back = back.iterate(Math.PI);
		assertEquals(0, back.velocity, 1e-9);
		assertEquals(-1, back.iterate(Math.PI).velocity, 1e-9);
		back.velocity = 1;
		// From 1, braking by 2 reaches zero halfway through the turn, leaving half a turn of
		// acceleration: -(1 - 1/2) * 1 = -0.5.
		assertEquals(-0.5, back.iterate(Math.PI).velocity, 1e-9);
	}

	@SuppressWarnings("unchecked")
	@Test
	public void surferWeighsASecondWaveBetweenTheTwoInBothDirections() throws Exception {
		Geomancy bot = new Geomancy();
		bot.setPeer((IAdvancedRobotPeer) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { IAdvancedRobotPeer.class },
				(proxy, method, args) -> method.getName().startsWith("getBattleField") ? 800.0 : 0.0));
		bot.location = new Point2D.Double(400, 300);
		bot.time = 100;
		bot.target = new Enemy();
		bot.target.location = new Point2D.Double(400, 700);
		bot.target.live = true;
		AutoSurfer surfer = new AutoSurfer(bot);
		// a wave of power 3 arrives first, one of power 0.5 fired later arrives after it
		Wave w = new Wave(bot.target.location, bot.location, 80, 3, 1, 0, new int[8], 0);
		Wave w2 = new Wave(bot.target.location, bot.location, 100, 0.5, 1, 0, new int[8], 0);
		Field waves = AutoSurfer.class.getDeclaredField("waves"), positions = AutoSurfer.class.getDeclaredField("positions");
		waves.setAccessible(true);
		positions.setAccessible(true);
		((TreeSet<Wave>) waves.get(surfer)).add(w);
		((TreeSet<Wave>) waves.get(surfer)).add(w2);
		// One tick builds the predicted paths in positions from the two waves placed in the
		// private set.
		surfer.tick();

		Method danger = AutoSurfer.class.getDeclaredMethod("getDanger", Wave.class, Point2D.Double.class, long.class);
		danger.setAccessible(true);
		// each state of the path both ways round weighs the two waves' dangers, so lies between them
		Set<Integer> directions = new HashSet<>();
		for (BotState s : (List<BotState>) positions.get(surfer)) {
			double d1 = (double) danger.invoke(surfer, w, s.location, s.time), d2 = (double) danger.invoke(surfer, w2, s.location, s.time);
			// Only states after now are checked, and those where getDanger gives -1 for the later
			// wave or both dangers are equal are skipped, since strictly between needs two
			// different values.
			if (s.time > bot.time && d2 != -1 && d1 != d2) {
				assertTrue(s.danger > Math.min(d1, d2) && s.danger < Math.max(d1, d2));
				directions.add(s.clockwise);
			}
		}
		// Checked states must come from both directions round.
		assertEquals(2, directions.size());
	}
}
