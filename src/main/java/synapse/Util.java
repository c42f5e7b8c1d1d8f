package synapse;

import java.awt.geom.Point2D;

import robocode.Rules;

/**
 *	Robocode offers some annoying rules that I'd rather abstract
 *	Most of them relate to basic things like radians, bearings, or
 *	where the north on the screen is.  Or why "normal" isn't just "simple"
 */
public class Util {
	private static final double HALF_PI = Math.PI/2;
	
	/**
	 * deciding on a direction for an absolute on-field heading
	 */
	public static double absoluteBearing(Point2D.Double source, Point2D.Double target) {
		// Arguments are swapped so 0 points north and angles grow clockwise, e.g. a target due
		// east gives pi/2.
		return Math.atan2(target.x - source.x, target.y - source.y);
	}

	public static double absoluteBearing(double sourceX, double sourceY, double targetX, double targetY) {
		return Math.atan2(targetX - sourceX, targetY - sourceY);
	}
	
	/**
	 * restricts value to one of two values resulting in value being between min and max inclusive  
	 */
	public static double limit(double min, double value, double max) {
		// If min exceeds max, min is returned.
		return Math.max(min, Math.min(value,max));
	}
	
	/**
	 * index of the segment whose values are closest to the given factors
	 */
	public static int bestSegment(double[][] segments, double... segmentationFactors) {
		int bestSegment = 0;
		double closest = Double.MAX_VALUE;
		for (int s=0; s<segments.length; s++) {
			double this_close = 0;
			for (int f=0; f<segmentationFactors.length; f++) {
				// Factors beyond a segment's length are skipped; ties keep the earlier segment,
				// and no segments give 0.
				if (f < segments[s].length)
					this_close += Math.abs(segmentationFactors[f] - segments[s][f]);
			}
			if (this_close < closest) {
				closest = this_close;
				bestSegment = s;
			}
		}
		return bestSegment;
	}
	
	/**
	 * 	maximum escape angle for a bullet of the given speed
	 */
	public static double maxEscapeAngle(double velocity) {
		// velocity must be at least 8 or asin returns NaN; e.g. 11 gives about 0.81 rad.
		return Math.asin(Rules.MAX_VELOCITY / velocity);
	}

	// turn at far end maintains relative heading
	public static double backAsFrontTurn(double relativeHeading) {
		// e.g. 2.5 rad becomes 2.5 - pi, about -0.64, paired with driving backwards.
		if (Math.abs(relativeHeading) > HALF_PI)
			return relativeHeading + ((relativeHeading < 0)? Math.PI : -Math.PI);
		else
			return relativeHeading;
	}

	// go backwards to stay relative range
	public static int backAsFrontAhead(double relativeHeading) {
		if (Math.abs(relativeHeading) > HALF_PI)
			return -1;
		else
			return 1;
	}
}
