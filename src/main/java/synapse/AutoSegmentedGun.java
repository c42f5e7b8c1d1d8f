package synapse;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.geom.Point2D;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.TreeSet;

import robocode.Bullet;
import robocode.BulletHitEvent;
import robocode.Event;
import robocode.Rules;
import robocode.util.Utils;

import synapse.segmentation.Acceleration;
import synapse.segmentation.Axis;
import synapse.segmentation.LastStopped;
import synapse.segmentation.Velocity;

/**
 * A segmented guess factor gun that picks the best combination of segmentations,
 * depending on fitness of segmentations and hit ratio with segmentations. There may be multiple
 * segmentation schemes, but only one is used per shot to prevent cross-pollination
 * and a maldistraction of hits. All segmentations are updated with the guess factor
 * regardless of which one was used. There may only be one instance of this gun as
 * it relies on static variables for efficient memory usage between the instances.
 */
public class AutoSegmentedGun extends Module implements Gun {
	private static LinkedList<Axis> axes;
	/**
	 * One Segmentation per subset of the axes. Bit j of the index means axes.get(j) is included,
	 * so three axes give 8 segmentations and index 0 uses no axis at all.
	 */
	private static Segmentation[] segments;
	
	private static final int NUM_WAVEBUCKETS = 64;		// number of slices for the wave

	private JoshBot bot;
	private double power;
	private int firingSegmentation, firingSegment;
	private TreeSet<Wave> waves = new TreeSet<Wave>();
	private Point2D.Double locationNextTurn;
	
	public AutoSegmentedGun(JoshBot bot) {
		this.bot = bot;

		if (segments == null) {
			axes = new LinkedList<Axis>();
			axes.add(new Velocity());
			axes.add(new Acceleration());
			axes.add(new LastStopped());
			
			// an 'axis' here represents only ONE axis for the enemy, not them and me
			segments = new Segmentation[1<<axes.size()];
			
			// pair up all axes combinations, including none, 1 of each, 2 of each, n of each
			for (int i=0; i<segments.length; i++) {
				LinkedList<Axis> segAx = new LinkedList<Axis>();
				for (int j=0; j<axes.size(); j++) {
					// Shift binds tighter than &, so this tests bit j of i. For example, i = 5
					// (binary 101) picks Velocity and LastStopped.
					if ((i&1<<j) > 0)
						segAx.add(axes.get(j));
				}
				
				segments[i] = new Segmentation(NUM_WAVEBUCKETS, segAx.toArray(new Axis[0]), 50);
			}
			// see Segmentation.registerHit for an explanation of this weirdness
			segments[0].registerHit(0, 0, true);
		} else
			// clear the hits from all the segmentations, but keep the movement data from past fights
			for (Segmentation s : segments)
				s.clearHits();
	}

	@Override
	public String toString() {
		return "AutoSegmentedGun 1.0";
	}
	
