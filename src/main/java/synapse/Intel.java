package synapse;

import robocode.Bullet;
import robocode.BulletHitEvent;
import robocode.Event;
import robocode.HitByBulletEvent;
import robocode.HitRobotEvent;
import robocode.HitWallEvent;
import robocode.RobotDeathEvent;
import robocode.Rules;
import robocode.ScannedRobotEvent;
import robocode.SkippedTurnEvent;

/*
 * 
 * Intel logs information from the battle and keeps the known enemy specs up to date
 * 
 */
public class Intel extends Module {

	JoshBot bot;
	
	public Intel(JoshBot bot) {
		this.bot = bot;
	}
	
	public void useEvent(Event evt) {
		if (evt instanceof SkippedTurnEvent)
			System.out.println("Skipped turn" + evt.getTime());
		else if (evt instanceof RobotDeathEvent) {
			// remove the robot from our list of targets
			String deadBotName	= ((RobotDeathEvent)evt).getName();
			Enemy deadBot	= bot.targets.get(deadBotName);
			if (deadBot != null) {
				// Mark the entry dead before removing it, since bot.target or SpotLight may still
				// hold it; a maximal ctime keeps it from being picked as the oldest scan.
				deadBot.ctime		= Long.MAX_VALUE;
				deadBot.live 	= false; 
			}
			bot.targets.remove(deadBotName);
		} else if (evt instanceof ScannedRobotEvent) {
			// store robot specs for later so we may use those specs more easily
			ScannedRobotEvent e = (ScannedRobotEvent)evt;
			Enemy en;
			if (bot.targets.containsKey(e.getName())) {
				en = bot.targets.get(e.getName());
			} else {
				en = new Enemy();
				bot.targets.put(e.getName(), en);
				en.name = e.getName();
				System.out.println("new enemy sighted: " + en.name);
			}

			// Shift history before location is overwritten, or the old points would receive the
			// new position.
			en.oldOldLocation.x = en.oldLocation.x;
			en.oldOldLocation.y = en.oldLocation.y;
			en.oldLocation.x = en.location.x;
			en.oldLocation.y = en.location.y;

			en.bearing 	= e.getBearingRadians();
			en.location.x 	= bot.getX() + Math.sin(bot.getHeadingRadians() + en.bearing) * e.getDistance();
			en.location.y 	= bot.getY() + Math.cos(bot.getHeadingRadians() + en.bearing) * e.getDistance();
			// Taken before energy is overwritten, e.g. 100 then 98.5 gives a drop of 1.5, which
			// Wave reads as bullet power; a first sighting compares against the default 100.
			en.energyDrop 	= en.energy - e.getEnergy();
			en.energy 	= e.getEnergy();
			en.distance 	= e.getDistance();
			en.live 	= true;
			en.oldVelocity 	= en.velocity;
			en.velocity 	= e.getVelocity();
			// as for our own robot: a stop or reversal between scans marks lastStopped
			if (en.oldVelocity * en.velocity <= 0.0)
				en.lastStopped = e.getTime();
			en.heading 	= e.getHeadingRadians();

			// this is the trick!  everyone's reference to 'target' is updated based on our best suspicions
			if (e.getName().equals(bot.target.name)) {
				bot.numTargetScans++;
				bot.target = en;
			}
			// Switch to a much closer enemy, e.g. 270 against a target at 400, when the target is
			// dead, or when this enemy is at zero energy.
			if ((en.distance < bot.target.distance * 0.7) || !bot.target.live || en.energy == 0)
				bot.target = en;

			// detect energy drain just after hitting a wall
			// this is apparently only bad if you're going fast:
			if (en.velocity == 0 && Math.abs(en.oldVelocity) > 2.0 && e.getTime() - en.ctime == 1)
				en.energyDrop -= Rules.getWallHitDamage(en.oldVelocity);

			// The wall check above needs ctime to still hold the previous scan time.
			en.oldCtime = en.ctime;
			en.ctime = e.getTime();
		} else if (evt instanceof BulletHitEvent) {
			BulletHitEvent e = (BulletHitEvent)evt;
			Bullet b = e.getBullet();
			// Our hit lowers their energy, so it comes off the record now and the next drop isn't
			// read as their shot.
			Enemy en = bot.targets.get(e.getName());
			if (en != null)
				en.energy -= Rules.getBulletDamage(b.getPower());

		} else if (evt instanceof HitByBulletEvent) {
			HitByBulletEvent e = (HitByBulletEvent)evt;
			Bullet b = e.getBullet();
			// Their hit gives them back 3 x power, added so it can't mask the drop from their next
			// shot.
			Enemy en = bot.targets.get(e.getName());
			if (en != null)
				en.energy += Rules.getBulletHitBonus(b.getPower());

		} else if (evt instanceof HitRobotEvent) {
			// colliding costs the other robot energy as well
			HitRobotEvent e = (HitRobotEvent)evt;
			Enemy en = bot.targets.get(e.getName());
			if (en != null)
				en.energy -= Rules.ROBOT_HIT_DAMAGE;
		} else if (evt instanceof HitWallEvent) {
			System.out.println("Hit wall" + (bot.oldVelocity > 2.0 ? " and took damage." : "."));
		} else if (evt instanceof SkippedTurnEvent)
			System.out.println("Skipped turn " + bot.getTime());

	}
	
	public String toString() {
		return "Intel 1.0";
	}
}
