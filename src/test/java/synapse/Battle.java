package synapse;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import robocode.BattleResults;
import robocode.control.BattleSpecification;
import robocode.control.BattlefieldSpecification;
import robocode.control.RobocodeEngine;
import robocode.control.RobotSetup;
import robocode.control.events.BattleAdaptor;
import robocode.control.events.BattleCompletedEvent;
import robocode.control.events.TurnEndedEvent;
import robocode.control.snapshot.ITurnSnapshot;

/**
 * Runs a battle of synapse.Geomancy, robot 0, in real Robocode with the robots folder that the
 * build fills, and keeps every turn and the results.
 */
class Battle extends BattleAdaptor {
	private static RobocodeEngine engine;

	final List<ITurnSnapshot> turns = new ArrayList<>();
	BattleResults[] results;

	static Battle run(int rounds, String others, RobotSetup... setups) {
		if (engine == null)
			engine = new RobocodeEngine(new File("target"));
		Battle b = new Battle();
		engine.addBattleListener(b);
		engine.runBattle(new BattleSpecification(new BattlefieldSpecification(800, 600), rounds, 450, 0.1, 100,
				false, engine.getLocalRepository("synapse.Geomancy," + others), setups.length > 0 ? setups : null), true);
		engine.removeBattleListener(b);
		// the engine closes the robots' jars after it reports the battle over: wait for that
		for (Thread t : Thread.getAllStackTraces().keySet())
			if (t.getName().equals("Battle Thread"))
				try {
					t.join();
				} catch (InterruptedException e) {
					throw new IllegalStateException(e);
				}
		return b;
	}

	public void onTurnEnded(TurnEndedEvent e) {
		turns.add(e.getTurnSnapshot());
	}

	public void onBattleCompleted(BattleCompletedEvent e) {
		results = e.getSortedResults();
	}

	/** what Geomancy printed in each round */
	List<String> output() {
		List<String> rounds = new ArrayList<>();
		for (ITurnSnapshot t : turns) {
			if (t.getRound() == rounds.size())
				rounds.add("");
			rounds.set(t.getRound(), rounds.get(t.getRound()) + t.getRobots()[0].getOutputStreamSnapshot());
		}
		return rounds;
	}
}
