/*
 * Turns the parent being through up, down, left and right, keeping each facing for TIME_WAIT
 * milliseconds, then installs nextBehaviour on the being.
 */
package eu.aldevio.talesofpocoro.bean;

import eu.aldevio.engine.gfx.AnimatedOrientedSprite;

public class SurprisedBehaviour extends Behaviour {

	
	private boolean done = false;
	private AnimatedOrientedSprite.Orientation orientations[] = {
			AnimatedOrientedSprite.Orientation.UP, AnimatedOrientedSprite.Orientation.DOWN,
			AnimatedOrientedSprite.Orientation.LEFT, AnimatedOrientedSprite.Orientation.RIGHT 
	};
	
	private int index = 0;
	private long timeCount = -1;
	private long TIME_WAIT =500;
	
	private Behaviour nextBehaviour;

	public SurprisedBehaviour(Being parentBeing, Behaviour nextBehaviour) {
		super(parentBeing);
		this.nextBehaviour = nextBehaviour;
	}

	@Override
	public void update(long elapsedMilliseconds) {
		// timeCount starts at -1, so the first update shows the first orientation before any time
		// is counted.
		if (timeCount < 0) {
			parentBeing.setCurrentOrientation(orientations[index], true);
		}
		
		if (!done) {
			timeCount += elapsedMilliseconds;
			// The surplus carries over: at 520 ms the index advances and 20 ms remains. Only one
			// step happens per update, so a 1200 ms frame still advances once.
			if (timeCount > TIME_WAIT) {
				index++;
				timeCount -= TIME_WAIT;
				if (index >= orientations.length) {
					done = true;
				} else {
					parentBeing.setCurrentOrientation(orientations[index], true);
				}
			}
		}
		
		// Runs in the same update that passes the last orientation, after about four waits in
		// total.
		if (done) {
			parentBeing.setBehaviour(nextBehaviour);
		}
	}

	@Override
	public BehaviourType getBehaviourType() {
		return BehaviourType.SURPRISED;
	}
}
