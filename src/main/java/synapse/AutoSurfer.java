package synapse;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.geom.Point2D;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.ListIterator;
import java.util.TreeSet;

import robocode.Bullet;
import robocode.BulletHitBulletEvent;
import robocode.Event;
import robocode.HitByBulletEvent;
import robocode.HitRobotEvent;
import robocode.util.Utils;

import synapse.segmentation.Acceleration;
import synapse.segmentation.Axis;
import synapse.segmentation.LastStopped;
import synapse.segmentation.Velocity;

/**
 * AutoSurfer is a self-calibrating wave surfing movement.
 * There may only be one instance of this drive as it relies on static variables
 * for efficient memory usage between the instances.
 */
public class AutoSurfer extends Module implements Drive {
	private JoshBot bot;
	private TreeSet<Wave> waves = new TreeSet<Wave>();
	/**
	 * The predicted path: counterclockwise states come before hereNow and clockwise states after
	 * it.
	 */
	private LinkedList<BotState> positions = new LinkedList<BotState>();
	
	private static double favoriteDistance;		// the optimal distance from enemy to be
	private int clockwise = 1;

	private static final double HALF_PI = Math.PI/2;
	
	private static final double WALKING_STICK = 160;
	private static final double WALL_MARGIN = 20;
	
	/**
	 * The bounds of the area shrunk by WALL_MARGIN on every side. They are reset per instance
	 * because they depend on the battlefield size.
	 */
	private static double S;
	private static double W;
	private static double N;
	private static double E;
	
	private static LinkedList<Axis> axes;
	private static Segmentation[] segments;
	private static final int NUM_WAVEBUCKETS = 32;
	
	/**
	 * indices[0] holds this tick's segment indices for our own bot, indices[1] the previous
	 * tick's. New waves take indices[1] to match the older location they are aimed at.
	 */
	private static int indices[][];
	
	
	public AutoSurfer(JoshBot bot) {
		this.bot = bot;
		
		S = WALL_MARGIN;
		W = WALL_MARGIN;
		N = bot.getBattleFieldHeight()-WALL_MARGIN;
		E = bot.getBattleFieldWidth()-WALL_MARGIN;
		
		favoriteDistance = 400;
		
		if (segments == null) {					
			// an 'axis' here represents only ONE axis for the enemy, not them and me
			axes = new LinkedList<Axis>();
			axes.add(new Velocity(12));
			axes.add(new Acceleration(2));
			axes.add(new LastStopped(5));
			
			segments = new Segmentation[1<<axes.size()];
			
			// pair up all axes combinations, including none, 1 of each, 2 of each, n of each
			for (int i=0; i<segments.length; i++) {
				LinkedList<Axis> segAx = new LinkedList<Axis>();
				for (int j=0; j<axes.size(); j++) {
					if ((i&1<<j) > 0)
						segAx.add(axes.get(j));
				}
				
				segments[i] = new Segmentation(NUM_WAVEBUCKETS, segAx.toArray(new Axis[0]), 4);
			}
			segments[0].registerHit(0, 0, false);
		}
		
		// Rebuilt on every construction, so no indices carry over between instances.
		indices = new int[2][segments.length];
	}
	
	@Override
	public String toString() {
		return "AutoSurfer 1";
	}

