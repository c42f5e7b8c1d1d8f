/*
 * Checks Geomancy's behaviour by running real Robocode battles through Battle and reading back the
 * recorded turn snapshots and each round's printed output. Two battles are built lazily and cached
 * in static fields: a four-round duel against sample.SpinBot with painting on, and a two-round
 * melee of five robots from fixed start positions. Every test that uses them reads the same run,
 * so none may change it, and the outcome of each check depends on how those particular battles
 * went. The surfing test runs its own one-round battles instead. Geomancy is always robot index 0,
 * as Battle lists it first.
 */
package synapse;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;

import robocode.BattleResults;
import robocode.Rules;
import robocode.control.RobotSetup;
import robocode.control.snapshot.BulletState;
import robocode.control.snapshot.IBulletSnapshot;
import robocode.control.snapshot.IRobotSnapshot;
import robocode.control.snapshot.ITurnSnapshot;
import robocode.control.snapshot.RobotState;
import robocode.util.Utils;

/**
 * The jobs of the robot, each seen in a real battle.
 */
public class GeomancyTest {
	/**
	 * Null until the first test that needs each battle, then shared by all later tests in the
	 * class.
	 */
	private static Battle duel, melee;

	/** Geomancy against sample.SpinBot with robot painting on, shared by the tests that read it */
	private static Battle duel() {
		if (duel == null) {
			// The property is set only around this run and cleared afterwards, so battles started
			// later, the melee and the surfing test's own, run without it.
			System.setProperty("PAINTING", "true");
			duel = Battle.run(4, "sample.SpinBot");
			System.clearProperty("PAINTING");
		}
		return duel;
	}

	private static Battle melee() {
		// Geomancy starts at the centre, 400,300, facing north, and the four samples at 200 or 600
		// across and 100 or 500 up, in the order they are listed; the radar spin test relies on
		// this layout.
		if (melee == null)
			melee = Battle.run(2, "sample.MyFirstRobot,sample.Crazy,sample.SittingDuck,sample.Target",
					new RobotSetup(400.0, 300.0, 0.0), new RobotSetup(200.0, 500.0, 0.0), new RobotSetup(200.0, 100.0, 0.0),
					new RobotSetup(600.0, 100.0, 0.0), new RobotSetup(600.0, 500.0, 0.0));
		return melee;
	}

	/** how many of the others are alive */
	private static int others(ITurnSnapshot t) {
		// Robot 0's own state is ignored, so the count stays right after Geomancy dies; at the
		// melee's start it is 4.
		int n = 0;
		for (IRobotSnapshot r : t.getRobots())
			if (r.getState() != RobotState.DEAD && r.getRobotIndex() > 0)
				n++;
		return n;
	}

	/** every turn's snapshot of Geomancy's bullets in the round */
	private static List<IBulletSnapshot> bullets(Battle b, int round) {
		// A bullet shows up once for every turn it exists, so the same id repeats in the list;
		// callers that count bullets deduplicate by getBulletId.
		List<IBulletSnapshot> bullets = new ArrayList<>();
		for (ITurnSnapshot t : b.turns)
			for (IBulletSnapshot s : t.getBullets())
				if (t.getRound() == round && s.getOwnerIndex() == 0)
					bullets.add(s);
		return bullets;
	}

	@Test
	public void startsFightsAndPrintsRoundStats() {
		Battle b = duel();
		boolean listed = false;
		for (BattleResults r : b.results)
			listed |= r.getTeamLeaderName().equals("synapse.Geomancy");
		assertTrue(listed);
		for (String round : b.output())
			assertTrue(round, round.contains("<<< stats >>>"));
		// The sixth recorded turn of the first round; 0xff000000 is opaque black in ARGB.
		assertEquals(0xff000000, b.turns.get(5).getRobots()[0].getBodyColor());
	}

