package synapse;

import java.awt.Graphics2D;

import robocode.Event;

/**
 * all modules extend this class, giving them a toString and some event handling methods.  modules
 * work in teams to make Geomancy run, but all the specific intelligence is in the modules, not the definition
 * of Geomancy or JoshBot
 */
abstract class Module {
	/**
	 * Every module must name itself; the other hooks do nothing unless overridden.
	 */
	public abstract String toString();
	public void useEvent(Event e) {}
	public void doPaint(Graphics2D g) {}
	public void tick() {}
}