	@Override
	public void tick() {
		// Runs first so this tick's newly fired and passed waves are already in the set.
		manageWaves();

		Wave w = null;
		Wave w2 = null;
		if (waves.isEmpty()) {
			// if the enemy is disabled, move to its location
			if (bot.getOthers() == 1 && bot.target != null) {
				// A disabled enemy is driven at directly. The path is cleared so nothing stale is
				// painted.
				if (Utils.isNear(bot.target.energy, 0)) {
					positions.clear();
					bot.goTo(bot.target.location.x, bot.target.location.y);
					return;
				}
				if (bot.getEnergy() < 100 && bot.getEnergy() > .1)
					favoriteDistance = 150;
			} else if (bot.getOthers() == 0) {
				bot.setAhead(0);
				return;
			}
		} else {
			// waves in the air, go back to the usual distance
			favoriteDistance = 400;  

			w = waves.first();
			// if we're just about to hit this wave, try to surf the next one
			if (w.velocity * (bot.time - w.ctime) + 8 > bot.location.distance(w.origin))
				w = waves.higher(w);
			
			if (w != null)
				w2 = waves.higher(w);
		}
		
		// Try out our possible movements so we can use what we like best
		BotState hereNow = new BotState(bot);
		// While slowing down the current orbit direction is kept; otherwise the starting state is
		// marked with the opposite one.
		hereNow.clockwise = Math.abs(bot.oldVelocity)>Math.abs(bot.velocity)? clockwise:-clockwise;
		hereNow.danger = getDanger(w, hereNow.location, bot.time);
		positions.clear();
		positions.add(hereNow);
		BotState f = hereNow;
		double extraDanger = 0;
		
		// Stops only when getDanger returns -1. That happens when the wave has passed, we are
		// within 36 px of the enemy, or, with no wave, after 25 ticks or near the favorite
		// distance.
		while (true) { 
			f = f.iterate(smoothHeading(f.location, w, 1));
			f.clockwise = 1;
			f.danger = getDanger(w, f.location, f.time);
			if (-1 == f.danger) break;
	
			// handle double-waves
			if (w2 != null) {
				extraDanger = getDanger(w2, f.location, f.time);
				if (extraDanger != -1 && w2.eta != f.time) {
					// The guard on eta avoids dividing by zero. The second wave weighs more as the
					// two arrival times converge. With 10 and 20 ticks left the ratio is 0.25, so
					// the first wave contributes 75%.
					double ratio = Math.pow((double)(w.eta-f.time)/(w2.eta-f.time), 2);
					f.danger = (1-ratio)*f.danger + ratio*extraDanger;
				}	
			}
			
			positions.addLast(f);
		}
		
		f = hereNow;
		while (true) {
			f = f.iterate(smoothHeading(f.location, w, -1));
			f.clockwise = -1;
			f.danger = getDanger(w, f.location, f.time);
			if (-1 == f.danger) break;
	
			// handle double-waves
			if (w2 != null) {
				extraDanger = getDanger(w2, f.location, f.time);
				if (extraDanger != -1 && w2.eta != f.time) {
					// Weighed as in the clockwise direction.
					double ratio = Math.pow((double)(w.eta-f.time)/(w2.eta-f.time), 2);
					f.danger = (1-ratio)*f.danger + ratio*extraDanger;
				}
			}
			
			positions.addFirst(f);
		}
		
		// get the smallest danger move
		BotState b = hereNow;
		f = b;
		double minDanger = Double.MAX_VALUE;
		// Scans from hereNow forward over the clockwise states, then backward over the
		// counterclockwise ones. The first minimum found wins ties.
		ListIterator<BotState> i = positions.listIterator(positions.indexOf(hereNow));
		while (i.hasNext()) {
			b = i.next();
			if (b.danger < minDanger) {
				minDanger = b.danger;
				f = b;
			}
		}
		ListIterator<BotState> j = positions.listIterator(positions.indexOf(hereNow));
		while (j.hasPrevious()) {
			b = j.previous();
			if (b.danger < minDanger) {
				minDanger = b.danger;
				f = b;
			}
		}
		
		// go in the direction we should be 1 turn from now
		clockwise = f.clockwise;
		// Only the chosen direction is used. The heading is recomputed from where we are now.
		double heading = smoothHeading(bot.location, w, f.clockwise);
		double relativeHeading = Utils.normalRelativeAngle(heading - bot.getHeadingRadians());

		bot.setTurnRightRadians(Util.backAsFrontTurn(relativeHeading));
		// 200 px is more than one tick of travel, so the bot keeps moving until the path is
		// planned again next tick.
		bot.setAhead(200*Util.backAsFrontAhead(relativeHeading));

	}

