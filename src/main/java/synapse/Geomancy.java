package synapse;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.geom.Point2D;
import java.util.Hashtable;
import java.util.Vector;

import robocode.Rules;

public class Geomancy extends JoshBot {

	private Module movement;

	public void run() {
		
		// init some values
		location = new Point2D.Double(0,0);
		oldLocation = new Point2D.Double(0,0);
		oldOldLocation = new Point2D.Double(0,0);

		// modules are objects that hook onto events by implementing an event method and doing stuff with the
		// event, or (in the case of Movement) storing the results internally so the module can make a good
		// decision later.  modules can be added to change strategy, decoupling the main() bot from the 
		// actual implementation of event handling.
		modules = new Vector<>(4);
		// Modules tick and receive events in list order, so Intel records a scan before the radar,
		// movement and gun read it.
		modules.add(new Intel(this));				// logs information from the battle
		modules.add(new SpotLight(this));		// moves radar to track the targets
		// Kept in its own field so onWin can go on ticking movement after the other modules stop.
		modules.add(movement = new AutoSurfer(this));		// moves the robot and calculates bullet dodging quality
		modules.add(new AutoSegmentedGun(this));	// aims the gun to hit the target
		
		setColors(new Color(0,0,0), new Color(255,77,0), new Color(223,218,169), new Color(255,255,255), new Color(223,218,169));

		// keep track of enemy robots
		targets = new Hashtable<>();
		target = new Enemy();
		// Far enough that Intel switches to the first enemy it scans.
		target.distance = 100000;
		
		// get our movement and guns going independent of each other
		setAdjustGunForRobotTurn(true);
		setAdjustRadarForGunTurn(true);
		
		while (true) {
			// Own position and velocity history is refreshed before modules tick so they read this
			// turn's values.
			super.updateInternalVars();
			// tick will set our moves for this turn.
			// execute will 'go.'
			for (Module m : modules)
				m.tick();
			execute();
		}
	}

	// huzzah!  we won!  now switch some stuff off and go OWN this round
	public void onWin() {
		// Gun and radar follow the body again so all three spin together; this loop never returns,
		// and only movement still ticks.
		setAdjustGunForRobotTurn(false);
		setAdjustRadarForGunTurn(false);
		while (true) {
			super.updateInternalVars();
			setScanColor(Color.getHSBColor((float)Math.random(), 1.0f, 1.0f));
			setTurnRightRadians(Rules.MAX_TURN_RATE_RADIANS);
			setTurnGunRightRadians(Rules.GUN_TURN_RATE_RADIANS);
			setTurnRadarRightRadians(Rules.RADAR_TURN_RATE_RADIANS);
			movement.tick();
			execute();
		}
	}
	
	public void onPaint(Graphics2D g) {
		for (Module m : modules)
			m.doPaint(g);
	}
	
}