	@Test
	public void countsEachBulletThatHitOnce() {
		Battle b = duel();
		List<String> out = b.output();
		for (int round = 0; round < out.size(); round++) {
			// Collected by id, so a bullet seen in the HIT_VICTIM state over several turns counts
			// once.
			Set<Integer> hit = new HashSet<>();
			for (IBulletSnapshot s : bullets(b, round))
				if (s.getState() == BulletState.HIT_VICTIM)
					hit.add(s.getBulletId());
			Matcher m = Pattern.compile("(\\d+) of (\\d+) shots fired hit").matcher(out.get(round));
			assertTrue(out.get(round), m.find());
			int printed = Integer.parseInt(m.group(1));
			// the killing bullet's hit comes after the round's stats
			assertTrue(out.get(round) + hit.size(), printed == hit.size() || printed == hit.size() - 1);
			// Hits printed may never exceed shots printed.
			assertTrue(printed <= Integer.parseInt(m.group(2)));
		}
	}

	@Test
	public void meleeRadarTurnsBackTowardTheEnemySeenLongestAgo() {
		// last keeps the last nonzero radar turn, so a turn with the radar still does not hide a
		// reversal; for example turns of 0.7, 0, -0.7 count one reversal.
		int turnsBack = 0;
		double last = 0;
		ITurnSnapshot before = null;
		for (ITurnSnapshot t : melee().turns) {
			// Skips the first turn of each round, where headings start afresh, and turns with only
			// one enemy left, where the radar locks instead.
			if (before != null && before.getRound() == t.getRound() && others(t) > 1) {
				double turn = Utils.normalRelativeAngle(t.getRobots()[0].getRadarHeading() - before.getRobots()[0].getRadarHeading());
				if (turn * last < 0)
					turnsBack++;
				if (turn != 0)
					last = turn;
			}
			before = t;
		}
		assertTrue(turnsBack > 0);
	}

	@Test
	public void intelSightsEachEnemyOncePerRound() {
		// A split limit of -1 keeps trailing empty pieces, so pieces minus one is the exact number
		// of sightings even when the message ends the output; each enemy must be sighted exactly
		// once per round.
		for (String round : melee().output())
			for (String name : new String[] { "MyFirstRobot", "Crazy", "SittingDuck", "Target" })
				assertEquals(round, 1, round.split("new enemy sighted: sample." + name + "\n", -1).length - 1);
	}

	@Test
	public void radarSpinsThenLocksInADuelAndGreysWhenOneIsLeft() {
		// Geomancy faces north in the middle, the others at its corners, so the spin sees them one
		// by one
		int sighted = 0;
		// Walks the melee from its first turn until four sightings have been printed; every turn
		// after the first must turn the radar more than 0.4 radians counter-clockwise.
		for (int i = 0; sighted < 4; i++) {
			IRobotSnapshot me = melee().turns.get(i).getRobots()[0];
			if (i > 0)
				assertTrue("spin " + i, Utils.normalRelativeAngle(me.getRadarHeading() - melee().turns.get(i - 1).getRobots()[0].getRadarHeading()) < -0.4);
			sighted += me.getOutputStreamSnapshot().split("new enemy sighted").length - 1;
		}
		boolean grey = false;
		// At some turn with exactly one enemy left, Geomancy's scan colour must be the grey
		// 77,77,77.
		for (ITurnSnapshot t : melee().turns)
			grey |= others(t) == 1 && t.getRobots()[0].getScanColor() == new Color(77, 77, 77).getRGB();
		assertTrue("grey", grey);

		int locked = 0, turns = 0;
		for (ITurnSnapshot t : duel().turns) {
			IRobotSnapshot me = t.getRobots()[0], it = t.getRobots()[1];
			// Skips the first 20 turns of each round, while the radar may still be searching.
			if (t.getTurn() > 20 && others(t) == 1) {
				turns++;
				// atan2 of the x difference over the y difference gives Robocode's bearing, zero
				// at north and growing clockwise.
				double bearing = Math.atan2(it.getX() - me.getX(), it.getY() - me.getY());
				if (Math.abs(Utils.normalRelativeAngle(me.getRadarHeading() - bearing)) < 0.1)
					locked++;
			}
		}
		// More than 95% of these turns must have the radar within 0.1 radians of the opponent.
		assertTrue(locked + " of " + turns, locked > 0.95 * turns);
	}