	/**
	 * Returns a double representing the danger of being at a given location in relation
	 * to a wave.
	 * @param w  The wave we are calculating bullet danger
	 * @param location  The location we are checking
	 * @param t  The time the location is being checked (need to pass through because of smoothing)
	 * @return  The danger, or -1 if the location is not worth considering
	 */
	private double getDanger (Wave w, Point2D.Double location, long t) {
		double distance = location.distance(bot.target.location);
		// Robots are 36 px wide, so closer positions are rejected.
		if (distance < 36) return -1; // dont get too close

		if (w == null) {
			// no waves, try out favorite distance
			if (t - bot.time > 25 || Math.abs(distance - favoriteDistance) < 15 
					|| !bot.target.live) 
				return -1; // maximum time
			return Math.abs(distance - favoriteDistance);
		}
		distance = w.origin.distance(location);
		// A wave counts as passed 8 px before its front reaches the location.
		if (!(w.velocity * (t - w.ctime) + 8 < distance)) return -1; // wave has already passed
		double danger = 0;
		// angle spread due to enemy width
		double angle = (Util.absoluteBearing(w.origin, location) + Math.PI) % (HALF_PI);
		if (angle > HALF_PI / 2)  // if angle is more than 45d, reverse it
			angle = HALF_PI - angle;
		// The bearing is folded into 0..45° so the 18 px half-width grows toward the square's
		// diagonal. At 400 px this gives ≈0.09 rad head-on and ≈0.13 rad at 45°.
		double angularBotWidth = (Math.atan(18/Math.cos(angle)/distance)*2); 
		
		// actual normalized guess factor
		angle = Wave.getGuessFactor(w, location.x, location.y);
		// angle converted to absolute
		angle = angle * w.extent / 2 + w.heading;
		
		double startingAngle = angle - angularBotWidth / 2;
		double endingAngle = angle + angularBotWidth / 2;

		for (int i=0; i<NUM_WAVEBUCKETS; i++) {
			double bucketLeft = w.heading + w.extent * (((double) i / NUM_WAVEBUCKETS) - .5);
			// A bucket counts if it overlaps the bot's angular width. Edge buckets count in
			// proportion to the fraction covered.
			if (bucketLeft + w.extent / NUM_WAVEBUCKETS > startingAngle && bucketLeft < endingAngle) {
				// danger assessment for this segment = percent of segment in our angular bot width * danger
				double dangerMod = segments[w.segmentation].getBuckets(w.bestSegment)[i];
				if (bucketLeft < startingAngle) {
					danger += dangerMod * (1-(NUM_WAVEBUCKETS/w.extent*(startingAngle-bucketLeft)));
				} else if (bucketLeft + w.extent / NUM_WAVEBUCKETS > endingAngle) {
					danger += dangerMod * (endingAngle-bucketLeft)* NUM_WAVEBUCKETS/w.extent;
				} else {
					danger += dangerMod;
				}
			}			
		}
		
		// return how much danger this would mean in this location on the wave
		return danger/angularBotWidth;
	}
	
	/**
	 * Smooth out the angle if its going to take the line directly towards + or - 160 to 
	 * any wall. This way we don't get stuck on walls, but have freedom to reach the corners.
	 * @param x  X position
	 * @param y  Y position
	 * @param angle  Heading to smooth
	 * @param oDir  The direction we are adjusting angle to
	 * @return  The smoothed angle
	 */
	private double smoothAngle(double x, double y, double angle, int oDir) {
        // top
		angle = smoothWest(N - y, angle - HALF_PI, oDir) + HALF_PI;
        // right
		angle = smoothWest(E - x, angle + Math.PI, oDir) - Math.PI;
		// bottom
		angle = smoothWest(y - S, angle + HALF_PI, oDir) - HALF_PI;
		// left
		angle = smoothWest(x - W, angle, oDir);          
		// second bottom
		angle = smoothWest(y - S, angle + HALF_PI, oDir) - HALF_PI;  
		// second right
		angle = smoothWest(E - x, angle + Math.PI, oDir) - Math.PI;
		// second top
        angle = smoothWest(N - y, angle - HALF_PI, oDir) + HALF_PI;
		return angle;
	}
	/**
	 * Smooth an angle against the west wall, turning it away if the walking stick would reach the wall. 
	 * @param dist  The distance to the wall
	 * @param angle  The angle to be normalized
	 * @param oDir  Whether to travel clockwise or counterclockwise around the battlefield
	 * @return  An angle that works to keep in the safe walking area.
	 */
	private double smoothWest(double dist, double angle, int oDir) {
		// The 160 px stick along this angle would cross the wall. The result turns it so the stick
		// just touches: for dist 80 and oDir 1, acos(0.5) - π/2 ≈ -0.52 rad, whose sine times 160
		// is -80.
		if (dist < WALKING_STICK && dist < -WALKING_STICK * Math.sin(angle)) {
            return Math.acos(oDir * dist / WALKING_STICK)-oDir*HALF_PI;
        }
		return angle;
	}
	
