/*
 * A tile that steps through an array of texture frames over time. Each updateFrame call adds the
 * elapsed milliseconds to the leftover time and advances by whole frames. It then wraps the index
 * when looping, or otherwise clamps to the last frame, stops and calls the
 * updateOnFinishedAnimation hook. Finally it shows the current frame's texture. setTextures resets
 * the frame index and the frame count together.
 */
package eu.aldevio.talesofpocoro.bean;

import eu.aldevio.engine.gfx.Texture;

public class AnimatedTile extends Tile
{
    public static final int ANIMATE_TIME_BTW_FRAME = 180;
    protected int timeBetweenFrame = ANIMATE_TIME_BTW_FRAME;
    protected long remainingTime;
    protected long elapsedTime;
    protected int currentFrame;
    protected int frameCount;
    protected boolean loop = true;
    protected boolean animate = true;
    protected boolean animationFinished;
    private Texture[] textures;

    public AnimatedTile()
    {}

    /**
     * frames must hold at least one texture, because the first one becomes the initial texture.
     */
    public AnimatedTile(Texture[] frames, int timePerFrame, int x, int y, int z)
    {
        super(frames[0], x, y, z);
        setTextures(frames);
        this.timeBetweenFrame = timePerFrame;
    }

    public void updateFrame(long elapsedMilliseconds)
    {
        if (animate)
        {
            animationFinished = false;
            // Carries the sub-frame remainder between calls: with 180 ms per frame, 100 ms left
            // over and 300 ms elapsed, the total of 400 ms gives 2 new frames and carries 40 ms. A
            // zero timeBetweenFrame makes the modulo throw.
            elapsedTime = remainingTime + elapsedMilliseconds;
            remainingTime = elapsedTime % timeBetweenFrame;
            currentFrame += (int) (elapsedTime - remainingTime) / timeBetweenFrame;
            if (loop)
            {
                // Wraps around, so skipping several frames in one update still lands inside the
                // array. A tile with no frames has nothing to wrap.
                while (frameCount > 0 && currentFrame >= frameCount)
                {
                    currentFrame -= frameCount;
                }
                if (currentFrame < 0)
                {
                    currentFrame = 0;
                }
            }
            else if (currentFrame >= frameCount)
            {
                currentFrame = frameCount - 1;
                animate = false;
                animationFinished = true;
                updateOnFinishedAnimation();
            }
            updateTexture();
        }
    }

    public void updateTexture()
    {
        if (currentFrame < frameCount)
        {
            setTexture(textures[currentFrame]);
        }
    }

    public void updateOnFinishedAnimation()
    {

    }

    /**
     * Stops the animation at index 1 without touching remainingTime; the shown texture stays the
     * same until updateTexture runs.
     */
    public void resetStopAnimation()
    {
        animate = false;
        currentFrame = 1;
        elapsedTime = 0;
    }

    /**
     * Converts grid coordinates to pixels by multiplying by TILE_SIZE, then sizes the draw
     * rectangle from the tile's width and height.
     */
    public void calculateDraw()
    {
        setDrawX(getX() * TILE_SIZE);
        setDrawY(getY() * TILE_SIZE);
        super.getRectDraw().set(getDrawX(), getDrawY(), getDrawX() + getWidth(), getDrawY() + getHeight());
    }

    public int getTimeBetweenFrame()
    {
        return timeBetweenFrame;
    }

    public void setTimeBetweenFrame(int timePerFrame)
    {
        this.timeBetweenFrame = timePerFrame;
    }

    public boolean isLoop()
    {
        return loop;
    }

    public void setLoop(boolean loop)
    {
        this.loop = loop;
    }

    public boolean isAnimate()
    {
        return animate;
    }

    public void setAnimate(boolean animate)
    {
        this.animate = animate;
    }

    public int getCurrentFrame()
    {
        return currentFrame;
    }

    public void setCurrentFrame(int currentFrame)
    {
        this.currentFrame = currentFrame;
    }

    public Texture[] getTextures()
    {
        return textures;
    }

    public void setTextures(Texture[] textures)
    {
        this.textures = textures;
        this.currentFrame = 0;
        if (textures != null)
        {
            frameCount = textures.length;
        }
        else
        {
            frameCount = 0;
        }

    }

    public boolean isAnimationFinished()
    {
        return animationFinished;
    }
}