	@Test
	public void paintsWavesAndPathEndsInADuel() throws Exception {
		int orange = 0, beige = 0, grey = 0, painted = 0;
		for (ITurnSnapshot t : duel().turns.subList(0, 400)) {
			// the engine's own classes, as its window replays a robot's painting
			IRobotSnapshot me = t.getRobots()[0];
			// getGraphicsCalls is not on IRobotSnapshot, so it is looked up on the snapshot's
			// concrete class.
			Object calls = me.getClass().getMethod("getGraphicsCalls").invoke(me);
			// a disabled enemy is driven at, with no path to mark
			if (calls == null || others(t) != 1 || t.getRobots()[1].getEnergy() == 0)
				continue;
			painted++;
			BufferedImage image = new BufferedImage(800, 600, BufferedImage.TYPE_INT_RGB);
			// The engine's replay class is loaded through the snapshot's own class loader and
			// driven by reflection to draw the recorded calls onto an 800 by 600 image.
			Class<?> replay = me.getClass().getClassLoader().loadClass("net.sf.robocode.robotpaint.Graphics2DSerialized");
			Object g = replay.newInstance();
			replay.getMethod("setPaintingEnabled", boolean.class).invoke(g, true);
			replay.getMethod("processTo", Graphics2D.class, Object.class).invoke(g, image.createGraphics(), calls);
			boolean o = false, b = false, gr = false;
			for (int x = 0; x < 800; x++)
				for (int y = 0; y < 600; y++) {
					Color c = new Color(image.getRGB(x, y));
					// Each test accepts a colour at any brightness by checking channel ratios
					// within 2: an orange pixel with red 255 needs blue 0 and green within 2 of
					// 77.
					o |= c.getBlue() == 0 && c.getRed() > 40 && Math.abs(c.getGreen() - c.getRed() * 77 / 255) <= 2;
					b |= c.getBlue() > 40 && Math.abs(c.getGreen() - c.getRed() * 218 / 223) <= 2 && Math.abs(c.getBlue() - c.getRed() * 169 / 223) <= 2;
					gr |= c.equals(Color.GRAY);
				}
			orange += o ? 1 : 0;
			beige += b ? 1 : 0;
			grey += gr ? 1 : 0;
		}
		assertTrue(painted > 0 && orange > 0 && beige > 0);
		// Grey must appear in every painted turn, whereas orange and beige need only appear in at
		// least one.
		assertEquals(painted, grey);
	}

	@Test
	public void surfsWavesHoldsItsDistanceAndStopsWhenAlone() {
		// no waves from a robot that never fires: about 400 until our own shots cost energy, then 150
		Battle b = Battle.run(1, "sample.SittingDuck", new RobotSetup(400.0, 100.0, 0.0), new RobotSetup(400.0, 500.0, 0.0));
		// A quarter of the way in at turn 25, the gap must still be 400 within 15.
		assertEquals(400, distance(b.turns.get(25)), 15);
		int end = b.turns.size() - 1;
		// Steps back from the last recorded turn to the last one where the SittingDuck still
		// lived.
		while (others(b.turns.get(end)) == 0)
			end--;
		assertEquals(150, distance(b.turns.get(end)), 20);
		// Ten turns after that last turn, Geomancy must be standing still.
		assertEquals(0, b.turns.get(end + 10).getRobots()[0].getVelocity(), 0);

		// sample.TrackFire fires from where it stands whenever it can, so a wave is always in the
		// air: the waves are surfed both ways round, off the walls
		b = Battle.run(1, "sample.TrackFire", new RobotSetup(400.0, 100.0, 0.0), new RobotSetup(400.0, 500.0, 0.0));
		int reversals = 0;
		double last = 0;
		// From turn 40, while TrackFire lives, the gap must stay within 100 of 400 and the
		// velocity must change sign at least once, the last nonzero velocity standing in for turns
		// at rest.
		for (ITurnSnapshot t : b.turns.subList(40, b.turns.size()))
			if (others(t) == 1) {
				assertEquals(400, distance(t), 100);
				double v = t.getRobots()[0].getVelocity();
				reversals += v * last < 0 ? 1 : 0;
				last = v != 0 ? v : last;
			}
		assertTrue(reversals > 0);
		assertFalse(b.output().get(0).contains("Hit wall"));
	}

	/**
	 * Straight-line distance between robots 0 and 1, so it only means something in a two-robot
	 * battle.
	 */
	private static double distance(ITurnSnapshot t) {
		IRobotSnapshot me = t.getRobots()[0], it = t.getRobots()[1];
		return Math.hypot(it.getX() - me.getX(), it.getY() - me.getY());
	}

