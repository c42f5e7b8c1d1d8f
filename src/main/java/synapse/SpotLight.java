package synapse;

import java.awt.Color;

import robocode.Event;
import robocode.RobotDeathEvent;
import robocode.Rules;
import robocode.util.Utils;

/** 
 * 	SpotLight houses the logic for moving the radar.
 */
public class SpotLight extends Module implements Scanner {

	private JoshBot bot;
	private int scanDirection = 1;
	private Enemy oldBot = new Enemy();
	
	public SpotLight(JoshBot bot) {
		this.bot = bot;
		// no pick yet: like a dead enemy's, this ctime lets any live enemy replace it
		oldBot.ctime = Long.MAX_VALUE;
	}
	// examine each known robot and switch targets if one is much closer or the current target is dead.
	public void acquireTarget() {
		for (Enemy e : bot.targets.values())
			if (!bot.target.live || e.distance+100 < bot.target.distance)
				// set us in attack mode if this robot is much closer or we have no attack target
				bot.target = e;
	}
	
	public void tick() {
		double h;
		
		// the most reliable situation is DUEL.  let's trust those robot scans!
		if (bot.getOthers() == 1 && bot.getTime() - bot.target.ctime == 0 && bot.target.live) {
			// Reached only on a scan from this very tick; turning by the normalized difference
			// points the radar straight at the target.
			h = Utils.normalRelativeAngle(bot.getRadarHeadingRadians() - Util.absoluteBearing(bot.location, bot.target.location));
			
			bot.setTurnRadarLeftRadians(h);
		} else if (bot.getOthers() <= bot.targets.size()) {
			// !DUEL.  aww yiss.  if we can see all the bots at once, or we have seen all the robots before, 
			// go back to the one we've seen oldest and eke out a couple more scans
			long old = Long.MAX_VALUE;
			boolean newOldBot = false;
			for (Enemy e : bot.targets.values()) {
				// Dead enemies and the blank start carry ctime Long.MAX_VALUE, so any live enemy
				// replaces them; else only one scanned earlier than the pick and all seen before.
				if (e.live && e.ctime < oldBot.ctime && e.ctime < old) {
					oldBot = e;
					old = e.ctime;
					newOldBot = true;
				}
			}
			
			// The next line widens the turn by the angle the enemy could cover at 8 per tick since
			// its scan, e.g. 5 ticks at 400 adds asin(0.1), about 0.1 rad.
			h = Utils.normalRelativeAngle(bot.getRadarHeadingRadians() - Util.absoluteBearing(bot.location, oldBot.location));
			
			// if we decided to scan back too soon, scan farther than the robot could travel and see if he's still near!
			h += Math.signum(h) * (Math.asin(Math.min(1, (bot.getTime() - oldBot.ctime + Math.abs(h) / (Rules.RADAR_TURN_RATE_RADIANS-Rules.GUN_TURN_RATE_RADIANS)) * Rules.MAX_VELOCITY / oldBot.distance)) + 0.01);
			
			// With no new pick and no fresh scan, keep sweeping at full rate in the last
			// direction.
			if (!newOldBot && oldBot.ctime < bot.getTime())
				bot.setTurnRadarLeftRadians(scanDirection * Rules.RADAR_TURN_RATE_RADIANS);
			else {
				// h=0 would be bad
				scanDirection = (int) (Math.signum(h)==0 ? scanDirection : Math.signum(h));
				bot.setTurnRadarLeftRadians(h);
			}
		} else {
			// if we know about enemies, but not all of them, we should spin the radar until we catch them all.
			bot.setTurnRadarLeftRadians(7);
		}
	}

	public void useEvent(Event evt) {
		if (evt instanceof RobotDeathEvent && bot.getOthers() == 1)
			setDuelColors();
	}

	public String toString() {
		return "SpotLight 1";
	}

	public void setDuelColors() {
		bot.setScanColor(new Color(0.3f, 0.3f, 0.3f));
	}
}
