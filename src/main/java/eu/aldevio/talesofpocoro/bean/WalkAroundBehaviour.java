/*
 * Makes a being wander around the spot where it stood when this behaviour was built, alternating
 * random pauses with random walks. update runs one countdown at a time. While waitChrono is
 * non-zero the being waits; when the wait ends a walk starts, heading back to the base spot if the
 * being has strayed out. While waitChrono is zero the being walks until the walk time ends, the
 * area edge is reached or the next cell is unwalkable, then it stops and draws a new wait.
 */
package eu.aldevio.talesofpocoro.bean;

import java.util.Random;

public class WalkAroundBehaviour extends Behaviour {

	private boolean bypassAreaTest;
	private int waitTime;
	private int walkTime;
	private int walkArea;

	private int baseX;
	private int baseY;

	private int waitChrono;
	private int walkChrono;

	private Random random;

	public WalkAroundBehaviour(Being parentBeing, int walkArea, int waitTime, int walkTime) {
		super(parentBeing);
		this.baseX = parentBeing.getX();
		this.baseY = parentBeing.getY();
		this.walkArea = walkArea;
		this.waitTime = waitTime;
		this.walkTime = walkTime;
		this.random = new Random();
	}

	@Override
	public void update(long elapsedMilliseconds) {

		if (waitChrono == 0) {
			walkChrono -= elapsedMilliseconds;

			if (walkChrono <= 0 || walkChrono >= walkTime || (!bypassAreaTest && isOutOfWalkArea()) || !parentBeing.isNextIsWalkable()) {
				walkChrono = 0;
				getParentBeing().receiveAction(eu.aldevio.engine.action.Action.walkStopAction);
				// waitTime must be positive, because Random.nextInt rejects a bound of zero or
				// less. A draw of 0 leaves the being in the walking branch, so the next update
				// stops it again and draws another wait.
				waitChrono = random.nextInt(waitTime);
			}
		} else {
			waitChrono -= elapsedMilliseconds;

			if (waitChrono <= 0) {
				bypassAreaTest = false;
				waitChrono = 0;

				if (isOutOfWalkArea()) {
					// Lets the walk back toward the base spot start from outside the area without
					// the area test stopping it on the next update.
					bypassAreaTest = true;
					getParentBeing().receiveAction(getParentBeing().calculateWalkActionToTarget(baseX, baseY));
				} else {
					getParentBeing().receiveAction(eu.aldevio.engine.action.Action.getRandomWalkAction());
				}
				// walkTime must also be positive.
				walkChrono = random.nextInt(walkTime);
			}
		}
	}

	private boolean isOutOfWalkArea() {
		return (Math.abs(baseX - getParentBeing().getX()) >= walkArea || Math.abs(baseY - getParentBeing().getY()) >= walkArea);
	}

	@Override
	public BehaviourType getBehaviourType() {
		return BehaviourType.WALK_AROUND;
	}

}
