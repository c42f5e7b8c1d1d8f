/*
 * Holds what is known about one enemy robot, mostly filled in by Intel on each scan: current and
 * earlier positions, motion, energy and scan times. guessPosition extrapolates the last position
 * forward in time.
 */
package synapse;

import java.awt.geom.Point2D;

/**
 * a basic enemy class for storing the facts we have about an enemy
 */
public class Enemy {

	String name;
	
	public double bearing = 0;
	public double heading = 0;
	public double oldVelocity = 0;
	public double velocity = 0;
	public double distance;
	public double energy;
	public double energyDrop;
	public Point2D.Double location;
	public Point2D.Double oldLocation;
	public Point2D.Double oldOldLocation;
	
	public long ctime;
	public long oldCtime;
	public long lastHitMe;
	public long lastStopped;
	
	public boolean live;
	
	public Enemy() { // default values
		oldVelocity = 0.0;
		location = new Point2D.Double(0,0);
		oldLocation = new Point2D.Double(0,0);
		oldOldLocation = new Point2D.Double(0,0);
		distance = 0.0;
		energy = 100.0;
		lastHitMe = 0;
		ctime = 0;
		oldCtime = 0;
		
		if (oldVelocity * velocity <= 0.0)
			lastStopped =  ctime;
	}
	
	/**
	 * Linear extrapolation assuming constant heading and speed since the last scan; heading is
	 * measured clockwise from north, so sin gives x and cos gives y. Example: heading 0, velocity
	 * 8, two ticks later puts y 16 higher.
	 */
	public Point2D.Double guessPosition(long when) {
		double diff = when - ctime;
		double newY = location.y + Math.cos(heading) * velocity * diff;
		double newX = location.x + Math.sin(heading) * velocity * diff;

		return new Point2D.Double(newX, newY);
	}
	
	public String toString() {
		return name + " at " + location.x + "," + location.y + " @ " + velocity + "ppf";
	}
}
