package synapse;

import java.awt.geom.Point2D;

import robocode.Rules;
import robocode.util.Utils;

/**
 * One turn of our own predicted movement, used by AutoSurfer to try out a path before driving it.
 */
public class BotState {

	public Point2D.Double location;
	public double heading;
	public double velocity;
	public long time;
	public int clockwise;
	public double danger;

	public BotState(JoshBot bot) {
		this(bot.location, bot.heading, bot.velocity, bot.time);
	}

	private BotState(Point2D.Double location, double heading, double velocity, long time) {
		this.location = new Point2D.Double(location.x, location.y);
		this.heading = heading;
		this.velocity = velocity;
		this.time = time;
	}

	/**
	 * The state one turn later after driving toward the absolute heading as AutoSurfer drives the
	 * robot: turn first at the rate the current speed allows, then speed up by 1 or brake by 2, and
	 * move. This state is left unchanged.
	 */
	public BotState iterate(double heading) {
		BotState next = new BotState(location, this.heading, velocity, time);
		double relativeHeading = Utils.normalRelativeAngle(heading - this.heading);
		double maxTurn = Rules.getTurnRateRadians(Math.abs(velocity));
		next.heading += Util.limit(-maxTurn, Util.backAsFrontTurn(relativeHeading), maxTurn);

		int direction = Util.backAsFrontAhead(relativeHeading);
		if (velocity * direction >= 0)
			next.velocity = direction * Math.min(Math.abs(velocity) + Rules.ACCELERATION, Rules.MAX_VELOCITY);
		else if (Math.abs(velocity) > Rules.DECELERATION)
			next.velocity = velocity + direction * Rules.DECELERATION;
		else
			// braking past zero spends the rest of the turn speeding up the other way
			next.velocity = direction * (1 - Math.abs(velocity) / Rules.DECELERATION) * Rules.ACCELERATION;

		next.location.x += Math.sin(next.heading) * next.velocity;
		next.location.y += Math.cos(next.heading) * next.velocity;
		next.time++;
		return next;
	}
}
