package synapse;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import robocode.BattleResults;

/**
 * The jobs of the robot, each seen in a real battle.
 */
public class GeomancyTest {

	@Test
	public void startsFightsAndPrintsRoundStats() {
		Battle b = Battle.run(2, "sample.SpinBot");
		boolean listed = false;
		for (BattleResults r : b.results)
			listed |= r.getTeamLeaderName().equals("synapse.Geomancy");
		assertTrue(listed);
		for (String round : b.output())
			assertTrue(round, round.contains("<<< stats >>>"));
		assertEquals(0xff000000, b.turns.get(5).getRobots()[0].getBodyColor());
	}
}