	@Test
	public void gunFiresAimedShotsOfChosenPowerAndHits() {
		Battle b = duel();
		List<String> out = b.output();
		int hits = 0;
		for (int round = 0; round < 4; round++) {
			Set<Integer> fired = new HashSet<>();
			for (IBulletSnapshot s : bullets(b, round)) {
				fired.add(s.getBulletId());
				// hits counts snapshots in the HIT_VICTIM state, which may repeat an id; only hits
				// > 0 is checked.
				hits += s.getState() == BulletState.HIT_VICTIM ? 1 : 0;
				assertTrue(s.getPower() >= 0.1 && s.getPower() <= 3);
			}
			Matcher m = Pattern.compile("of (\\d+) shots fired").matcher(out.get(round));
			assertTrue(m.find());
			// Distinct bullet ids in the round must match the shots-fired count printed for it.
			assertEquals(fired.size(), Integer.parseInt(m.group(1)));
		}
		assertTrue(hits > 0);
	}

	@Test
	public void printsRoundStatsThatAddUp() {
		// Captures, in order: shots hit, shots fired, hit percentage, power hit, power fired,
		// power percentage and average power from the printed stats block.
		Pattern stats = Pattern.compile("<<< stats >>>\n    (\\d+) of (\\d+) shots fired hit \\((\\d+)%\\).\n    ([\\d.]+) of ([\\d.]+) power fired hit \\((\\d+)%\\).\n    Average power was ([\\d.]+)");
		List<String> out = duel().output();
		for (int round = 0; round < 4; round++) {
			Matcher m = stats.matcher(out.get(round));
			assertTrue(out.get(round), m.find());
			double hit = Integer.parseInt(m.group(1)), fired = Integer.parseInt(m.group(2));
			double powerHit = Double.parseDouble(m.group(4)), powerFired = Double.parseDouble(m.group(5));
			double sum = 0;
			Set<Integer> seen = new HashSet<>();
			for (IBulletSnapshot s : bullets(duel(), round))
				if (seen.add(s.getBulletId()))
					sum += s.getPower();
			assertEquals(sum, powerFired, 0.001);
			// The printed percentages must be rounded ratios: 3 of 12 shots gives 25; the power
			// one may differ by 1.
			assertEquals(Math.round(100 * hit / fired), Integer.parseInt(m.group(3)));
			assertEquals(Math.round(100 * powerHit / powerFired), Integer.parseInt(m.group(6)), 1);
			assertEquals(powerFired / fired, Double.parseDouble(m.group(7)), 0.01);
		}
	}

	@Test
	public void dancesAfterAWin() {
		int danced = 0, colours = 0, sinceWin = 0;
		ITurnSnapshot before = duel().turns.get(0);
		for (ITurnSnapshot t : duel().turns) {
			IRobotSnapshot me = t.getRobots()[0], was = before.getRobots()[0];
			// Resets on a new round or while any enemy lived on the previous turn, else grows by
			// one, so it counts turns since the last enemy died.
			sinceWin = before.getRound() != t.getRound() || others(before) > 0 ? 0 : sinceWin + 1;
			// from the second turn after the win, while the round goes on; the body turns as
			// the dance or, with a wave still in the air, the movement sets it
			if (sinceWin > 1 && sinceWin < 20 && me.getState() != RobotState.DEAD) {
				double body = Utils.normalRelativeAngle(me.getBodyHeading() - was.getBodyHeading());
				double gun = Utils.normalRelativeAngle(me.getGunHeading() - was.getGunHeading());
				double radar = Utils.normalRelativeAngle(me.getRadarHeading() - was.getRadarHeading());
				// Each turn the gun must move exactly the full gun turn rate beyond the body's
				// turn, and the radar exactly the full radar turn rate beyond the gun's.
				assertEquals(Rules.GUN_TURN_RATE_RADIANS, gun - body, 1e-9);
				assertEquals(Rules.RADAR_TURN_RATE_RADIANS, radar - gun, 1e-9);
				danced++;
				colours += me.getScanColor() != was.getScanColor() ? 1 : 0;
			}
			before = t;
		}
		assertTrue(danced > 0);
		// The scan colour must change in more than 90% of the dance turns.
		assertTrue(colours > 0.9 * danced);
	}
}