	/**
	 * Smooth out the angle based on the wave being surfed and the walls.
	 * @param location  Where the robot currently is
	 * @param w  The current wave we are trying to surf
	 * @param clockwise  The direction to orbit in
	 * @return  The direction to move to smooth all considerations
	 */
	private double smoothHeading(Point2D.Double location, Wave w, int clockwise) {
		if (w != null)
			clockwise *= w.clockwise;

		double distance = bot.target.location.distance(location);
		// Perpendicular to the origin's bearing, scaled 0.5..1.5 by distance over favorite
		// distance. At 200 of 400 the offset is π/4, which moves away from the origin; beyond the
		// favorite distance it exceeds π/2 and moves closer.
		double h = Util.absoluteBearing(w != null? w.origin:bot.target.location, location) + HALF_PI*clockwise
				* (bot.target.live? Util.limit(0.5, distance/favoriteDistance, 1.5):1);
		// Each wall is rotated to act as the west wall. Corner walls are checked twice because
		// smoothing against one can push the heading into another.
		return smoothAngle(location.x, location.y, h, clockwise);
	}
	
   /**
     * detects and manages waves - removes waves which reach us, adds waves when the enemy fires
     * and updates the segment indices
     */
	private void manageWaves() { 
		// An enemy energy drop is taken as a shot. The wave is aimed from oldOldLocation and the
		// indices of the previous tick.
		if (bot.target.energyDrop >0) {
			//wave was fired
			int clockwise = (bot.oldOldVelocity * Math.sin(bot.heading - 
					Util.absoluteBearing(bot.oldOldLocation, bot.target.oldOldLocation)) > 0)?
							-1:1;
					
			// Same choice as the gun: the segmentation with the highest strictly positive fitness,
			// else segmentation 0.
			double bestFitness = 0;
			int bestSegmentation = 0;
			int bestSegment = 0;
			for (int s=0; s<segments.length; s++) {
				double fit = segments[s].getFitness(indices[1][s]); 
				if (fit > bestFitness) {
					bestSegmentation = s;
					bestFitness = fit;
					bestSegment = indices[1][s]; 
				}
			}
			Wave newest = new Wave(bot.target, bot.oldOldLocation, clockwise, 
					bestSegmentation, indices[1], bestSegment);
			newest.fired = true;
			
	        waves.add(newest);
		}
			
		long time = bot.time;
		for (Iterator<Wave> i = waves.iterator(); i.hasNext(); ) {
			Wave w = i.next();
			// A wave that passes 20 px beyond us without being matched to a bullet goes to
			// registerSuccess for its segmentation.
			if ((time - w.ctime) * w.velocity > w.origin.distance(bot.location) + 20) {
				segments[w.segmentation].registerSuccess(w.bestSegment);
				i.remove();
			}
		}
		
		// update all segmentations for the wave
		int[] newIndices = new int[segments.length];
		for (int i=0; i<segments.length; i++) 
			newIndices[i] = segments[i].getIndex(bot);
		// Shift so the next call sees this tick's indices as the previous ones.
		indices[1] = indices[0];
		indices[0] = newIndices;
	}

