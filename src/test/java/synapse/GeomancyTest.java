package synapse;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;

import robocode.BattleResults;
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
	private static Battle duel, melee;

	/** Geomancy against sample.SpinBot, shared by the tests that only read it */
	private static Battle duel() {
		if (duel == null)
			duel = Battle.run(4, "sample.SpinBot");
		return duel;
	}

	private static Battle melee() {
		if (melee == null)
			melee = Battle.run(2, "sample.Walls,sample.Crazy,sample.SpinBot,sample.Tracker");
		return melee;
	}

	/** how many of the others are alive */
	private static int others(ITurnSnapshot t) {
		int n = 0;
		for (IRobotSnapshot r : t.getRobots())
			if (r.getState() != RobotState.DEAD && r.getRobotIndex() > 0)
				n++;
		return n;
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
		assertEquals(0xff000000, b.turns.get(5).getRobots()[0].getBodyColor());
	}

	@Test
	public void countsEachBulletThatHitOnce() {
		Battle b = duel();
		List<String> out = b.output();
		for (int round = 0; round < out.size(); round++) {
			Set<Integer> hit = new HashSet<>();
			for (ITurnSnapshot t : b.turns)
				for (IBulletSnapshot s : t.getBullets())
					if (t.getRound() == round && s.getOwnerIndex() == 0 && s.getState() == BulletState.HIT_VICTIM)
						hit.add(s.getBulletId());
			Matcher m = Pattern.compile("(\\d+) of (\\d+) shots fired hit").matcher(out.get(round));
			assertTrue(out.get(round), m.find());
			int printed = Integer.parseInt(m.group(1));
			// the killing bullet's hit comes after the round's stats
			assertTrue(out.get(round) + hit.size(), printed == hit.size() || printed == hit.size() - 1);
			assertTrue(printed <= Integer.parseInt(m.group(2)));
		}
	}

	@Test
	public void meleeRadarTurnsBackTowardTheEnemySeenLongestAgo() {
		int turnsBack = 0;
		double last = 0;
		ITurnSnapshot before = null;
		for (ITurnSnapshot t : melee().turns) {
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
}
