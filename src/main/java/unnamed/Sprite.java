/*
 * Sprite has two roles. A sheet, built from an image, reuses posX/posY as frame size, frameIndex
 * as columns per row and tiles as frame data, and draws cells with drawFrame. A game sprite points
 * at a parent sheet and paints its current frame through it, or with kind 6 shows floating text
 * measured with GameScreen.smallFont. update dispatches on kind: kind 0 moves only when moveQueued
 * is set, with stepwise clamping and collision against GameCanvas.map. Kind 6 rises every call and
 * ages once per frame cycle.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Sprite {
	public short[] tiles;
	public short posX;
	public short posY;
	public byte animTicks;
	public int extraInt;
	public byte kind;
	public byte mode;
	public byte direction;
	public byte frameIndex;
	public byte offsetX;
	public byte offsetY;
	public byte width;
	public byte height;
	/**
	 * Entries index into the parent sheet's tiles array, not directly into image cells.
	 */
	public byte frameIndices[];
	public boolean frozen;
        private String text;
	public Sprite parent;
	public byte flags;
	public byte lifetime;
	public byte speed;
	public boolean visible;
	public byte variant;
	public byte delay;
	public byte tick;
	public boolean moveQueued;
	public short spare;
	public Object[] cells;
	public boolean active = true;
	public Image image;
        /**
         * Example: a 96-pixel-wide image with 16-pixel frames gives frameIndex 6 columns. cells
         * gets one single-short array per cell, columns times rows.
         */
        public Sprite(Image image, short frameWidth, short frameHeight, short[] frameData, boolean flags[]) {
            this.image = image;
            this.posX = frameWidth;
            this.posY = frameHeight;
            this.frameIndex = (byte)(image.getWidth() / posX);
            this.tiles = frameData;
            int numRows = image.getHeight() / posY;
            this.cells = new short[frameIndex * numRows][1];
        }
        
         /**
          * Non-text sprites need setFrames or setDirection to have run first, or frameIndices is
          * still null.
          */
         public int frameCount()
        {
                if(kind == 6) return 10;
                else
                {
                        return frameIndices.length;
                }
        }

        /**
         * Non-text sprites take their height from the parent sheet's frame height, which is stored
         * in its posY.
         */
        public final short getHeight()
        {
                if(kind == 6)
                        return height;
                else
                        return parent.posY;
        }

        public int getTileCount()
        {
                return tiles.length;
        }

        /**
         * The mask reads back text widths of 128 to 255 that wrapped in the byte field; for
         * example (byte)200 is -56, and -56 & 0xff gives 200.
         */
        public final short getWidth()
        {
                if(kind == 6)
                        return (short)(width & 0xff);
                else
                        return parent.posX;
        }
                
        /**
         * Kind 6 text rises one pixel per call. For other kinds the distance grows with the ticks
         * since the last move: tick 3 and speed 2 give offset 3, or 4 with flag bit 0x02. That
         * makes dx 8 and dy 4.
         */
        public void move() {
            if (kind == 6) {
                nextFrame();
                translate(0, -1);
                return;
            }
            
            tick ++;
            // With a negative speed the offset stays 0, so a kind 0 sprite never passes the
            // threshold below.
            int offset = speed < 0 ? 0 : (tick * speed / 2);
            if ((flags & 0x02) != 0) offset = offset * 3/2;
            // An early return leaves tick unreset, so the distance keeps building until it reaches
            // 3.
            if (kind == 0 && offset < 3)
            {
                // too slow, wait a bit
                return;
            }
            // The horizontal step is always twice the vertical one. Direction 1 keeps both
            // positive.
            int dx = offset + offset;
            int dy = offset;

            switch(direction) {
                case 2: dx = - dx;  break;//right to left
                case 0: dy = - dy; break;//bottom to up
                case 3: dx = - dx;dy = - dy; break;//right to left, bottom to up
            }
            tick = 0;
            nextFrame();

            // Kind 0 moves horizontally first in steps of 4, then vertically in steps of 3, and
            // checks each step. The last step shrinks to the remainder: dx 10 gives steps 4, 4 and
            // 2, then n reaches 0 and the loop ends.
            if (kind == 0) {
                    int DISTANCE = 4;
                    int step = dx < 0? - DISTANCE : DISTANCE;
                    for (int n = dx; n * step> 0; n -= step) {
                        if ((n < 0 && n - step> 0)|| (n > 0 && n - step< 0))
                        {
                            step = n;
                        }
                        translate(step, 0);
                        int px = posX;
                        int x1 = posX + getWidth();
                        // Only the bottom strip, one tile high, of the sprite's frame is tested
                        // against the map.
                        int y1 = posY + getHeight() - GameCanvas.map.tileHeight;
                        int y2 = posY + getHeight();
                        // Map edges clamp the sprite back inside. A blocked or occupied spot
                        // undoes just this step, and the remaining steps are still tried.
                        if (px < 0)
                        {
                            this.translate(-px, 0);
                        } else if (x1 >= GameCanvas.map.mapWidth)
                        {
                            translate(GameCanvas.map.mapWidth - x1, 0);
                        } else {
                            if (GameCanvas.map.isBlocked(px, y1, x1, y2, direction)
                                            || GameCanvas.map.isOccupied(this))
                            {
                                translate(-step, 0);
                            }
                        }
                    }

                    // The vertical pass clamps the strip top y1 at 0, not posY, so the upper part
                    // of the frame may extend above the map.
                    step = dy < 0? -3 : 3;
                    for (int n = dy; n * step> 0; n -= step) {
                        if ((n < 0 && n - step> 0)|| (n > 0 && n - step< 0))
                        {
                            step = n;
                        }
                        translate(0, step);
                        int px = posX;
                        int x1 = posX + getWidth();
                        int y1 = posY + getHeight() - GameCanvas.map.tileHeight;
                        int y2 = posY + getHeight();

                        if (y1 < 0)
                        {
                            translate(0, -y1);
                        } else if (y2 >= GameCanvas.map.mapHeight)
                        {
                           translate(0, GameCanvas.map.mapHeight - y2);
                        } else {
                            if (GameCanvas.map.isBlocked(px, y1, x1, y2, direction) || GameCanvas.map.isOccupied(this))
                            {
                                translate(0, -step);
                            }
                        }
                    }
            } else{
                // Other kinds move the full dx, dy with no bounds or collision checks.
                translate(dx, dy);
            }
        }
        
         /**
          * A frozen sprite keeps both its delay and any queued move. Each queued request produces
          * exactly one move.
          */
         public void tickMove() {
            if (frozen) return;
            

            if (delay > 0) delay--;
            if (moveQueued) {
                this.move();
                moveQueued = false;
            }
        }
         
           /**
            * animTicks counts every call whatever the kind.
            */
           public void update() {
              animTicks ++;
              switch(kind) {
                   case 0:
                       tickMove();
                       break;
                   case 6:
                       this.move();

                       // frameIndex returns to 0 after ten moves, so lifetime drops once per ten
                       // updates: lifetime 3 deactivates after 30 updates.
                       if(frameIndex == 0) {
                               lifetime --;
                               if ( lifetime <= 0) {
                                   active = false;
                            }
                           // A speed of -1 turns the direction 0, 1, 2, 3 in a cycle at each frame
                           // wrap and jumps two tiles.
                           if (speed == -1) {
                              switch (direction) {
                                  case 0: direction = 1; posY += 2* GameCanvas.map.tileHeight; break;
                                  case 2: direction = 3; posY -= 2* GameCanvas.map.tileHeight; break;
                                   case 1: direction = 2; posX -= 2* GameCanvas.map.tileWidth; break;
                                  case 3: direction = 0; posX += 2* GameCanvas.map.tileWidth; break;
                              }
                           }
                       }

                       break;
                   default:
                       break;
                }
           }
           
          public void translate(int x, int y) {
                posX += x;
                posY += y;
	}
         
             public void nextFrame() {
                   frameIndex++;
                   if (frameIndex >= frameCount()) {
                       frameIndex = 0;
                   }
            }
             
               /**
                * Called on the sheet sprite. The high byte of tiles[n] is the cell index and the
                * low 3 bits are the drawRegion transform. With 6 per row, index 14 is cell x 2, y
                * 2.
                */
               public void drawFrame(Graphics pen, int n, int x, int y)
                {
                        // The source rectangle is column times frame width and row times frame
                        // height. The low 3 bits go straight to drawRegion as its transform.
                        int tileIndex = tiles[n] >> 8 & 0xFF;
                        int row = tileIndex / frameIndex;//frameIndex: image.getWidth() / frameWidth
                        int column = tileIndex % frameIndex;
                        pen.drawRegion(image, posX * column, posY * row, posX, posY, tiles[n] & 0x7, x, y, Graphics.TOP | Graphics.LEFT);
                 }
               
              /**
               * The test uses the full frame size, and touching edges count as in range.
               */
              public boolean inRange(int x, int y, int w, int h) {
                  if (posY+getHeight() < y || posY > y+h
                                  || posX + getWidth() < x || posX > x+w) {//not the same area
                              return false;
                      }
                   return true;
             }
              
              /**
               * For kind 0 the box shrinks to a half-width edge line chosen by direction. With tx
               * 10 and tr 30, direction 2 keeps x 10 to 20 on the bottom edge, and direction 0
               * keeps x 20 to 30 on the top edge.
               */
              private boolean intersectsRect(int x, int y, int w, int h)
	{ //check whether intersects
		int tx = posX + offsetX;
		int tr = tx + width;
		int ty = posY + offsetY;
		int tb = ty + height;
		if (kind == 0) {
			switch(direction) {
				case 2: tr = (tx+tr)/2; ty = tb; break;//right to left
				case 3: tr = (tx+tr)/2; tb = ty; break;//right to left, bottom to up
				case 0: tx = (tx+tr)/2; tb = ty; break;//bottom to up
				case 1: tx = (tx+tr)/2; ty = tb; break;//top down
			}
		}
		if (tb < y || ty > y+h
				|| tr < x || tx > x+w) {//not the same area
			return false;
		}
		return true;
	}
              
              /**
               * An inactive sprite never collides. The other sprite's full offset box is tested
               * against this sprite's possibly reduced box.
               */
              public final boolean collidesWith(Sprite s, boolean pixelLevel)
	{//check whether will collide with the other img
		if ( (!this.active) || (!s.active) )
		{
			return false;
		}
		return intersectsRect(s.posX+s.offsetX, s.posY+s.offsetY, s.width, s.height);
	}
              
              /**
               * World positions become screen positions by subtracting the camera offset.
               */
              public final void paint(Graphics pen) {
                   if (!active) return;

                   if (kind == 6) {
                       pen.setFont(GameScreen.smallFont);
                       pen.drawString(text, posX - GameCanvas.cameraX, posY - GameCanvas.cameraY, Graphics.TOP | Graphics.LEFT);
                   } else {
                       byte index = frameIndices[frameIndex];
                       parent.drawFrame(pen, index, posX - GameCanvas.cameraX, posY - GameCanvas.cameraY);
                   }
             }
              
              /**
               * force reapplies the same direction. Resetting tick here discards any movement
               * distance already built up. Values outside 0 to 3 are stored but leave the frame
               * list unchanged.
               */
              public void setDirection (byte direction, boolean force)
	{//change image of corresponding direction
		if (direction == this.direction && !force)//still use the current direction img
		{
			return;//don't need to change
		}
		this.direction = direction;

		switch(this.direction)
		{
			case 0://right, up
				setFrames(GameCanvas.framesUpRight);
				break;
			case 1://right, down
				setFrames(GameCanvas.framesDownRight);
				break;
			case 2://left, down
				setFrames(GameCanvas.framesDownLeft);
				break;
			case 3://left, up
				setFrames(GameCanvas.framesUpLeft);
				break;
		}

		animTicks = 0;
		tick=0;
	}
           
              /**
               * Values are cast to bytes, so anything outside -128 to 127 wraps. intersectsRect
               * reads width and height as signed.
               */
              public void setBounds(int x, int y, int w, int h)
	{
		this.offsetX = (byte)x;
		this.offsetY = (byte)y;
		this.width = (byte)w;
		this.height = (byte)h;
	}
              
               /**
                * frameIndex is reset so it stays inside the new, possibly shorter, array.
                */
               public void setFrames(byte[] indices) {
                   this.frameIndices = indices;
                   frameIndex = 0;
	}
               
              public void setPosition(int x, int y) {
                 posX = (short)x;
                 posY = (short)y;
	}
              
	/**
	 * kind selects how param is cast: a String for kind 6, otherwise the parent sheet Sprite.
	 */
	public Sprite(byte kind, Object param)
	{
	   this.kind = kind;
		if (this.kind == 6)
		{
                                this.text = (String)param;
                                        width = (byte)GameScreen.smallFont.stringWidth(text);
                                            height = (byte)GameScreen.smallFont.getHeight();
		} else {
			this.parent = (Sprite)param;
		}

		offsetX = 0;
		offsetY = 0;
		// By default the collision box is the full text size or the parent's frame size, with zero
		// offset.
		width = (byte)getWidth();
		height = (byte)getHeight();
	}
	
}