	/**
	 * Point the gun at the enemy to prepare for firing
	 * @param firing  Given firing parameters, are we ready to fire?
	 */
	private void doAiming(boolean firing) {
		if (firing) {
			// choose which segmentation to use depending on which one has been the
			// most successful cumulatively
			double bestFitness = 0;
			// Segmentation 0 is the fallback when no fitness exceeds 0. The comparison is strict,
			// so on ties the lower index wins.
			firingSegmentation = 0;
			firingSegment = 0;
			for (int s=0; s<segments.length; s++) {
				int index = segments[s].getIndex(bot.target);
				double fit = segments[s].getFitness(index); 
				if (fit > bestFitness) {
					firingSegmentation = s;
					firingSegment = index; 
					bestFitness = fit;
				}
			}
			
			// choose latteral position based off of the stats
			double data[] = segments[firingSegmentation].getBuckets(firingSegment);
		    // If every bucket is 0, the middle bucket is kept, which aims straight at the target.
		    // On ties the lowest bucket index wins.
		    int bucket = data.length/2;
		    double max = 0;
		    for (int i=0; i<data.length; i++) {
		    	if (data[i] > max) {
					max = data[i];
				    bucket = i;
				}
		    }
		    
		    // choose the best power for the situation
		    double shotsFired = segments[firingSegmentation].getShots(firingSegment);
		    double hitRatio = segments[firingSegmentation].getHitRatio(firingSegment);
		    // Power is never below 0.1 and never above the target's energy, but 0.1 beats that
		    // cap. At our energy 10 the factor is 0.4. With 8 or fewer shots, distance 400 gives 4
		    // - 2 = 2. After more than 8 shots at hit ratio 0.5 it gives min(2.75, 3) = 2.75.
		    power = Math.max(0.1, Math.min(bot.target.energy, 
		    		(bot.getEnergy()<25?bot.getEnergy()/25:1) *				// if were almost dead, don't waste power
					(shotsFired > 8 && hitRatio > 0.25?						// if we've successfully hit the other guy a few times, hit him harder
							Math.min(2*hitRatio + 1.75, 3):
							Util.limit(0.1, 4 - bot.target.distance/200, 3))	// adjusts linearly into offensive based on distance
					)
			);
		    
		    
		    // calculate lateral position            
			double leadFactor = 2*(double)bucket/data.length - 1;
			// Bucket 0..63 maps to lead factor -1..0.97 of the widest angle a robot at speed 8 can
			// reach. At power 2 the bullet speed is 14, so asin(8/14) ≈ 0.61 rad.
			double maxBearing = Util.maxEscapeAngle(Rules.getBulletSpeed(power));
			int clockwise = (bot.target.velocity * Math.sin(bot.target.heading - 
					Util.absoluteBearing(bot.target.location, bot.location)) > 0)?
							-1:1;
			// The sign follows the target's lateral direction, so bucket indices stay relative to
			// the way it is moving.
			double leadRadians = clockwise*leadFactor*maxBearing;
			double absBearing = bot.target.bearing + bot.heading;
			bot.setTurnGunRightRadians(Utils.normalRelativeAngle(absBearing + leadRadians - bot.getGunHeadingRadians()));
		} else {
			// if we haven't gotten measurable heat, just lock the other guy
			bot.setTurnGunRightRadians(Utils.normalRelativeAngle(
	            Util.absoluteBearing(bot.location, bot.target.location) -
	            bot.getGunHeadingRadians()));
		}
	}
	
	
	@Override
	public void tick() {
		// decide where we are going to be next turn
		locationNextTurn = new Point2D.Double(bot.location.x, bot.location.y);
		locationNextTurn.x += bot.getVelocity()*Math.cos(bot.getHeadingRadians());
		locationNextTurn.y += bot.getVelocity()*Math.sin(bot.getHeadingRadians());
		
		// unless we are close to being ready to fire, only line up the gun as the body moves
		if (bot.getGunHeat() > bot.getGunCoolingRate()) {
			// While the gun is hot it only tracks the target. When heat is exactly 0 neither
			// branch runs, so the shot uses the aim set on an earlier tick.
			doAiming(false);
		} else if (bot.getGunHeat() > 0 && bot.getGunTurnRemaining() < 20) {
			doAiming(true);
		}
		
		// create a new wave, hoepfully we'll fire and it'll stick around for a while
		int clockwise = (bot.target.velocity * Math.sin(bot.target.heading - 
					Util.absoluteBearing(bot.target.location, bot.location)) > 0)?
							-1:1;
		// Indices are captured now so the wave later credits the segments the target was in when
		// it left.
		int[] indices = new int[segments.length];
		for (int i=0; i<segments.length; i++)
			indices[i] = segments[i].getIndex(bot.target);
		
		// A wave is made every tick, fired or not, so every segmentation learns from virtual waves
		// too.
		Wave newest = new Wave(bot.location, bot.target.location, bot.time, 
				power, clockwise, firingSegmentation, indices, firingSegment);
		newest.fired = false;
		
		// if the gun is cool and aimed, its time to fire
        if (bot.getGunHeat() == 0 && Utils.isNear(bot.getGunTurnRemaining(), 0)
        		&& power > 0 && bot.getEnergy() > power
				&& bot.target != null && !Utils.isNear(bot.target.energy, 0)
				&& bot.target.name != null && !bot.target.name.contains("WaveSurfingChallengeBot")) {
        	// Fires only with zero heat, the turn finished, enough energy and a target that is not
        	// disabled. Targets whose name contains that string are never fired at.
        	bot.setFire(power);
        	newest.fired = true;
			
        	// update scoreboard with stats
        	bot.totalPowerFired += power;
        	bot.shotsFired ++;
        }
		
        waves.add(newest);
        
		// calculate who was hit
		manageWaves();
	}
	