    @Override
    public void useEvent(Event evt) {
        if (evt instanceof HitRobotEvent && bot.getOthers() == 1) {  	
            // collisions are ignored
        } else if (evt instanceof HitByBulletEvent && bot.getOthers() == 1) {
	        registerHit(((HitByBulletEvent)evt).getBullet());
        } else if (evt instanceof BulletHitBulletEvent && bot.getOthers() == 1) {
        	// A bullet hitting our bullet still shows where the enemy aimed, so it teaches the
        	// same way as being hit.
        	registerHit(((BulletHitBulletEvent)evt).getHitBullet());
        }
    }
	
	private void registerHit(Bullet bullet) {
		for (Wave w : waves) {
			if (Utils.isNear(bullet.getVelocity(), w.velocity)
					&& Utils.isNear(bullet.getPower(), w.power)
					&& (Math.abs(w.origin.distance(bullet.getX(), bullet.getY()) - (bot.time - w.ctime) * w.velocity) < 50)) {
				int i=0;
				for (Segmentation s : segments) {
					s.registerHit(Wave.getGuessFactor(w, bullet.getX(), bullet.getY()), 
							w.indices[i], false);
					i++;
				}
				// Returning right after the removal keeps the for-each loop from touching the
				// changed set.
				waves.remove(w);
				return;
			}
		}
	}
	
	@Override
	public void doPaint(Graphics2D g) {
		g.setStroke(new BasicStroke(0));
		double bright = 0;
		if (bot.getOthers() == 1) {
			double time = bot.getTime();
			for (Wave w : waves) {
				double radius = (time - w.ctime) * w.velocity;
		
				double arcSegment = w.extent / NUM_WAVEBUCKETS;
				for (int i=0; i<NUM_WAVEBUCKETS; i++)  {
		    		double segmentHeading = w.heading + w.clockwise * (arcSegment*i-w.extent/2); 
					bright = segments[w.segmentation].getBuckets(w.bestSegment)[i]/segments[w.segmentation].getMaximum(w.bestSegment);
					g.setColor(new Color(223, 218, 169, (int)(255*(0.15+0.85*bright))));
		    		g.fillPolygon(
		    		    		new int[] {
		    		    				(int)(w.origin.x + (radius+6) * Math.sin(segmentHeading)),
		    		    				(int)(w.origin.x + (radius+3) * Math.sin(segmentHeading)),
		    		    				(int)(w.origin.x + (radius+3) * Math.sin(segmentHeading + arcSegment)),
		    		    				(int)(w.origin.x + (radius+6) * Math.sin(segmentHeading + arcSegment))
		    		    		}, 
		    		    		new int[] {
		    		    				(int)(w.origin.y + (radius+6) * Math.cos(segmentHeading)),
		    		    				(int)(w.origin.y + (radius+3) * Math.cos(segmentHeading)),
		    		    				(int)(w.origin.y + (radius+3) * Math.cos(segmentHeading + arcSegment)),
		    		    				(int)(w.origin.y + (radius+6) * Math.cos(segmentHeading + arcSegment))
		    		    		}, 
		    		    		4);
				}
				g.setColor(Color.GRAY);
				String seg[] = segments[w.segmentation].toString().split(" / ");
				for (int i=0; i<seg.length; i++) { 
					g.drawString(seg[i],
							(int)(w.origin.x + (radius+2) * Math.sin(w.heading + w.extent/2)), 
							(int)(w.origin.y + (radius+2) * Math.cos(w.heading + w.extent/2)) - 10*i);
				}
			}
			// Marks both ends of the predicted path.
			if (!positions.isEmpty()) {
				g.setColor(Color.GRAY);
				g.setStroke(new BasicStroke(2));
				g.drawOval((int)positions.getFirst().location.x-4, (int)positions.getFirst().location.y-4, 8, 8);
				g.drawOval((int)positions.getLast().location.x-4, (int)positions.getLast().location.y-4, 8, 8);
			}
			
		}
	}
}
