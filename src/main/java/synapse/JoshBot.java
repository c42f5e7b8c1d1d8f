package synapse;

import java.awt.geom.Point2D;
import java.util.Hashtable;
import java.util.Vector;

import robocode.AdvancedRobot;
import robocode.BulletHitBulletEvent;
import robocode.BulletHitEvent;
import robocode.DeathEvent;
import robocode.HitByBulletEvent;
import robocode.HitRobotEvent;
import robocode.HitWallEvent;
import robocode.RobotDeathEvent;
import robocode.ScannedRobotEvent;
import robocode.SkippedTurnEvent;
import robocode.WinEvent;

/**
 * This abstract class is the helper class for this JoshBot.  The details are stored or updated here,
 * though the logic is carried out inside of each Module.
 *
 */
public abstract class JoshBot extends AdvancedRobot {
	
	// a Vector called modules which holds the different parts of our logic, such as Movement or Targeting or Painting...
	protected Vector<Module> modules;

	// our suspects with specs (Enemy objects) stored in a Hashtable, keyed by name
	public Hashtable<String,Enemy> targets;

	// save time by keeping a reference to the main target
	public Enemy target;
	
	// some useful enemy/self info
	public Point2D.Double location;
	public Point2D.Double oldLocation;
	public Point2D.Double oldOldLocation;
	public double velocity;
	public double oldVelocity;
	public double oldOldVelocity = 0;
	public double heading = 0;
	public int deadBots = 0;
	public int numForeignBots = 0;

	public long time = 0;
	public long lastStopped = 0;
	public long numTargetScans = 0;
	public long initializedTime;

	// shot statistics, printed at the end of a round
	public long shotsFired = 0;
	public long shotsHit = 0;
	public double totalPowerFired = 0;
	public double totalPowerHit = 0;
	public long skippedTurns = 0;
	
	protected void updateInternalVars() {
		// Each call makes a new location point, so the older references keep earlier turns' values
		// unchanged.
		oldOldLocation = oldLocation;
		oldLocation = location;
		location = new Point2D.Double(getX(), getY());
		
		oldOldVelocity = oldVelocity;
		oldVelocity = velocity;
		velocity = getVelocity();
		
		heading = getHeadingRadians();
		time = getTime();

		// The product is zero or negative when either speed is zero or the sign flips, so
		// lastStopped marks the last stop or reversal.
		if (oldVelocity * velocity <= 0.0)
			lastStopped =  time;

	}

	protected final void printStats() {
		// Totals are rounded to three places, e.g. 12.34567 prints 12.346; ratios print 0 until a
		// shot has been fired.
		out.println("    <<< stats >>>\n    " + shotsHit + " of " + shotsFired + " shots fired hit (" + ((shotsFired > 0) ? (Math.round(100.0 * shotsHit / shotsFired)) : 0) + "%).\n" + "    " + ((double)Math.round(totalPowerHit * 1000)/1000) + " of " + ((double)Math.round(totalPowerFired * 1000)/1000) + " power fired hit (" + ((shotsFired > 0) ? (Math.round(totalPowerHit / totalPowerFired * 100.0)) : 0) + "%).\n    Average power was " + ((shotsFired > 0) ? (Math.round(totalPowerFired / shotsFired * 100.0) / 100.0) : 0.0));
	}

	// and how did we manage to win?  well, here it is!
	protected abstract void onWin();
	
	/**
	 * tan has period pi, so the turn takes the shorter way to face the target or its opposite
	 * without normalizing; cos makes the distance negative when the target is behind, driving
	 * backwards.
	 */
	public Point2D.Double goTo(double x, double y) {
		double dx = x - getX();
		double dy = y - getY();

		// atan2 with x and y swapped gives a bearing measured from north, as robocode uses
		double angle = Math.atan2(dx, dy) - getHeadingRadians();

		// set our robot to turn until it reaches the correct heading
		setTurnRightRadians(Math.tan(angle));
		// set the desired distance
		setAhead(Math.hypot(dx, dy) * Math.cos(angle));

		// Returns the offset to the target, not a position.
		return new Point2D.Double(dx, dy);
	}

	// events sent to each module one at a time:
	public final void onBulletHit(BulletHitEvent e) {
		for (Module m : modules)
			m.useEvent(e);
	}

	public final void onBulletHitBullet(BulletHitBulletEvent e) {
		for (Module m : modules)
			m.useEvent(e);
	}

	public final void onDeath(DeathEvent e) {
		for (Module m : modules)
			m.useEvent(e);
		printStats();
	}

	public final void onHitByBullet(HitByBulletEvent e) {
		for (Module m : modules)
			m.useEvent(e);
	}

	public final void onHitRobot(HitRobotEvent e) {
		for (Module m : modules)
			m.useEvent(e);
	}

	public final void onHitWall(HitWallEvent e) {
		for (Module m : modules)
			m.useEvent(e);
	}

	public final void onRobotDeath(RobotDeathEvent e) {
		for (Module m : modules)
			m.useEvent(e);
	}

	public final void onScannedRobot(ScannedRobotEvent e) {
		for (Module m : modules)
			m.useEvent(e);
	}
	
	public final void onSkippedTurn(SkippedTurnEvent e) {
		for (Module m : modules)
			m.useEvent(e);
	}

	/**
	 * Modules and stats run first because the subclass's onWin may loop forever.
	 */
	public final void onWin(WinEvent e) {
		for (Module m : modules)
			m.useEvent(e);
		printStats();
		onWin();
	}
}