	/**
	 * Remove waves that have expired and record them for gun learning,
	 * and use it to update all segmentations.
	 */
	private void manageWaves() { 
		long time = bot.time;
		for (Iterator<Wave> i = waves.iterator(); i.hasNext(); ) {
			Wave w = i.next();
			// A wave is resolved once its radius passes the target's current distance from the
			// origin. The guess factor is taken at that current location.
			if ((time - w.ctime) * w.velocity > w.origin.distance(bot.target.location)) {
				int j=0;
				for (Segmentation s : segments) {
					s.registerHit(Wave.getGuessFactor(w, bot.target.location.x, bot.target.location.y), 
							w.indices[j], w.fired && j==w.segmentation);
					j++;
				}
				// Removal goes through the iterator so the loop over the TreeSet stays valid.
				i.remove();
			}
		}
	}

    @Override
    public void useEvent(Event e) {
        if (e instanceof BulletHitEvent) {
            markHit(((BulletHitEvent)e).getBullet());
        }
    }
    
	private void markHit(Bullet bullet) {
		// update scoreboard with stats, once for each bullet that hit, even when its wave has
		// already passed the target's centre
		bot.totalPowerHit += bullet.getPower();
		bot.shotsHit++;
		for (Wave w : waves) {
			// A bullet matches the fired wave with the same speed and power whose radius is within
			// 50 px of the bullet's distance from the wave origin.
			if (w.fired && Utils.isNear(bullet.getVelocity(), w.velocity) 
					&& Utils.isNear(bullet.getPower(), w.power)
					&& (Math.abs(w.origin.distance(bullet.getX(), bullet.getY()) - (bot.time - w.ctime) * w.velocity) < 50)) {
				segments[w.segmentation].registerSuccess(w.bestSegment);
			}
		}
	}
	
	@Override
	public void doPaint(Graphics2D g) {
		g.setStroke(new BasicStroke(0));
		double bright = 0;

		// Painting is done only in one-on-one battles.
		if (bot.getOthers() == 1) {
			double time = bot.getTime();
			for (Wave w : waves) {
				if (w.fired) {
					double radius = (time - w.ctime) * w.velocity;
			
					double arcSegment = w.extent / NUM_WAVEBUCKETS;
					
					double buckets[] = segments[w.segmentation].getBuckets(w.bestSegment);
					double max = segments[w.segmentation].getMaximum(w.bestSegment);
					for (int i=0; i<NUM_WAVEBUCKETS; i++)  {
			    		// x uses sin and y uses cos because Robocode headings run clockwise from
			    		// north.
			    		double segmentHeading = w.heading + w.clockwise * (arcSegment*i-w.extent/2); 
						// Alpha runs from 15% to 100% of the bucket's share of the maximum. A
						// bucket at half the maximum gives (int)(255*0.575) = 146.
						bright = buckets[i]/max;
						g.setColor(new Color(255, 77, 0, (int)(255*(0.15+0.85*bright))));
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
					// Each " / " part of the segmentation's name is drawn on its own line, 10 px
					// above the previous one.
					String seg[] = segments[w.segmentation].toString().split(" / ");
					for (int i=0; i<seg.length; i++) { 
						g.drawString(seg[i],
								(int)(w.origin.x + (radius+2) * Math.sin(w.heading + w.extent/2)), 
								(int)(w.origin.y + (radius+2) * Math.cos(w.heading + w.extent/2)) - 10*i);
					}
				}
			}
		}
	}
}
