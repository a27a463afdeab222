/*
 * Plays a looping frame animation from numbered PNG images, moving on one frame every four draw
 * calls, so its speed follows how often the caller draws.
 */
package com.pelnonor.battlemonsters;

import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SpriteAnimation {
    private Image[] frames;
    private int frameIndex = 0;
    private int frameCount;
    private int ticksPerFrame;
    private long tick;

    public SpriteAnimation(String path, int nFrames) {
        this.frameCount = nFrames;
        this.ticksPerFrame = 4;
        this.tick = 0;
        this.frames = new Image[nFrames];
        try {
            for (int i = 0; i < nFrames; i++) {
                // Frames are numbered from 1: path "bat" with 3 frames loads /bat1.png, /bat2.png
                // and /bat3.png.
                this.frames[i] = Image.createImage("/" + path + (i + 1) + ".png");
            }
        } catch (IOException ex) {
            System.out.println("File not found");
        }
    }

    public final void draw(Graphics g, int x, int y) {
        g.drawImage(this.frames[this.frameIndex], x, y, Graphics.TOP | Graphics.LEFT);
        // With ticksPerFrame 4 and 3 frames, draws 1 to 4 show frame 0, draws 5 to 8 frame 1,
        // draws 9 to 12 frame 2, then it wraps to frame 0.
        tick++;
        if (tick % ticksPerFrame == 0) {
            frameIndex++;
            if (frameIndex == frameCount) {
                frameIndex = 0;
            }
        }
    }
}
