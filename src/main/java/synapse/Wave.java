package synapse;

import java.awt.geom.Point2D;

import robocode.Rules;
import robocode.util.Utils;

/**
 * 
 * Little bullets of power flying across the field.  These are what we dodge
 */
public class Wave implements Comparable<Wave>{

	public final long ctime;
	public final long eta;
	public final Point2D.Double origin;
	public final double power;
	public final double velocity;
	public final double extent;
	public final double heading;
	public final int clockwise;
	public final int segmentation;
	public final int bestSegment;
	public final int[] indices;
	
	public boolean fired = true;
	public boolean hit = false;
	
	public Wave(Enemy e, Point2D.Double oldOldLocation, int clockwise, int segmentation, int[] indices, int bestSegment) {
		// A drop seen on this scan means the shot left one tick earlier, from the enemy's previous
		// location.
		this.origin = new Point2D.Double(e.oldLocation.x, e.oldLocation.y);
		this.power = e.energyDrop;
		// Speed is 20 - 3 x power, e.g. 2.0 gives 14.
		this.velocity = Rules.getBulletSpeed(power);
		this.extent = 2.0 * Util.maxEscapeAngle(velocity);
		this.heading = Util.absoluteBearing(e.oldOldLocation, oldOldLocation);
		this.ctime = e.ctime - 1;
		// Ticks to cover the distance, truncated, e.g. 420 at speed 14 lands 30 ticks after ctime.
		this.eta = (int) (ctime + origin.distance(oldOldLocation) / velocity);
		this.clockwise = clockwise;
		this.segmentation = segmentation;
		this.indices = indices;
		this.bestSegment = bestSegment;
	}
	
	public Wave(Point2D.Double origin, Point2D.Double target, long ctime, double power, int clockwise, int segmentation, int[] indices, int bestSegment) {
		this.origin = new Point2D.Double(origin.x, origin.y);
		this.power = power;
		this.velocity = Rules.getBulletSpeed(power);
		this.extent = 2.0 * Util.maxEscapeAngle(velocity);
		this.heading = Util.absoluteBearing(origin, target);
		this.ctime = ctime;
		this.eta = (int) (ctime + origin.distance(target) / velocity);
		this.clockwise = clockwise;
		this.segmentation = segmentation;
		this.indices = indices;
		this.bestSegment = bestSegment;
	}
	
	public int compareTo(Wave w) {
		// Sorts by eta so the earliest-arriving wave comes first; waves of the same eta go by ctime,
		// so a TreeSet keeps both.
		return (w.eta < eta) ? 1 : ((w.eta == eta) ? Long.compare(ctime, w.ctime) : -1);
	}
	
	public static double getGuessFactor(Wave w, double x, double y) {
		// detect where the bot should've been when the angle we're looking at passed him
		double offsetAngle = Util.absoluteBearing(w.origin.x, w.origin.y, x, y) - w.heading;
		// clockwise flips the sign so the factor follows the direction of travel; factors lie in
		// -1..1 while the angle stays within the escape angle.
		return w.clockwise * Utils.normalRelativeAngle(offsetAngle) / Util.maxEscapeAngle(w.velocity); 
	}
	
	public String toString() {
		return "Wave from (" + origin + ") at heading " + (int)Math.toDegrees(heading) + "deg with power " + power + " in segment " + segmentation + ".";
	}
}
